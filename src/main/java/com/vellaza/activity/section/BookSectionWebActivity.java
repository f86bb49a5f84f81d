package com.vellaza.activity.section;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.GestureDetector;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.common.MyWebViewClient;

import java.io.File;

/**
 * 课本内容 显示 网页控件
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class BookSectionWebActivity extends BaseActivity {

	@SuppressLint("NewApi")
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
		if (url.startsWith("file://")) {
			// 去掉锚点后检查本地文件，加载时仍使用完整地址
			String tempUrl = url;
			if (tempUrl.contains("#")) {
				tempUrl = tempUrl.split("#")[0];
			}
			File file = new File(tempUrl.replace("file://", ""));
			if (!file.exists()) {
				Toast.makeText(this, "哇偶, 资源加载失败了~", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		WebView webview = (WebView) findViewById(R.id.book_section_webview);
		WebSettings set = webview.getSettings();
		set.setJavaScriptEnabled(true);
		set.setDefaultTextEncodingName("UTF-8");
		// Zoom is in percent: 120 enlarges page text by a fifth.
		set.setTextZoom(120);
		webview.setWebViewClient(new MyWebViewClient(this, null, null, null));
		webview.loadUrl(url);
	}

	protected void initEvents() {

	}
}
