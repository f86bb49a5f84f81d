/*
 * Manages users who have logged in on this device in two places: a user table keyed by phone
 * number, and the "userInfo" SharedPreferences that hold the current user. saveUser writes both
 * and may download the avatar. updateImageUrl keeps the avatar URL in step in both. listUser and
 * getUser rebuild User beans from the table through toUser. Location and role go to the
 * preferences only, never to the table.
 */
package com.vellaza.db.service.user;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.j256.ormlite.dao.Dao;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.UserEntity;
import com.vellaza.db.service.bean.user.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户Service：本机登录过的用户
 */
public class UserService {

	/**
	 * Used for preferences access and, when it is an Activity, for the avatar download.
	 */
	private Context context;
	private Dao<UserEntity, String> dao;

	public UserService(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getInstance(context).getDao(UserEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存登录用户，并记为当前用户
	 * 
	 * @param user
	 */
	public void saveUser(User user) {
		UserEntity entity = new UserEntity();
		// The phone becomes the stored userName, which is the table's ID, so a later login with
		// the same phone overwrites that row.
		entity.setUserName(user.getPhone());
		entity.setUserId(user.getUserID());
		entity.setDisplayName(user.getUserName());
		entity.setImageUrl(user.getImageUrl());
		entity.setMood(user.getMood());
		try {
			// A database failure is printed, and the preference writes below still run.
			dao.createOrUpdate(entity);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// 当前用户信息
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE).edit();
		editor.putString("USER_ID", user.getUserID());
		editor.putString("USER_NAME", user.getPhone());
		editor.putString("DISPLAY_NAME", user.getUserName());
		editor.putString("IMAGE_URL", user.getImageUrl());
		// 有登录记录，下次启动自动登录
		editor.putBoolean("HAS_HISTORY", true);
		editor.putString("LOCATION", user.getLocation());
		editor.putString("ROLE_ID", user.getRoleID());
		editor.putString("ROLE_NAME", user.getRoleName());
		editor.commit();
		// 头像下载到本地（HEAD_PATH/手机号），登录页和个人空间从本地读取
		if (context instanceof Activity && !VellaZaUtils.isNull(user.getImageUrl())) {
			new ImageLoadUtil((Activity) context).saveHeadImage(user.getPhone(),
					user.getImageUrl(), 200, 200);
		}
	}

	/**
	 * 查询本机登录过的用户
	 * 
	 * @return
	 */
	public List<User> listUser() {
		List<User> list = new ArrayList<User>();
		try {
			for (UserEntity entity : dao.queryForAll()) {
				list.add(toUser(entity));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 根据登录账号查询用户，没有时返回null
	 * 
	 * @param userName
	 * @return
	 */
	public User getUser(String userName) {
		try {
			// queryForId looks up by phone number, the table's ID.
			UserEntity entity = dao.queryForId(userName);
			if (entity != null) {
				return toUser(entity);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 删除用户
	 * 
	 * @param user
	 */
	public void delete(User user) {
		try {
			// Deletes by phone only; the userInfo preferences stay unchanged, even for the current
			// user.
			dao.deleteById(user.getPhone());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新用户的头像地址
	 * 
	 * @param user
	 */
	public void updateImageUrl(User user) {
		try {
			// When no row exists the table is left alone, but the preference below is still
			// written.
			UserEntity entity = dao.queryForId(user.getPhone());
			if (entity != null) {
				entity.setImageUrl(user.getImageUrl());
				dao.update(entity);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE).edit();
		editor.putString("IMAGE_URL", user.getImageUrl());
		editor.commit();
	}

	/**
	 * Only the five columns saved by saveUser are restored, so the returned User has null location
	 * and role fields.
	 */
	private User toUser(UserEntity entity) {
		User user = new User();
		user.setPhone(entity.getUserName());
		user.setUserID(entity.getUserId());
		user.setUserName(entity.getDisplayName());
		user.setImageUrl(entity.getImageUrl());
		user.setMood(entity.getMood());
		return user;
	}
}
