/*
 * Manages a user's bookshelf rows, each tying a user to a book with progress, current card and
 * teacher fields. save merges into the existing row for the same user name and book ID, which
 * queryUserBook finds. listUserBook converts shelf rows, in insertion order, into Book beans that
 * SyncDataService reads.
 */
package com.vellaza.db.service.user;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.BookEntity;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.service.bean.book.Book;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户书籍Service：用户书架
 */
public class UserBookService {

	private Dao<UserBook, Integer> dao;

	public UserBookService(Context context) {
		try {
			dao = DatabaseHelper.getInstance(context).getDao(UserBook.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存用户书籍。已存在时只更新给出的字段，其余保留原值
	 * 
	 * @param ub
	 */
	public void save(UserBook ub) {
		// Looks up by the user's name and the book's ID, so ub must carry both related objects. A
		// lookup failure yields null and therefore leads to an insert.
		UserBook old = queryUserBook(ub.getUser().getUserName(), ub.getBook()
				.getBookId());
		try {
			if (old == null) {
				dao.create(ub);
				return;
			}
			// Only non-null fields of ub overwrite old. For example, an ub carrying only
			// bookSchedule "40" updates the progress and keeps the saved learning path and
			// teacher.
			if (ub.getBookSchedule() != null)
				old.setBookSchedule(ub.getBookSchedule());
			if (ub.getLearningId() != null)
				old.setLearningId(ub.getLearningId());
			if (ub.getLearningPath() != null)
				old.setLearningPath(ub.getLearningPath());
			if (ub.getVersion() != null)
				old.setVersion(ub.getVersion());
			if (ub.getTeacherID() != null)
				old.setTeacherID(ub.getTeacherID());
			if (ub.getTeacherName() != null)
				old.setTeacherName(ub.getTeacherName());
			if (ub.getTeacherPhone() != null)
				old.setTeacherPhone(ub.getTeacherPhone());
			// Updating the loaded row keeps its original id.
			dao.update(old);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新用户书籍
	 * 
	 * @param ub
	 */
	public void update(UserBook ub) {
		try {
			// update matches by the row's id, so ub must come from a query or an earlier create.
			dao.update(ub);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询用户的某本书，没有时返回null
	 * 
	 * @param userName
	 * @param bookID
	 * @return
	 */
	public UserBook queryUserBook(String userName, String bookID) {
		try {
			return dao.queryBuilder().where()
					.eq("ub_username", new SelectArg(userName)).and()
					.eq("ub_bookid", new SelectArg(bookID)).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查询用户书架上的书
	 * 
	 * @param userName
	 * @return
	 */
	public List<Book> listUserBook(String userName) {
		List<Book> list = new ArrayList<Book>();
		try {
			// Ascending ub_id lists books in the order they were added to the shelf.
			for (UserBook ub : dao.queryBuilder().orderBy("ub_id", true)
					.where().eq("ub_username", new SelectArg(userName)).query()) {
				BookEntity entity = ub.getBook();
				Book book = new Book();
				book.setDomainID(entity.getBookId());
				book.setDomainName(entity.getBookName());
				book.setThumbnail(entity.getImageUrl());
				book.setImagePath(entity.getImagePath());
				if (ub.getBookSchedule() != null) {
					// bookSchedule is stored as text and parsed to an int, so "40" becomes 40;
					// null leaves the bean's default.
					book.setTaskProgress(Integer.parseInt(ub.getBookSchedule()));
				}
				// learningId and learningPath appear on the bean as cardID and cardName.
				book.setCardID(ub.getLearningId());
				book.setCardName(ub.getLearningPath());
				book.setTeacherID(ub.getTeacherID());
				book.setTeacherName(ub.getTeacherName());
				book.setTeacherPhone(ub.getTeacherPhone());
				list.add(book);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
}
