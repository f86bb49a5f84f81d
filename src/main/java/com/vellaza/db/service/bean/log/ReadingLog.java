/*
 * Per-user record of the last opened book and the shelf layout; both are strings, so the layout
 * flag is compared as text.
 */
package com.vellaza.db.service.bean.log;

/**
 * 读书日志：用户最近在读的书、书架样式
 */
public class ReadingLog {
	private String userName;
	// 最近在读的书籍ID
	private String bookId;
	// 书架样式，"1"缩略图，"0"列表
	private String isThumbnail;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getIsThumbnail() {
		return isThumbnail;
	}

	public void setIsThumbnail(String isThumbnail) {
		this.isThumbnail = isThumbnail;
	}
}
