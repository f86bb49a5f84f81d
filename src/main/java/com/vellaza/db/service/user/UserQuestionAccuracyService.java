/*
 * Reads stored per-question accuracy rows for one user and one section.
 */
package com.vellaza.db.service.user;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.UserQuestionAccuracyEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * 用户测试题正确率Service
 */
public class UserQuestionAccuracyService {

	private Dao<UserQuestionAccuracyEntity, Integer> dao;

	public UserQuestionAccuracyService(Context context) {
		try {
			dao = DatabaseHelper.getInstance(context).getDao(UserQuestionAccuracyEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询用户某小节各测试题的正确率
	 * 
	 * @param userName
	 * @param sectionID
	 * @return
	 */
	public List<UserQuestionAccuracyEntity> queryQuestionAccuracy(String userName,
			String sectionID) {
		try {
			// Both filters are bound as SelectArg parameters. The result is empty when nothing is
			// stored and null only after an SQLException, so callers must handle both cases.
			return dao.queryBuilder().where()
					.eq("qa_username", new SelectArg(userName)).and()
					.eq("qa_sectionid", new SelectArg(sectionID)).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
