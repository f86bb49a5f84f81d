/*
 * Bridge whose annotated methods the section page's JavaScript calls. openUrl, openImageUrl and
 * selectPictures start screens, casting context to Activity. The test callbacks read section and
 * userName to save or submit answers parsed by parseJson. onPageLoaded("loadTestAnswer") posts
 * work to webview that pushes saved answers and accuracy rates back into the page through
 * javascript: URLs.
 */
package com.vellaza.activity.section;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.vellaza.R;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.entity.UserQuestionAccuracyEntity;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.bean.user.TestAnswer;
import com.vellaza.db.service.bean.user.UserQuestionAccuracy;
import com.vellaza.db.service.bean.user.UserTestAnswer;
import com.vellaza.db.service.user.UserQuestionAccuracyService;
import com.vellaza.db.service.user.UserTestAnswerService;
import com.vellaza.db.service.user.UserTestService;
import com.vellaza.service.BookSectionTestService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课本内容 网页 JavaScript 接口
 * 
 */
public class JavaScriptinterface {

	/**
	 * Request code for openUrl and selectPictures; the host Activity's onActivityResult receives
	 * it when those screens close.
	 */
	public static final int LOAD_IMG = 1;

	private Context context;

	private String userName = null;

	private Book book;

	private Section section = null;

	private WebView webview = null;

	/**
	 * Leaves userName, book, section and webview null, which fits pages that call only the
	 * navigation methods; the test and load callbacks read those fields.
	 */
	public JavaScriptinterface(Context context) {
		this(context, null, null, null, null);
	}

	public JavaScriptinterface(Context context, String userName, Book book, Section section,
			WebView webview) {
		this.context = context;
		this.userName = userName;
		this.book = book;
		this.section = section;
		this.webview = webview;
	}

	@JavascriptInterface
	public void openUrl(String url) {
		Log.d("文字卡", "文字卡" + url);
		if (VellaZaUtils.isNull(url)) {
			Toast.makeText(context, "资源地址错误~", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = isCard(url) ? new Intent(context, BookSectionCardActivity.class)
					: new Intent(context, BookSectionWebActivity.class);
			intent.putExtra("url", url);
			((Activity) context).startActivityForResult(intent, LOAD_IMG);
			((Activity) context).overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left_fade);
		}
	}

	@JavascriptInterface
	public void openImageUrl(String url) {
		Intent intent = new Intent(context, BookSectionImageActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left_fade);
	}

	@JavascriptInterface
	public void saveTestResults(String result) {
		UserTestAnswerService service = new UserTestAnswerService(context);
		service.saveTestAnswer(section.getArticleID(), result);
	}

	@JavascriptInterface
	public void saveTestResult(String result) {
		UserTestAnswer item = parseJson(result);
		if (item != null) {
			item.setArticleID(section.getArticleID());
			UserTestService service = new UserTestService(context);
			service.saveTest(userName, item);
		}
	}

