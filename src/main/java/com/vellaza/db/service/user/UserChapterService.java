/*
 * Stores per-user chapter rows, matched by user name and chapter ID, through an ORMLite DAO. save
 * inserts without checking for an existing row, so saving the same pair twice gives two rows.
 * queryUserChapter then returns the first of them, and delete removes all of them.
 */
package com.vellaza.db.service.user;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.UserChapter;

import java.sql.SQLException;

/**
 * 用户章节Service：章节的购买、下载状态
 */
public class UserChapterService {

	private Dao<UserChapter, Integer> dao;

	public UserChapterService(Context context) {
		try {
			dao = DatabaseHelper.getInstance(context).getDao(UserChapter.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存用户章节
	 * 
	 * @param uc
	 */
	public void save(UserChapter uc) {
		try {
			dao.create(uc);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新用户章节
	 * 
	 * @param uc
	 */
	public void update(UserChapter uc) {
		try {
			dao.update(uc);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询用户的某个章节，没有时返回null
	 * 
	 * @param userName
	 * @param chapterID
	 * @return
	 */
	public UserChapter queryUserChapter(String userName, String chapterID) {
		try {
			// queryForFirst returns the first match, or null when there is none.
			return dao.queryBuilder().where()
					.eq("uc_username", new SelectArg(userName)).and()
					.eq("uc_chapterid", new SelectArg(chapterID)).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 删除用户的某个章节
	 * 
	 * @param userName
	 * @param chapterID
	 */
	public void delete(String userName, String chapterID) {
		try {
			// The DeleteBuilder issues one DELETE with this where clause, removing every row for
			// the pair without loading any of them.
			DeleteBuilder<UserChapter, Integer> db = dao.deleteBuilder();
			db.where().eq("uc_username", new SelectArg(userName)).and()
					.eq("uc_chapterid", new SelectArg(chapterID));
			db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
