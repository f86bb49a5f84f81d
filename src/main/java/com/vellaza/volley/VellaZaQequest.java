package com.vellaza.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 网络请求队列，全局单例
 */
public class VellaZaQequest {

	private static VellaZaQequest instance;

	private Context context;

	private RequestQueue requestQueue;

	private VellaZaQequest(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized VellaZaQequest getInstance(Context context) {
		if (instance == null) {
			instance = new VellaZaQequest(context);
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
