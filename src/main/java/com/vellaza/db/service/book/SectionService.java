/*
 * Saves and deletes section rows keyed by String section ID through an ORMLite DAO from
 * DatabaseHelper.
 */
package com.vellaza.db.service.book;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.SectionEntity;

import java.sql.SQLException;

/**
 * 小节Service
 */
public class SectionService {

	private Dao<SectionEntity, String> dao;

	public SectionService(Context context) {
		try {
			dao = DatabaseHelper.getInstance(context).getDao(SectionEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存小节，已存在则更新
	 * 
	 * @param section
	 */
	public void saveSection(SectionEntity section) {
		try {
			// createOrUpdate chooses insert or update by the entity's ID. Errors are printed and
			// not rethrown.
			dao.createOrUpdate(section);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据小节ID删除
	 * 
	 * @param sectionID
	 */
	public void deleteSection(String sectionID) {
		try {
			// Removes only the section row; chapter–section links and per-user section records are
			// left as they are.
			dao.deleteById(sectionID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
