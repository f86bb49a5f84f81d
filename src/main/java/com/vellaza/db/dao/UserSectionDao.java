/*
 * Reads and writes a user's per-section study rows through ORMLite DAOs taken from the shared
 * DatabaseHelper. Save and update pass one row straight to the entity DAO. The lookups filter by
 * user name plus either one section id or a whole book. The book-wide lookups use no join: they
 * nest the book-chapter and chapter-section link tables as IN subqueries, which turns a book id
 * into its section ids. SQL errors are printed and swallowed, so callers only ever see a null,
 * empty or filled list.
 */
package com.vellaza.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.BookChapter;
import com.vellaza.db.entity.ChapterSection;
import com.vellaza.db.entity.UserSectionEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户小节操作Dao
 * 
 */
public class UserSectionDao extends BaseDao {

	private DatabaseHelper dbHelper;
	private Dao<UserSectionEntity, Integer> dao;
	private Dao<BookChapter, Integer> bookchapterDao;
	private Dao<ChapterSection, Integer> chaptersectionDao;
	private Context context;

	public UserSectionDao(Context context) {
		super(context);
		this.context = context;
		try {
			// All three DAOs come from the one helper instance, so they share its database; if a
			// getDao call throws, the fields after it stay unassigned.
			dbHelper = DatabaseHelper.getInstance(context);
			dao = dbHelper.getDao(UserSectionEntity.class);
			bookchapterDao= dbHelper.getDao(BookChapter.class);
			chaptersectionDao=dbHelper.getDao(ChapterSection.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存用户小节学习任务
	 * 
	 * @param uc
	 */
	public void save(UserSectionEntity uc) {
		try {
			dao.create(uc);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把UserSection更新
	 * 
	 * @param uc
	 */
	public void update(UserSectionEntity uc) {
		try {
			dao.update(uc);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据用户名、小节ID查询
	 * 
	 * @param userName
	 * @param sectionID
	 * @return
	 */
	public List<UserSectionEntity> query(String userName, String sectionID) {
		// Returns null when VellaZaUtils.isNull flags either argument; otherwise returns a list,
		// which is the empty one made below if the query throws.
		List<UserSectionEntity> list = null;
		if (!VellaZaUtils.isNull(userName)
				&& !VellaZaUtils.isNull(sectionID)) {
			list = new ArrayList<UserSectionEntity>();
			try {
				list = dao.queryBuilder().where().eq("us_username", userName)
						.and().eq("us_sectionid", sectionID).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 根据用户名、书籍ID，查询该用户某本书的所有小节。
	 * @param userName
	 * @param bookID
	 * @return
	 */
	public List<UserSectionEntity> queryBookSection(String userName,
			String bookID) {
		List<UserSectionEntity> list = null;
		if (!VellaZaUtils.isNull(userName)
				&& !VellaZaUtils.isNull(bookID)) {
			list = new ArrayList<UserSectionEntity>();
			try {
				QueryBuilder<BookChapter, Integer> qb1 = bookchapterDao.queryBuilder();
				// Only the chapter id column is selected, because an IN subquery must yield a
				// single column.
				qb1.selectColumns("bc_chapterid");
				qb1.where().eq("bc_bookid", bookID);
				QueryBuilder<ChapterSection, Integer> qb=chaptersectionDao.queryBuilder();
				qb.selectColumns("cs_sectionid");
				qb.where().in("cs_chapterid", qb1);
				// Builds roughly WHERE us_username = ? AND us_sectionid IN (SELECT cs_sectionid
				// ... WHERE cs_chapterid IN (SELECT bc_chapterid ... WHERE bc_bookid = ?)), so
				// only sections reached through this book's chapters match.
				list = dao.queryBuilder().where().eq("us_username", userName)
						.and().in("us_sectionid", qb).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 *根据用户名、书ID、学习完成情况进行查询，该用户在这本书中，已完成或未完成的小节。
	 * @param userName 用户名
	 * @param bookID  书ID
	 * @param isOver  true表示结束。false表示未结束。
	 * @return
	 */
	public List<UserSectionEntity> query(String userName, String bookID,
			boolean isOver) {
		List<UserSectionEntity> list = null;
		if (!VellaZaUtils.isNull(userName)
				&& !VellaZaUtils.isNull(bookID)) {
			list = new ArrayList<UserSectionEntity>();
			try {
				QueryBuilder<BookChapter, Integer> qb1 = bookchapterDao.queryBuilder();
				qb1.selectColumns("bc_chapterid");
				qb1.where().eq("bc_bookid", bookID);
				QueryBuilder<ChapterSection, Integer> qb=chaptersectionDao.queryBuilder();
				qb.selectColumns("cs_sectionid");
				qb.where().in("cs_chapterid", qb1);
				// Uses the same nested subqueries as queryBookSection plus a us_over filter, so
				// isOver true returns the finished sections and false returns the unfinished ones.
				list = dao.queryBuilder().where().eq("us_username", userName)
						.and().eq("us_over", isOver).and().in("us_sectionid", qb).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

}
