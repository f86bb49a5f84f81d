// 替代品：代替 xUtils 的 com.lidroid.xutils.http.client.HttpRequest（xUtils 不在任何仓库中发布）。
package com.lidroid.xutils.http.client;

/**
 * 请求方法
 */
public class HttpRequest {

	/**
	 * Only POST is defined; xUtils also has GET, PUT, DELETE and more.
	 */
	public enum HttpMethod {
		POST
	}
}