	@JavascriptInterface
	public void submitTestResult(String result) {
		// saveTestResult does not return its parsed item, so the JSON is parsed again and the copy
		// goes to BookSectionTestService with userName.
		saveTestResult(result);
		UserTestAnswer item = parseJson(result);
		if (item != null) {
			item.setArticleID(section.getArticleID());
			Intent it = new Intent(context, BookSectionTestService.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("item", item);
			it.putExtras(mBundle);
			it.putExtra("userName", userName);
			context.startService(it);
		}
	}

	@JavascriptInterface
	public void selectPictures(String json) {
		// Unlike the save paths, this item gets no article ID before it goes to the picture
		// screen.
		UserTestAnswer item = parseJson(json);
		if (item != null) {
			Intent it = new Intent(context, BookSectionUploadPictureActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("item", item);
			it.putExtras(mBundle);
			((Activity) context).startActivityForResult(it, LOAD_IMG);
			((Activity) context).overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left_fade);
		}
	}

	@JavascriptInterface
	public void onPageLoaded(String type) {
		if (VellaZaUtils.isNull(type)) {
			return;
		}
		// Any other page event type is ignored.
		if ("loadTestAnswer".equals(type)) {
			initData();
		}
	}

	/**
	 * 是不是 文字卡 目录
	 */
	private boolean isCard(String url) {
		return url.contains(Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	private UserTestAnswer parseJson(String json) {
		UserTestAnswer result = null;
		if (VellaZaUtils.isNull(json)) {
			return result;
		}
		JSONObject obj;
		try {
			// JSONObject checks the text is a single object first; an array or bad syntax throws
			// JSONException and the method returns null. articleID is never set here, so callers
			// set it.
			obj = new JSONObject(json);
			Gson gson = new Gson();
			TestAnswer item = gson.fromJson(obj.toString(), TestAnswer.class);
			if (item == null) {
				return result;
			}
			result = new UserTestAnswer();
			result.setTestID(item.getTestID());
			result.setAnswer(item.getAnswer());
			result.setImageUrl(item.getImageUrl());
			result.setIsCorrect(item.getIsCorrect());
			result.setQuestionID(item.getQuestionID());
			result.setReflect(item.getReflect());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 初始化 测试数据
	 */
	private void initData() {
		// Interface methods run on a WebView background thread, and loadUrl must run on the UI
		// thread, so both pushes are posted to the WebView.
		webview.post(new Runnable() {
			@Override
			public void run() {
				initTestData();
				initTestAccuracy();
			}
		});
	}

	/**
	 * 初始化 测试结果数据
	 */
	private void initTestData() {
		UserTestService service = new UserTestService(context);
		// A null list sends nothing and null rows are skipped, but an empty list still sends
		// {"rows":[]}.
		List<UserTestAnswer> items = service.listTestAnswer(userName, section.getArticleID());
		List<TestAnswer> results = new ArrayList<TestAnswer>();
		if (items == null) {
			return;
		}
		for (UserTestAnswer item : items) {
			if (item == null) {
				continue;
			}
			TestAnswer ta = new TestAnswer();
			ta.setAnswer(item.getAnswer());
			ta.setImageUrl(item.getImageUrl());
			ta.setIsCorrect(item.getIsCorrect());
			ta.setQuestionID(item.getQuestionID());
			ta.setReflect(item.getReflect());
			ta.setTestID(item.getTestID());
			results.add(ta);
		}
		Gson gson = new Gson();
		String jsonArray = gson.toJson(results);
		String answer = "{\"rows\":" + jsonArray + "}";
		// 反斜杠转义后放入 JavaScript 字符串：答案和反思里的换行（JSON中为\n）、引号不破坏脚本；单引号Gson已转义；javascript:地址会解码%，写成%25
		webview.loadUrl("javascript:initData('" + answer.replace("\\", "\\\\").replace("%", "%25") + "')");
		Log.d("答题结果", section.getArticleName() + "|" + answer + "|答题结果已发送");
	}

	/**
	 * 初始化 测试正确率数据
	 */
	private void initTestAccuracy() {
		UserQuestionAccuracyService service = new UserQuestionAccuracyService(context);
		List<UserQuestionAccuracyEntity> items = service.queryQuestionAccuracy(userName,
				section.getArticleID());
		// IDs come from the "userInfo" preferences, default empty, and are quoted into JSON
		// strings, e.g. USER_ID u1 gives {"userID":"u1","roleID":"",...}.
		String userID = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString(
				"USER_ID", "");
		userID = "\"" + userID + "\"";
		String roleID = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString(
				"ROLE_ID", "");
		roleID = "\"" + roleID + "\"";
		// Unlike initTestData, an empty result sends nothing, so the page keeps whatever accuracy
		// it had.
		if (items != null && items.size() > 0) {
			List<UserQuestionAccuracy> results = new ArrayList<UserQuestionAccuracy>();
			for (UserQuestionAccuracyEntity item : items) {
				UserQuestionAccuracy qa = new UserQuestionAccuracy();
				qa.setBookID(book.getDomainID());
				// The article ID comes from each entity's own section, while the book ID comes
				// from this bridge's book.
				qa.setArticleID(item.getSection().getId());
				qa.setQuestionID(item.getQuestionID());
				qa.setRate(item.getRate());
				results.add(qa);
			}
			Gson gson = new Gson();
			String jsonArray = gson.toJson(results);
			String accuracy = "{\"userID\":" + userID + ",\"roleID\":" + roleID + ",";
			accuracy += "\"rows\":" + jsonArray + "}";
			webview.loadUrl("javascript:initTestAccuracy('" + accuracy + "')");
			Log.d("答题结果", section.getArticleName() + "|" + accuracy + "|答题正确率已发送");
		}
	}

}
