/*
 * Stores a user's answer to each test question through UserTestDao and maps stored rows back to
 * UserTestAnswer beans. saveTest upserts one row per user, section, test and question and always
 * marks it unsynced, so SyncUserTestService picks it up. toAnswers is shared with that class.
 */
package com.vellaza.db.service.user;

import android.content.Context;

import com.vellaza.db.dao.UserTestDao;
import com.vellaza.db.entity.UserTestEntity;
import com.vellaza.db.service.bean.user.UserTestAnswer;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户测试结果Service：每道测试题的答案
 */
public class UserTestService {

	private UserTestDao dao;

	public UserTestService(Context context) {
		dao = new UserTestDao(context);
	}

	/**
	 * 保存用户某道测试题的答案，已存在则更新，并记为未提交
	 * 
	 * @param userName
	 * @param item
	 */
	public void saveTest(String userName, UserTestAnswer item) {
		List<UserTestEntity> list = dao.query(userName, item.getArticleID(),
				item.getTestID(), item.getQuestionID());
		// An existing row matching the four-part key is reused so its id is kept; if there are
		// duplicates, only the first is updated.
		boolean isNew = list == null || list.size() == 0;
		UserTestEntity test = isNew ? new UserTestEntity() : list.get(0);
		test.setUserName(userName);
		test.setSectionID(item.getArticleID());
		test.setTestID(item.getTestID());
		test.setQuestionID(item.getQuestionID());
		test.setAnswer(item.getAnswer());
		test.setImageUrl(item.getImageUrl());
		test.setIsCorrect(item.getIsCorrect());
		test.setReflect(item.getReflect());
		// Every save, even an unchanged resave, flags the row for upload again.
		test.setSync(false);
		if (isNew) {
			dao.save(test);
		} else {
			dao.update(test);
		}
	}

	/**
	 * 查询用户某小节的测试答案
	 * 
	 * @param userName
	 * @param sectionID
	 * @return
	 */
	public List<UserTestAnswer> listTestAnswer(String userName, String sectionID) {
		return toAnswers(dao.query(userName, sectionID));
	}

	/**
	 * Package-private so SyncUserTestService can reuse it. Null in gives null out, and articleID
	 * is filled from the stored section ID.
	 */
	static List<UserTestAnswer> toAnswers(List<UserTestEntity> tests) {
		if (tests == null) {
			return null;
		}
		List<UserTestAnswer> list = new ArrayList<UserTestAnswer>();
		for (UserTestEntity test : tests) {
			UserTestAnswer item = new UserTestAnswer();
			item.setArticleID(test.getSectionID());
			item.setTestID(test.getTestID());
			item.setQuestionID(test.getQuestionID());
			item.setAnswer(test.getAnswer());
			item.setImageUrl(test.getImageUrl());
			item.setIsCorrect(test.getIsCorrect());
			item.setReflect(test.getReflect());
			list.add(item);
		}
		return list;
	}
}
