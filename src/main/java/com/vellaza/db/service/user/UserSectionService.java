/*
 * Thin layer over UserSectionDao for per-user section records.
 */
package com.vellaza.db.service.user;

import android.content.Context;

import com.vellaza.db.dao.UserSectionDao;
import com.vellaza.db.entity.UserSectionEntity;

import java.util.List;

/**
 * 用户小节Service
 */
public class UserSectionService {

	private UserSectionDao dao;

	public UserSectionService(Context context) {
		dao = new UserSectionDao(context);
	}

	/**
	 * 保存用户小节，已存在则保留原有记录
	 * 
	 * @param us
	 */
	public void save(UserSectionEntity us) {
		// Looks up by user name and section ID. A null or empty result means no record; an
		// existing record is kept untouched, including its reading time and sync flag.
		List<UserSectionEntity> list = dao.query(us.getUser().getUserName(),
				us.getSection().getId());
		if (list == null || list.size() == 0) {
			dao.save(us);
		}
	}

	/**
	 * 查询用户某本书的所有小节
	 * 
	 * @param userName
	 * @param bookID
	 * @return
	 */
	public List<UserSectionEntity> listBookSections(String userName, String bookID) {
		// This is the same DAO query SyncDataService uses to collect unsynced reading time.
		return dao.queryBookSection(userName, bookID);
	}
}
