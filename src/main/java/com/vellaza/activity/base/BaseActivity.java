/*
 * Adds a short-toast helper and a debug logger to each screen, plus refresh, which logs in again
 * with the stored credentials and recreates the activity once that login succeeds.
 */
package com.vellaza.activity.base;

import android.util.Log;
import android.widget.Toast;

import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.connection.HttpSucListener;

import org.json.JSONObject;

/**
 * @Title: BaseActivity.java
 * @Description: 普通界面的基类，在BaseActionBarActivity之上提供提示、日志和自动登录刷新
 */
public abstract class BaseActivity extends BaseActionBarActivity {

	/**
	 * The tag is the runtime subclass's simple name, so each screen logs under its own class name.
	 */
	protected Logger logger = new Logger(getClass().getSimpleName());

	/**
	 * @Title: showShortToast
	 * @Description: 短时提示
	 */
	protected void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @Title: refresh
	 * @Description: 自动登录后刷新界面数据
	 */
	public void refresh() {
		// 使用记录的登录用户密码登录
		TouchActivityManagerUtil.autoLogin(this, sucListener, null);
	}

	/**
	 * @Title: sucListener
	 * @Description: 登录成功事件监听
	 */
	private HttpSucListener<JSONObject> sucListener = new HttpSucListener<JSONObject>(this) {
		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			// Recreating runs onCreate again, so the subclass reloads its data under the new
			// session.
			BaseActivity.this.recreate();
		}
	};

	/**
	 * 日志，按界面类名记录
	 */
	protected static class Logger {

		private String tag;

		Logger(String tag) {
			this.tag = tag;
		}

		public void debug(String msg) {
			Log.d(tag, msg);
		}
	}
}
