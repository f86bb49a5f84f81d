/*
 * Reads stored per-section average reading times for one book through an ORMLite DAO taken from
 * the shared DatabaseHelper.
 */
package com.vellaza.db.service.book;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.BookCardAvgTimeEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * 小节平均阅读时长Service
 */
public class BookCardAvgTimeService {

	private Dao<BookCardAvgTimeEntity, Integer> dao;

	public BookCardAvgTimeService(Context context) {
		try {
			// If the DAO cannot be created, the exception is only printed and dao stays null.
			dao = DatabaseHelper.getInstance(context).getDao(BookCardAvgTimeEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询某本书各小节的平均阅读时长
	 * 
	 * @param bookID
	 * @return
	 */
	public List<BookCardAvgTimeEntity> queryBookCardAvgTime(String bookID) {
		try {
			// SelectArg binds bookID as a query parameter. On SQLException this returns null
			// rather than an empty list.
			return dao.queryBuilder().where().eq("ca_bookid", new SelectArg(bookID)).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
