/*
 * Default Volley error handler that logs every failure and then, when a context was given, shows a
 * short toast. The message is chosen from the error type or HTTP status and falls back to the
 * generic connection error.
 */
package com.vellaza.activity.util.connection;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.vellaza.R;

/**
 * 请求失败的默认监听，提示用户失败原因
 */
public class HttpErrListener implements Response.ErrorListener {

	private static final String TAG = HttpErrListener.class.getSimpleName();

	private Context context;

	public HttpErrListener(Context context) {
		this.context = context;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Log.e(TAG, "请求失败: " + error);
		// A null context still logs the error but skips the toast.
		if (context == null) {
			return;
		}
		// Timeout and no-connection are tested first by type. Otherwise a 404 or 503 response
		// picks its own message, and any other status or missing response keeps this default.
		int resId = R.string.connection_error;
		if (error instanceof TimeoutError) {
			resId = R.string.connection_timeout;
		} else if (error instanceof NoConnectionError) {
			resId = R.string.connection_close;
		} else if (error != null && error.networkResponse != null) {
			if (error.networkResponse.statusCode == 404) {
				resId = R.string.connection_resource_none;
			} else if (error.networkResponse.statusCode == 503) {
				resId = R.string.connection_none;
			}
		}
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
