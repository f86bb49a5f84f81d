/*
 * ORMLite row for one book on one user's shelf. It pairs user and book references with learning
 * state (progress, current section, catalog version) and teacher contact fields, all held as
 * strings. Only the book auto-refreshes, so a loaded row has a full BookEntity but a UserEntity
 * with just its user name set.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户书籍表：书架上的书及学习信息
 */
@DatabaseTable(tableName = "t_user_book")
public class UserBook {
	/**
	 * The key is generated, so the schema does not enforce one row per user and book pair.
	 */
	@DatabaseField(generatedId = true, columnName = "ub_id")
	private int id;
	/**
	 * Stores the user's login name, which is UserEntity's primary key.
	 */
	@DatabaseField(foreign = true, columnName = "ub_username")
	private UserEntity user;
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "ub_bookid")
	private BookEntity book;
	// 学习进度
	@DatabaseField(columnName = "ub_schedule")
	private String bookSchedule;
	// 在学的小节ID、名称
	@DatabaseField(columnName = "ub_learningid")
	private String learningId;
	@DatabaseField(columnName = "ub_learningpath")
	private String learningPath;
	// 目录版本
	@DatabaseField(columnName = "ub_version")
	private String version;
	@DatabaseField(columnName = "ub_teacherid")
	private String teacherID;
	@DatabaseField(columnName = "ub_teachername")
	private String teacherName;
	@DatabaseField(columnName = "ub_teacherphone")
	private String teacherPhone;

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public BookEntity getBook() {
		return book;
	}

	public void setBook(BookEntity book) {
		this.book = book;
	}

	public String getBookSchedule() {
		return bookSchedule;
	}

	public void setBookSchedule(String bookSchedule) {
		this.bookSchedule = bookSchedule;
	}

	public String getLearningId() {
		return learningId;
	}

	public void setLearningId(String learningId) {
		this.learningId = learningId;
	}

	public String getLearningPath() {
		return learningPath;
	}

	public void setLearningPath(String learningPath) {
		this.learningPath = learningPath;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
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
