/*
 * Finds the test answers a user has saved locally that are not yet marked as synced, converting
 * them with UserTestService's shared mapper.
 */
package com.vellaza.db.service.user;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.UserTestEntity;
import com.vellaza.db.service.bean.user.UserTestAnswer;

import java.sql.SQLException;
import java.util.List;

/**
 * 同步测试答案Service：用户尚未提交到服务器的答案
 */
public class SyncUserTestService {

	private Dao<UserTestEntity, Integer> dao;

	public SyncUserTestService(Context context) {
		try {
			dao = DatabaseHelper.getInstance(context).getDao(UserTestEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询用户未提交的答案
	 * 
	 * @param userName
	 * @return
	 */
	public List<UserTestAnswer> listTestAnswer(String userName) {
		try {
			// Filters on ta_username and ta_sync false. UserTestService.saveTest resets sync to
			// false on every save, so edited answers show up here again. Returns null on
			// SQLException.
			return UserTestService.toAnswers(dao.queryBuilder().where()
					.eq("ta_username", new SelectArg(userName)).and()
					.eq("ta_sync", false).query());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
