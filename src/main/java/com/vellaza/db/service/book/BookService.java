/*
 * Stores book rows through an ORMLite DAO keyed by a String ID.
 */
package com.vellaza.db.service.book;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.BookEntity;

import java.sql.SQLException;

/**
 * 书籍Service
 */
public class BookService {

	private Dao<BookEntity, String> dao;

	public BookService(Context context) {
		try {
			dao = DatabaseHelper.getInstance(context).getDao(BookEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存书籍，已存在则更新
	 * 
	 * @param book
	 */
	public void saveBook(BookEntity book) {
		try {
			// createOrUpdate inserts when no row has this book's ID and otherwise overwrites the
			// row. SQL failures are printed and swallowed.
			dao.createOrUpdate(book);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
