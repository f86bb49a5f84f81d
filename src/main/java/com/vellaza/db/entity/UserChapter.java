/*
 * ORMLite row of one user's state for one chapter: purchase flag, download flag and the downloaded
 * version. The two flags are ints, not booleans.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户章节表：章节的购买、下载状态
 */
@DatabaseTable(tableName = "t_user_chapter")
public class UserChapter {
	@DatabaseField(generatedId = true, columnName = "uc_id")
	private int id;
	/**
	 * Neither the user nor the chapter reference auto-refreshes or has a getter, so after a query
	 * this class exposes only the flags.
	 */
	@DatabaseField(foreign = true, columnName = "uc_username")
	private UserEntity user;
	@DatabaseField(foreign = true, columnName = "uc_chapterid")
	private ChapterEntity chapter;
	// 1已购买，0未购买
	@DatabaseField(columnName = "uc_buy")
	private int buy;
	// 1已下载，0未下载
	@DatabaseField(columnName = "uc_download")
	private int download;
	// 已下载的章节版本
	@DatabaseField(columnName = "uc_version")
	private String version;

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public void setChapter(ChapterEntity chapter) {
		this.chapter = chapter;
	}

	public int getBuy() {
		return buy;
	}

	public void setBuy(int buy) {
		this.buy = buy;
	}

	public int getDownload() {
		return download;
	}

	public void setDownload(int download) {
		this.download = download;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
