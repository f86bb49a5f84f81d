/*
 * Shows one local text-card HTML file in a landscape WebView, and records a user operation when it
 * opens and on each key press. onCreate builds the layout and then calls initViews, which works
 * out fileName from the "url" extra, checks the file on disk, loads it with JavaScript and DOM
 * storage on, and logs code "0018". onKeyDown relies on that fileName to log "0019".
 */
package com.vellaza.activity.section;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.common.MyWebChromeClient;
import com.vellaza.activity.common.MyWebViewClient;
import com.vellaza.activity.util.VellaZaUtils;

import java.io.File;

/**
 * 课本内容 显示 文字卡 文件
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class BookSectionCardActivity extends BaseActivity {

	private String fileName = null;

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
		fileName = url == null ? null : url.substring(url.lastIndexOf("/"))
				.replaceAll("/", "");
		// Dropping the scheme turns the file URL into a plain path, e.g. "/sdcard/cards/a.html",
		// so File can check it exists.
		File file = new File(url.replace("file://", ""));
		if (!file.exists()) {
			Toast.makeText(this, "哇偶, 资源加载失败了~", Toast.LENGTH_SHORT).show();
			finish();
		}
		WebView webview = (WebView) findViewById(R.id.book_section_webview);
		WebSettings set = webview.getSettings();
		set.setJavaScriptEnabled(true);
		set.setDefaultTextEncodingName("UTF-8");
		set.setDomStorageEnabled(true);
		// Text zoom is a percentage, so 120 draws page text at 1.2 times its normal size.
		set.setTextZoom(120);
		webview.setWebViewClient(new MyWebViewClient(this, null, null, null));
		webview.setWebChromeClient(new MyWebChromeClient());
		// Passing true clears disk-cached files as well, so the page is read again from the file
		// rather than from an earlier load.
		webview.clearCache(true);
		webview.loadUrl(url);

		VellaZaUtils.saveUserOperation(this, "0018", fileName);
	}

	protected void initEvents() {

	}

	@Override
	protected void onResume() {
		// Landscape is requested before super.onResume, and only when another orientation is set,
		// so a repeated resume does not ask again.
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// fileName stays null only when no url extra was given, so the key log is skipped then;
		// any key, not only back, records "0019".
		if (fileName != null) {
			VellaZaUtils.saveUserOperation(this, "0019", fileName);
		}
		return super.onKeyDown(keyCode, event);
	}

}
