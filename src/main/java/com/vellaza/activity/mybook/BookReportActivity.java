/*
 * Shows a chart of how long one user spent reading each section of a book next to the average time
 * for that section. onCreate runs initViews, which reads the book and user name from the launching
 * intent and creates the data service, and then buildReportData. buildReportData shows a loading
 * dialog, queries the user's per-section reading times and the per-section averages, and fills
 * three parallel lists. paintWebView then loads a bundled HTML page with those lists JSON-encoded
 * in its query string, and the dialog is dismissed when the page finishes or fails. The screen is
 * forced to landscape on every resume.
 */
package com.vellaza.activity.mybook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.common.MyWebChromeClient;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.db.entity.BookCardAvgTimeEntity;
import com.vellaza.db.entity.UserSectionEntity;
import com.vellaza.db.service.base.TouchServiceRegistry;
import com.vellaza.db.service.bean.book.Book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 书籍学习阅读图表信息
 * 
 * @classname BookReportActivity
 */
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BookReportActivity extends BaseActivity {

	/**
	 * 加载动画
	 */
	private LoadingDialogUtil progressDialog = null;
	
	/**
	 * 书籍
	 */
	private Book book = null;
	
	/**
	 * 用户名称
	 */
	private String userName = null;
	
	/**
	 * 数据访问对象
	 */
	private TouchServiceRegistry service = null;

	/**
	 * 章节名称
	 */
	private List<String> nameItems = new ArrayList<String>();
	
	/**
	 * 用户阅读时间
	 */
	private List<Integer> timeItems = new ArrayList<Integer>();

	/**
	 * 平均阅读时间
	 */
	private List<Integer> avgTimeItems = new ArrayList<Integer>();
	
	/**
	 * 网页访问
	 */
	private WebView webView = null;
	
	/**
	 * 页面是否执行完成标识
	 */
	private boolean executeFlag = false;
	
	/**
	 * 处理消息返回线程
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * 页面初始化
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initViews must run before buildReportData, because the report queries use
		// book, userName and service set there.
		super.onCreate(savedInstanceState);
		// 创建手势识别
		gestureDetector = new GestureDetector(this, onGestureListener);
		// 初始化页面
		setContentView(R.layout.book_section_view);
		// 隐藏ActionBar
		hideActiconBar();
		// 初始化组件
		initViews();
		// 初始化事件
		initEvents();
		// 组装课程统计数据
		buildReportData();
	}
	
	/**
	 * 初始化组件
	 */
	@Override
	protected void initViews() {
		// The intent must carry a Book under "book"; both queries call getDomainID on it.
		book = (Book)getIntent().getSerializableExtra("book");
		userName = getIntent().getStringExtra("userName");
		service = new TouchServiceRegistry(this);
	}

	/**
	 * 初始化事件
	 */
	@Override
	protected void initEvents() {
		
	}
	
	/**
	 * 页面重置，强制横屏
	 */
	@Override
	protected void onResume() {
		// Orientation is requested only when it differs, so resuming in landscape does not issue a
		// second request.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}
	
	/**
	 * 改变布局大小
	 * 
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 在页面WebView中显示学习图表信息
	 */
	private void paintWebView() {
		// WebView
		webView = (WebView) findViewById(R.id.book_section_webview);

		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setDefaultTextEncodingName("UTF-8");
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// Cache and history are cleared so each visit renders the chart from the current data, not
		// a cached page.
		webView.clearCache(true);
		webView.clearHistory();
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// progressDialog is always created and shown in buildReportData before
				// paintWebView runs, so it is non-null here.
				progressDialog.dismiss();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Load errors dismiss the dialog too; otherwise it would stay on screen over a
				// page that never finishes.
				progressDialog.dismiss();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		
		// 参数格式：[章节名称数组, 用户阅读时间数组, 平均阅读时间数组]
		// 参数编码后放入地址，章节名称里的#、%、&不截断数据
		webView.loadUrl("file:///android_asset/bookreport/report.html?r=" + Uri.encode("[" + new JSONArray(nameItems) + "," + new JSONArray(timeItems) + "," + new JSONArray(avgTimeItems) + "]"));
	}

	// Example: sections "A" (user 120, average 90) and "B" (user 60, no average) give names
	// ["A","B"], times [120,60] and averages [90,0], which reach the page as
	// [["A","B"],[120,60],[90,0]].
	private void buildReportData() {
		// The dialog is created once and reused if the report is built again.
		if (progressDialog == null) {
			progressDialog = LoadingDialogUtil.createSquareDialog(this,
					"正在加载...");
		}
		progressDialog.show();
		// 用户点读信息
		List<UserSectionEntity> readItems = getBookSectionReadingTime();
		// 平均点读信息
		List<BookCardAvgTimeEntity> avgItems = getBookSectionAvgReadingTime();
		// SectionID/AvgTime映射
		Map<String, Integer> maps = new HashMap<String, Integer>();
		// A null average list leaves the map empty, so every section gets an average of 0.
		if (avgItems != null) {
			for(BookCardAvgTimeEntity item : avgItems) {
				// Keyed by section id; if two entries share an id, the later average wins.
				maps.put(item.getSection().getId(), item.getAvgTime());
			}
		}
		// 遍历点读信息
		for(UserSectionEntity item : readItems) {
			// 章节名称
			nameItems.add(item.getSection().getName());
			// 用户阅读时间
			timeItems.add(item.getReadtime());
			// A section with no average still gets a 0 entry, so all three lists keep the same
			// length and index i always refers to the same section.
			if(maps.containsKey(item.getSection().getId())) {
				avgTimeItems.add(maps.get(item.getSection().getId()));
			}
			else {
				avgTimeItems.add(0);
			}
		}
		// 生成页面WebView图表信息
		paintWebView();
	}
	
	/**
	 * 获取用户阅读信息
	 * @return
	 */
	private List<UserSectionEntity> getBookSectionReadingTime() {
		// User reading times are selected by both user name and the book's domain id.
		return service.getUserSectionService().listBookSections(userName, book.getDomainID());
	}
	
	/**
	 * 获取平均阅读信息
	 * @return
	 */
	private List<BookCardAvgTimeEntity> getBookSectionAvgReadingTime() {
		// Averages are selected by the book's domain id alone, not per user.
		return service.getBookCardAvgTimeService().queryBookCardAvgTime(book.getDomainID());
	}
}
