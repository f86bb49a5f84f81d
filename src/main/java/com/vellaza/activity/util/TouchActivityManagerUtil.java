/*
 * Keeps a name-to-Activity registry in one lazily created instance, so screens can be finished one
 * at a time or all together; finishing all of them also ends the process. Static helpers debounce
 * clicks and report when more than 25 minutes have passed since the last request. Other helpers
 * keep login state in the "userInfo" preferences: autoLogin posts the saved phone and password,
 * hasLogin reads LOGIN_MARK and signLoginMark sets it. The class extends Application, but the
 * instance used here is built through its private constructor.
 */
package com.vellaza.activity.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.vellaza.R;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.volley.VellaZaRequestQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class TouchActivityManagerUtil extends Application {
	/**
	 * Keyed by a name the caller chooses; adding the same name again replaces the earlier
	 * Activity, and finished activities are never removed.
	 */
	private Map<String, Activity> map = null;
	// 单例实例，延迟加载
	private static TouchActivityManagerUtil instance;
	// 最近请求时间点
	private static long lastRequrestTime = 0;
	// 设置重复点击时间
	private static long lastClickTime = 0;

	private TouchActivityManagerUtil() {
		map = new HashMap<String, Activity>();
	}

	public synchronized static TouchActivityManagerUtil getInstance() {
		if (instance == null) {
			instance = new TouchActivityManagerUtil();
		}
		return instance;
	}

	/**
	 * 当系统内存不够时，会调用该方法
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	/**
	 * 添加Activity到容器中
	 */
	public void addActivity(String antivityName, Activity activity) {
		map.put(antivityName, activity);
	}

	/**
	 * 遍历所有Activity并finish，然后退出进程
	 */
	public void closeAll() {
		try {
			Set<String> activityKeys = map.keySet();
			for (String activityKey : activityKeys) {
				Activity activity = map.get(activityKey);
				if (activity != null) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally, so the process ends even if finishing some activity throws.
			System.exit(0);
		}
	}

	/**
	 * 关闭指定名称的Activity
	 */
	public void closeActivity(String activityName) {
		Activity activity = map.get(activityName);
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * 根据名称取出activity对象
	 * 
	 * @param activityName
	 * @return
	 */
	public Activity getActivity(String activityName) {
		return map.get(activityName);
	}

	/**
	 * 连续点击判断,防止重复点击
	 * 
	 * @return
	 */
	public static boolean isFastDoubleClick() {
		// 取得系统当前时间点，毫秒
		long temptime = System.currentTimeMillis();
		// 上次点击时间和这次点击时间的间隔
		long timeD = temptime - lastClickTime;
		// 如果两次点击间隔小于1000毫秒，视为无效请求，不予以响应
		if (0 < timeD && timeD < 1000) {
			// 不是第一次点击，而且点击间隔时间太短
			return true;
		} else {
			// Only an accepted click moves the timestamp, so quick taps are judged against the
			// last accepted one. Clicks at 0, 600 and 1100 ms return false, true and false.
			lastClickTime = temptime;
			// 直接执行请求
			return false;
		}
	}

	/**
	 * 连接超时判断
	 */
	public static boolean isConnectionOverdueRequest() {
		// 取得系统当前时间点，毫秒
		long temptime = System.currentTimeMillis();
		// 上次请求时间和这次请求时间的间隔
		long timeD = temptime - lastRequrestTime;
		// 如果上次请求时间大于0，并且距离上次请求事件大于某个时间点，则认为连接过期了，需要重新连接。
		// 这里是25分钟的间隔
		if (lastRequrestTime > 0 && timeD > 1500 * 1000) {
			// 1500 * 1000 ms is 25 minutes. Both branches record the current time, so the gap is
			// always measured from the previous call, and the first call returns false because the
			// stored time is still 0.
			lastRequrestTime = temptime;
			return true;
		} else {
			lastRequrestTime = temptime;
			// 直接执行请求
			return false;
		}
	}

	/**
	 * 自动登录，回调处理数据；请求失败时交给errListener（为null时只提示）
	 */
	public static void autoLogin(Context context,
			HttpSucListener<JSONObject> callback, HttpErrListener errListener) {
		// With nothing saved, the empty defaults mean the login is posted with an empty phone and
		// password.
		SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String userName = sp.getString("USER_NAME", "");
		String password = sp.getString("PASSWORD", "");
		// 数据提交
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", userName);
		params.put("password", password);
		String loginUrl = VellaZaRequestQueue.getUrlFromResources(
				context, R.string.login_api);

		// 创建对象发起请求
		HttpConnectionUtils connection = new HttpConnectionUtils(context,
				callback, errListener);
		// When offline nothing is sent and neither listener is called here; only the toast is
		// shown.
		if (connection.isConnect()) {
			connection.post(loginUrl, new JSONObject(params));
		} else {
			Toast.makeText(context, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 判断用户是否已经登录
	 * 
	 * @return
	 */
	public static boolean hasLogin(Context context) {
		SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Any stored value other than "no" counts as logged in; a missing key also gives false.
		if (sp.contains("LOGIN_MARK")) {
			String loginmark = sp.getString("LOGIN_MARK", "no");
			if ("no".equals(loginmark)) {
				return false;
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * 登录成功，标记为已经登录过
	 * 
	 * @param context
	 */
	public static void signLoginMark(Context context) {
		SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("LOGIN_MARK", "yes");
		// commit writes synchronously on the calling thread before returning.
		edit.commit();

	}

}
