// 替代品：代替 xUtils 的 com.lidroid.xutils.http.RequestParams（xUtils 不在任何仓库中发布）。
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数：随请求发送的报文头，和以multipart/form-data提交的字段（文本或文件）
 */
public class RequestParams {

	private Map<String, String> headers = new LinkedHashMap<String, String>();

	private Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();

	/**
	 * A header with the same name replaces the earlier one here; xUtils addHeader keeps both.
	 */
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.put(name, file);
	}

	public Map<String, Object> getBodyParams() {
		return bodyParams;
	}
}
