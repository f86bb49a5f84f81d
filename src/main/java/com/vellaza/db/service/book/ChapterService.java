/*
 * Saves and deletes chapter rows keyed by String chapter ID through an ORMLite DAO.
 */
package com.vellaza.db.service.book;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.ChapterEntity;

import java.sql.SQLException;

/**
 * 章节Service
 */
public class ChapterService {

	private Dao<ChapterEntity, String> dao;

	public ChapterService(Context context) {
		try {
			dao = DatabaseHelper.getInstance(context).getDao(ChapterEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存章节，已存在则更新
	 * 
	 * @param chapter
	 */
	public void saveChapter(ChapterEntity chapter) {
		try {
			// Inserts when the ID is new; otherwise overwrites the existing row.
			dao.createOrUpdate(chapter);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据章节ID删除
	 * 
	 * @param chapterID
	 */
	public void deleteChapter(String chapterID) {
		try {
			// Deletes only the chapter row. This method does not touch links in the book–chapter
			// and chapter–section tables.
			dao.deleteById(chapterID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
