/*
 * Parses the Set-Cookie value from a response header map into one shared store. The JSESSIONID
 * pair is kept as a ready-made "Cookie" header and every other pair is kept by name. synCookies
 * then hands that session string to the WebView cookie manager for a URL, so saveCookie must run
 * first or the WebView gets a null cookie. The single instance keeps the Context it was first
 * created with.
 */
package com.vellaza.activity.util;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView中Cookie和全局common请求互联互通的工具类
 * 根据返回的Set-Cookie头获取Cookie值，再将Cookie值设置在WebView中。
 */
public class CookieUtils {

	/**
	 * Created on the first getInstance call; later calls ignore their Context argument.
	 */
	private static CookieUtils cookieUtils = null;

	private Context context;

	private String cookies;

	private Map<String, String> CookieContiner = new HashMap<String, String>();

	public CookieUtils(Context context) {
		super();
		this.context = context;
	}

	public static synchronized CookieUtils getInstance(Context context) {
		if (cookieUtils == null) {
			cookieUtils = new CookieUtils(context);
		}
		return cookieUtils;
	}

	/**
	 * 保存Cookie
	 * 
	 * @param map
	 */
	public void saveCookie(Map<String, String> map) {
		if (map != null) {
			String cookieInfo = map.get("Set-Cookie");
			if (cookieInfo != null && cookieInfo.length() != 0) {
				// Each ";"-separated part is split on "=" and trimmed. For example,
				// "JSESSIONID=abc; Path=/" yields the session "JSESSIONID=abc" plus key "Path"
				// with value "/". A part with no "=" is stored with an empty value.
				String[] cookievalues = cookieInfo.split(";");
				for (int j = 0; j < cookievalues.length; j++) {
					String[] keyPair = cookievalues[j].split("=");
					String key = keyPair[0].trim();
					String value = "";
					if (keyPair.length > 1) {
						value = keyPair[1].trim();
					}
					// JSESSIONID单独保存为Cookie头，其余按键值保存
					if ("JSESSIONID".equals(key)) {
						String cookieStr = "JSESSIONID=" + value;
						CookieContiner.put("Cookie", cookieStr);
						// Overwrites any earlier session, so the latest JSESSIONID always wins.
						this.cookies = cookieStr;
					} else {
						CookieContiner.put(key, value);
					}
				}
			}
		}
	}

	/**
	 * 同步Cookie给WebView
	 * 
	 * @param url
	 *            URL源
	 */
	public void synCookies(String url) {
		CookieSyncManager.createInstance(this.context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// 同步到内存
		cookieManager.setCookie(url, this.cookies);
		// 同步到WebView
		CookieSyncManager.getInstance().sync();
		Log.d("开始请求WebView，cookie是: ", String.valueOf(this.cookies));
	}

	public String getCookies() {
		return cookies;
	}

	public Map<String, String> getCookieMsg() {
		return CookieContiner;
	}

	public void clearCookieMsg() {
		this.CookieContiner.clear();
	}
}
