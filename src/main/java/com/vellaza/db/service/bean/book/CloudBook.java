/*
 * Cloud library entry with getters only. Unlike Book it is not Serializable, and its progress is a
 * string holding an integer that must be parsed before numeric use.
 */
package com.vellaza.db.service.bean.book;

/**
 * 云书库中的书籍，由服务器我的书库列表填充
 */
public class CloudBook {
	private String domainID;
	private String domainName;
	private String thumbnail;
	// 阅读进度，整数字符串
	private String readProgress;
	private String teacherID;
	private String teacherName;
	private String teacherPhone;

	public String getDomainID() {
		return domainID;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getReadProgress() {
		return readProgress;
	}

	public String getTeacherID() {
		return teacherID;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public String getTeacherPhone() {
		return teacherPhone;
	}
}
