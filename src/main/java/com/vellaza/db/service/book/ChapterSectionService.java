/*
 * Maintains the table that links chapters to their sections and answers two lookups: a chapter's
 * sections in insertion order, and the link row for one section within a given book. A second DAO
 * for the book–chapter table exists only to build the subquery that limits the section lookup to
 * that book's chapters. save skips pairs that already exist, and listBookSection maps each linked
 * section entity to a Section bean.
 */
package com.vellaza.db.service.book;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.BookChapter;
import com.vellaza.db.entity.ChapterSection;
import com.vellaza.db.entity.SectionEntity;
import com.vellaza.db.service.bean.book.Section;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 章节-小节Service
 */
public class ChapterSectionService {

	private Dao<ChapterSection, Integer> dao;
	/**
	 * Used only as the source of the bc_chapterid subquery.
	 */
	private Dao<BookChapter, Integer> bookchapterDao;

	public ChapterSectionService(Context context) {
		try {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			dao = dbHelper.getDao(ChapterSection.class);
			bookchapterDao = dbHelper.getDao(BookChapter.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存章节-小节关系，已存在则不重复保存
	 * 
	 * @param cs
	 */
	public void save(ChapterSection cs) {
		try {
			if (dao.queryBuilder().where()
					.eq("cs_chapterid", new SelectArg(cs.getChapter()))
					.and().eq("cs_sectionid", new SelectArg(cs.getSection()))
					.countOf() == 0) {
				dao.create(cs);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除章节-小节关系
	 * 
	 * @param items
	 */
	public void delete(List<ChapterSection> items) {
		try {
			dao.delete(items);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按目录顺序查询章节的小节关系
	 * 
	 * @param chapterID
	 * @return
	 */
	public List<ChapterSection> listBookSectionItem(String chapterID) {
		List<ChapterSection> list = new ArrayList<ChapterSection>();
		try {
			list = dao.queryBuilder().orderBy("cs_id", true).where()
					.eq("cs_chapterid", new SelectArg(chapterID)).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 查询书中的某个小节（在学的卡），cardID为空或没有时返回null
	 * 
	 * @param bookID
	 * @param cardID
	 * @return
	 */
	public ChapterSection listBookSectionItem(String bookID, String cardID) {
		if (TextUtils.isEmpty(cardID)) {
			return null;
		}
		try {
			// Builds SELECT bc_chapterid WHERE bc_bookid = bookID. It is not run by itself but is
			// embedded below as the IN list.
			QueryBuilder<BookChapter, Integer> qb = bookchapterDao.queryBuilder();
			qb.selectColumns("bc_chapterid");
			qb.where().eq("bc_bookid", new SelectArg(bookID));
			// Finds a link whose section is cardID and whose chapter belongs to the book. If the
			// section sits under two of the book's chapters, no ordering decides which one is
			// returned.
			return dao.queryBuilder().where()
					.eq("cs_sectionid", new SelectArg(cardID)).and()
					.in("cs_chapterid", qb).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 按目录顺序查询章节的小节
	 * 
	 * @param chapterID
	 * @return
	 */
	public List<Section> listBookSection(String chapterID) {
		List<Section> list = new ArrayList<Section>();
		// listBookSectionItem never returns null, so a failed query yields an empty list here.
		for (ChapterSection cs : listBookSectionItem(chapterID)) {
			SectionEntity entity = cs.getSection();
			Section section = new Section();
			// The section's id becomes articleID, matching the article naming used by
			// UserTestAnswer.
			section.setArticleID(entity.getId());
			section.setArticleName(entity.getName());
			section.setUrl(entity.getUrl());
			list.add(section);
		}
		return list;
	}
}
