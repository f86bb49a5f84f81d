/*
 * ORMLite row for a user, keyed by the login account. userId is a separate ordinary column and is
 * not the value other tables reference.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户表，主键为登录账号（手机号）
 */
@DatabaseTable(tableName = "t_user")
public class UserEntity {
	// 登录账号（手机号）
	@DatabaseField(id = true, columnName = "u_username")
	private String userName;
	/**
	 * UserBook, UserChapter and UserSectionEntity store userName in their user columns, not this
	 * value.
	 */
	@DatabaseField(columnName = "u_userid")
	private String userId;
	// 显示名称
	@DatabaseField(columnName = "u_displayname")
	private String displayName;
	@DatabaseField(columnName = "u_imageurl")
	private String imageUrl;
	@DatabaseField(columnName = "u_mood")
	private String mood;

	/**
	 * The primary key; it must be set before a row is saved or referenced.
	 */
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}
}
