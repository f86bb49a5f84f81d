/*
 * Serializable book record passed between screens. Its fields combine BookEntity's ID, name and
 * cover paths with UserBook's learning and teacher data, though progress is an int here while
 * UserBook keeps it as a string.
 */
package com.vellaza.db.service.bean.book;

import java.io.Serializable;

/**
 * 书籍，在书架、目录、阅读页之间传递
 */
public class Book implements Serializable {
	/**
	 * The fixed serial version lets serialized copies survive added or removed fields; missing
	 * fields then take their defaults.
	 */
	private static final long serialVersionUID = 1L;
	// 书籍ID
	private String domainID;
	// 书籍名称，也是本地文件夹名
	private String domainName;
	// 封面地址
	private String thumbnail;
	// 目录包中的封面路径
	private String imagePath;
	// 学习进度
	private int taskProgress;
	// 在学的小节ID、名称
	private String cardID;
	private String cardName;
	// 老师信息
	private String teacherID;
	private String teacherName;
	private String teacherPhone;

	public String getDomainID() {
		return domainID;
	}

	public void setDomainID(String domainID) {
		this.domainID = domainID;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * Reads 0 when progress was never set.
	 */
	public int getTaskProgress() {
		return taskProgress;
	}

	public void setTaskProgress(int taskProgress) {
		this.taskProgress = taskProgress;
	}

	public String getCardID() {
		return cardID;
	}

	public void setCardID(String cardID) {
		this.cardID = cardID;
	}

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public String getTeacherID() {
		return teacherID;
	}

	public void setTeacherID(String teacherID) {
		this.teacherID = teacherID;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getTeacherPhone() {
		return teacherPhone;
	}

	public void setTeacherPhone(String teacherPhone) {
		this.teacherPhone = teacherPhone;
	}
}
