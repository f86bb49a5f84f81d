package com.vellaza;

/** 自动生成配置。*/
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
