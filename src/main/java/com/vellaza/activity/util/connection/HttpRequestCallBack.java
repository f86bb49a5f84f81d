/*
 * Default xUtils transfer callback that only logs: the result on success, and the exception code
 * with the message on failure.
 */
package com.vellaza.activity.util.connection;

import android.util.Log;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * 文件下载和上传的默认回调，只记录结果
 */
public class HttpRequestCallBack<T> extends RequestCallBack<T> {

	private static final String TAG = HttpRequestCallBack.class.getSimpleName();

	@Override
	public void onSuccess(ResponseInfo<T> responseInfo) {
		Log.d(TAG, "请求成功: " + responseInfo.result);
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		// The error is dereferenced here, so this expects a non-null exception.
		Log.e(TAG, "请求失败: " + error.getExceptionCode() + " " + msg);
	}
}
