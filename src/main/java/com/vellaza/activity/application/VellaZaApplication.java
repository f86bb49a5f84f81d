/*
 * Keeps process-wide state: onCreate replaces the default package name with the installed one, and
 * a boolean resource selects the temporary test server.
 */
package com.vellaza.activity.application;

import android.app.Application;

import com.vellaza.R;

/**
 * 应用程序入口
 */
public class VellaZaApplication extends Application {

	// 应用包名，PathUtils据此拼接存储路径
	public static String packageName = "com.vellaza";

	// 应用是否处于前台
	public static boolean isActive = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity starts, so readers see the real package name after startup.
		packageName = getPackageName();
	}

	/**
	 * 是否临时使用测试服务器
	 */
	public boolean isTempTestServer() {
		return getResources().getBoolean(R.bool.temp_test_server);
	}
}
