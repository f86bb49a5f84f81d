/*
 * A ProgressDialog subclass built only through the static factories, which set its message.
 * createSquareDialog just delegates to createDialog, so both return the same dialog.
 */
package com.vellaza.activity.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载进度框：转圈加提示文字
 */
public class LoadingDialogUtil extends ProgressDialog {

	private LoadingDialogUtil(Context context) {
		super(context);
	}

	/**
	 * 加载框
	 */
	public static LoadingDialogUtil createDialog(Context context, String message) {
		LoadingDialogUtil dialog = new LoadingDialogUtil(context);
		dialog.setMessage(message);
		return dialog;
	}

	/**
	 * 方形加载框，与加载框同样式
	 */
	public static LoadingDialogUtil createSquareDialog(Context context, String message) {
		return createDialog(context, message);
	}
}
