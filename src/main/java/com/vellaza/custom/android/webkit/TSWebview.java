/*
 * WebView subclass that adds nothing beyond a one-context constructor passing straight to WebView.
 */
package com.vellaza.custom.android.webkit;

import android.content.Context;
import android.webkit.WebView;

/**
 * @Title: TSWebview.java
 * @Description: 阅读页中每个小节的WebView，由BookSectionActivity按小节创建
 */
public class TSWebview extends WebView {

	public TSWebview(Context context) {
		super(context);
	}
}
