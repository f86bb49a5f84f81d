/*
 * Keeps one Volley request queue for the whole app. The singleton holds only the application
 * context, so no activity is kept alive through it. The queue itself is built on the first
 * getRequestQueue or addToRequestQueue call.
 */
package com.vellaza.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 网络请求队列，全局单例
 */
public class VellaZaRequestQueue {

	private static VellaZaRequestQueue instance;

	private Context context;

	private RequestQueue requestQueue;

	private VellaZaRequestQueue(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so two first calls cannot build two instances; the context passed on later
	 * calls is ignored.
	 */
	public static synchronized VellaZaRequestQueue getInstance(Context context) {
		if (instance == null) {
			instance = new VellaZaRequestQueue(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		getRequestQueue().add(request);
	}

	/**
	 * 从资源文件中读取地址
	 */
	public static String getUrlFromResources(Context context, int resId) {
		return context.getResources().getString(resId);
	}
}
