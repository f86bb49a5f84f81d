// 替代品：代替 xUtils 的 com.lidroid.xutils.http.ResponseInfo（xUtils 不在任何仓库中发布）。
package com.lidroid.xutils.http;

/**
 * 请求结果：下载时为目标文件，其他请求为响应文本
 */
public class ResponseInfo<T> {

	/**
	 * Only the result is carried; xUtils ResponseInfo also has the status code and headers.
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
