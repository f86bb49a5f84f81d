/*
 * Default Volley success listener whose base behavior writes the response's string form to the
 * debug log and does nothing more.
 */
package com.vellaza.activity.util.connection;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

/**
 * 请求成功的默认监听，子类重写onResponse处理数据
 * 常在字段初始化时创建，此时传入的context可能还未可用
 */
public class HttpSucListener<T> implements Response.Listener<T> {

	private static final String TAG = HttpSucListener.class.getSimpleName();

	private Context context;

	public HttpSucListener(Context context) {
		this.context = context;
	}

	@Override
	public void onResponse(T response) {
		// A null response is logged as the text null.
		Log.d(TAG, "返回数据: " + response);
	}
}
