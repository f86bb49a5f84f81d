/*
 * Central constants for the app's storage layout, date formats, file suffixes and payment result
 * codes. Every folder sits below BASE_PATH on external storage under the package name, so changing
 * APPLICATION_PATH moves all of them. FileDeleteTask also wipes everything below that path. All
 * values are fixed when the class first loads.
 */
package com.vellaza.activity.util;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.vellaza.activity.application.VellaZaApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * 文件路径层级管理 所有涉及到存储路径的地方必须从这里去变量初始化
 * 
 */
@SuppressLint("SimpleDateFormat")
public class PathUtils {
	// 根路径
	public static final String BASE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/" + VellaZaApplication.packageName;
	// 基本路径 另外手机型号，存储路径可能不一样
	public static final String APPLICATION_PATH = BASE_PATH + "/vellaza/";

	/**
	 * 本地缓存存储基本路径
	 */
	// 教材
	public static final String BOOK_PATH = APPLICATION_PATH + "book/";

	/**
	 * 那么是zip文件，解压后为html文件
	 */
	// 下载存放到这里为zip包
	public static final String BOOK_PATH_BOOKS = BOOK_PATH + "BOOKS/";

	// 教材加密后文件存放路径
	public static final String BOOK_PATH_ENCRYPT = BOOK_PATH + "encrypt/";
	// 那么是HtmlzipTOC压缩包，解压后为toc的shtml文件
	// 教材加密后toc文件放这里
	public static final String BOOK_PATH_TOC = BOOK_PATH + "tocs/";
	// 日志
	public static final String ROOT_PATH_LOG = APPLICATION_PATH + "log/";
	// 错误
	public static final String ROOT_PATH_CRASH = APPLICATION_PATH + "crash/";
	// 上传日志缓存，在捕获到日志之后执行上传
	public static final String ROOT_PATH_UPLOAD = APPLICATION_PATH + "upload/";
	// 缓存
	public static final String ROOT_PATH_CACHE = APPLICATION_PATH + "cache/";
	// 头像
	public static final String HEAD_PATH = APPLICATION_PATH + "head/";
	// 时间显示格式
	public static DateFormat DAY_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Uses ':' between time fields, so its output does not suit file names.
	 */
	public static DateFormat SECOND_FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd-HH:mm:ss");
	/**
	 * Uses only digits and '-', so its output can go into a file name.
	 */
	public static DateFormat MILLI_SECOND_FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss-SSS");
	/**
	 * Same fields as the format above but with a space and colons, which suits display rather than
	 * file names.
	 */
	public static DateFormat MILLI_SECOND_BLANK_FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss:SSS");
	// 下载默认压缩文件存放路径
	public static final String FILE_DOWNLOAD_DEFAULT_PATH = "encrypt/";
	// TOC解压后shtml文件存放路径
	public static final String TOC_UNZIP_DEFAULT_PATH = "tocs/";
	// 图片文件后缀
	public static final String PICTURE_FILE_SUFFIX = ".JPEG";
	// 压缩文件后缀
	public static final String ZIP_FILE_ZIP_SUFFIX = ".zip";
	// 压缩文件后缀为html
	public static final String HTML_FILE_ZIP_SUFFIX = ".html";

	// 支付宝支付结果码
	public static final int RECHARGE_SUC = 9000;
	/**
	 * Kept as fixed literals; none is derived from another, so each must match whatever value the
	 * caller compares it with.
	 */
	public static final int RECHARGE_WAITING = 8000;
	public static final int RECHARGE_CANCLE = 6001;
	public static final int RECHARGE_CONNECTION_FAIL = 6002;
	public static final int RECHARGE_FAIL = 4000;
	public static final int RECHARGE_UNKNOWN = 500;
	public static final int RECHARGE_FINAL_SUC = 3;

	public static final String LOG_FILE_SUFFIX = ".log";
}
