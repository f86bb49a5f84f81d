// 替代品：代替 xUtils 的 com.lidroid.xutils.http.callback.RequestCallBack（xUtils 不在任何仓库中发布）。
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * 请求回调，全部在主线程调用
 */
public abstract class RequestCallBack<T> {

	/**
	 * 进度：total为总字节数（未知时为-1），current为已传字节数
	 */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	/**
	 * There is no onStart or onCancelled, which xUtils also calls.
	 */
	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
