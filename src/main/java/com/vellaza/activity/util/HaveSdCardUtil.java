/*
 * Returns true only when external storage reports the mounted state, which means it can be read
 * and written.
 */
package com.vellaza.activity.util;

import android.os.Environment;

/**
 * 判断是否有SD卡
 */
public class HaveSdCardUtil {

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
