/*
 * Serializable value object holding one user's profile. UserService copies it into the stored user
 * row and into the userInfo preferences, and rebuilds it from stored rows. The phone field serves
 * as the row's key.
 */
package com.vellaza.db.service.bean.user;

import java.io.Serializable;

/**
 * 用户，由服务器登录结果填充
 */
public class User implements Serializable {
	/**
	 * Fixed serialization version; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	// 用户ID
	private String userID;
	// 显示名称
	private String userName;
	// 手机号，即登录账号
	private String phone;
	// 头像地址
	private String imageUrl;
	// 心情
	private String mood;
	// 所在地
	private String location;
	// 角色
	private String roleID;
	private String roleName;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * Phone is also the key UserService uses to store, find and delete the user, so a different
	 * phone points to a different stored row.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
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

	public String getLocation() {
		return location;
	}

	public String getRoleID() {
		return roleID;
	}

	public String getRoleName() {
		return roleName;
	}
}
