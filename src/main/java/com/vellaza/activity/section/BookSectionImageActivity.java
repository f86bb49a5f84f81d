/*
 * Shows the image at the "url" extra in a WebView without an action bar, fitted to the screen
 * width, with pinch zoom and no on-screen zoom buttons.
 */
package com.vellaza.activity.section;

import android.os.Bundle;
import android.view.GestureDetector;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;

/**
 * 课本内容 显示 图片（可缩放）
 * 
 */
public class BookSectionImageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, onGestureListener);
		setContentView(R.layout.book_section_view);
		hideActiconBar();
		initViews();
		initEvents();
	}

	protected void initViews() {
		String url = getIntent().getStringExtra("url");
		WebView webview = (WebView) findViewById(R.id.book_section_webview);
		WebSettings set = webview.getSettings();
		// 图片适应屏幕宽度，可手势缩放
		set.setUseWideViewPort(true);
		set.setLoadWithOverviewMode(true);
		set.setBuiltInZoomControls(true);
		set.setDisplayZoomControls(false);
		webview.loadUrl(url);
	}

	protected void initEvents() {

	}
}
