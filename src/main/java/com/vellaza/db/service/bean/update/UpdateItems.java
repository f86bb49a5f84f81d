/*
 * One book awaiting an update: local and new catalog versions, download size, catalog file and
 * chapter urls. Only status and progress have setters, so they are the fields that change while
 * the update runs.
 */
package com.vellaza.db.service.bean.update;

import java.util.List;

/**
 * 待更新的书籍
 */
public class UpdateItems {
	// 书籍ID
	private String id;
	// 书籍名称，也是本地文件夹名
	private String name;
	private String imagePath;
	// 本地版本、新版本
	private String version;
	private String newVersion;
	// 更新大小（M）
	private String size;
	// 新目录文件名及地址
	private String tocName;
	private String tocUrl;
	// 更新章节的地址
	private List<String> chapterUrls;
	// 0: 待更新, 1: 更新中, 2: 已更新
	private int status;
	// 下载进度
	private String progress;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getVersion() {
		return version;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public String getSize() {
		return size;
	}

	public String getTocName() {
		return tocName;
	}

	public String getTocUrl() {
		return tocUrl;
	}

	public List<String> getChapterUrls() {
		// Returns the held list, not a copy; it is null if never filled.
		return chapterUrls;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Expects 0, 1 or 2 as listed on the field; any other value is stored without a check.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}
}
