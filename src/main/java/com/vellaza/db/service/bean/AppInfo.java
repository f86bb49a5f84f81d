/*
 * Holds the result of a version check and has getters only, so nothing in this class assigns its
 * fields.
 */
package com.vellaza.db.service.bean;

/**
 * 应用版本信息，由服务器版本检测结果填充
 */
public class AppInfo {
	// 版本号
	private int versionCode;
	// 版本名称
	private String versionName;
	// 安装包地址
	private String downloadUrl;
	// 更新说明
	private String description;

	/**
	 * Reads 0 when the field was never filled.
	 */
	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getDescription() {
		return description;
	}
}
