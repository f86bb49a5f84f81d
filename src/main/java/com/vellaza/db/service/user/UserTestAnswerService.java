/*
 * Keeps one saved answer string per section in a table keyed by section ID, and deletes a user's
 * per-question test rows for a section through UserTestDao. The two stores are separate: clearing
 * the user's test rows does not remove the section's saved answer.
 */
package com.vellaza.db.service.user;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.dao.UserTestDao;
import com.vellaza.db.entity.UserTestAnswerEntity;
import com.vellaza.db.entity.UserTestEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * 小节测试答案Service
 */
public class UserTestAnswerService {

	private Dao<UserTestAnswerEntity, String> dao;
	private UserTestDao testDao;

	public UserTestAnswerService(Context context) {
		try {
			dao = DatabaseHelper.getInstance(context).getDao(UserTestAnswerEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		testDao = new UserTestDao(context);
	}

	/**
	 * 保存小节的测试答案，已存在则覆盖
	 * 
	 * @param sectionID
	 * @param answer
	 */
	public void saveTestAnswer(String sectionID, String answer) {
		// A fresh entity with the section ID as its key means createOrUpdate replaces any earlier
		// answer for that section entirely.
		UserTestAnswerEntity entity = new UserTestAnswerEntity();
		entity.setSectionId(sectionID);
		entity.setAnswer(answer);
		try {
			dao.createOrUpdate(entity);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询小节的测试答案，没有时返回null
	 * 
	 * @param sectionID
	 * @return
	 */
	public UserTestAnswerEntity queryTestAnswer(String sectionID) {
		try {
			return dao.queryForId(sectionID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 删除用户某小节的测试结果
	 * 
	 * @param userName
	 * @param sectionID
	 */
	public void deleteUserTest(String userName, String sectionID) {
		List<UserTestEntity> tests = testDao.query(userName, sectionID);
		// The delete runs only when rows were found; a null or empty query result is a no-op.
		if (tests != null && tests.size() > 0) {
			testDao.delete(tests);
		}
	}
}
