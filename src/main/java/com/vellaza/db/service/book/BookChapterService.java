/*
 * Maintains the table that links books to their chapters and turns those links into Chapter beans.
 * save inserts a link only when the same book–chapter pair is absent. listBookChapterItem returns
 * a book's links ordered by their bc_id, so insertion order serves as table-of-contents order.
 * listBookChapter maps each linked chapter entity to a bean.
 */
package com.vellaza.db.service.book;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.BookChapter;
import com.vellaza.db.entity.ChapterEntity;
import com.vellaza.db.service.bean.book.Chapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 书籍-章节Service
 */
public class BookChapterService {

	private Dao<BookChapter, Integer> dao;

	public BookChapterService(Context context) {
		try {
			dao = DatabaseHelper.getInstance(context).getDao(BookChapter.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存书籍-章节关系，已存在则不重复保存
	 * 
	 * @param bc
	 */
	public void save(BookChapter bc) {
		try {
			// Counting matching rows first makes a repeated save of the same pair a no-op.
			if (dao.queryBuilder().where()
					.eq("bc_bookid", new SelectArg(bc.getBook()))
					.and().eq("bc_chapterid", new SelectArg(bc.getChapter()))
					.countOf() == 0) {
				dao.create(bc);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除书籍-章节关系
	 * 
	 * @param items
	 */
	public void delete(List<BookChapter> items) {
		try {
			dao.delete(items);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按目录顺序查询书的章节关系
	 * 
	 * @param bookID
	 * @return
	 */
	public List<BookChapter> listBookChapterItem(String bookID) {
		List<BookChapter> list = new ArrayList<BookChapter>();
		try {
			// Ascending bc_id returns links in the order they were inserted. On SQLException the
			// empty list created above is returned instead.
			list = dao.queryBuilder().orderBy("bc_id", true).where()
					.eq("bc_bookid", new SelectArg(bookID)).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 按目录顺序查询书的章节
	 * 
	 * @param bookID
	 * @return
	 */
	public List<Chapter> listBookChapter(String bookID) {
		List<Chapter> list = new ArrayList<Chapter>();
		for (BookChapter bc : listBookChapterItem(bookID)) {
			// The chapter's id, name and url become the bean's moduleID, moduleName and url.
			ChapterEntity entity = bc.getChapter();
			Chapter chapter = new Chapter();
			chapter.setModuleID(entity.getId());
			chapter.setModuleName(entity.getName());
			chapter.setUrl(entity.getUrl());
			list.add(chapter);
		}
		return list;
	}
}
