// 替代品：代替 xUtils 的 com.lidroid.xutils.exception.HttpException（xUtils 不在任何仓库中发布）。
package com.lidroid.xutils.exception;

/**
 * HTTP请求异常，异常码为HTTP状态码，没有状态码（连接失败、超时）时为0
 */
public class HttpException extends Exception {

	private int exceptionCode;

	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
