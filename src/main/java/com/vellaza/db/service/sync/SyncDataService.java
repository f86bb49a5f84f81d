/*
 * Collects a user's unsynced reading time into one JSON object for upload. It walks the user's
 * shelf from UserBookService and, for each book, asks UserSectionDao for the user's section
 * records, keeping only those not yet synced and with positive reading time. Books with nothing to
 * report are left out. The rest become BookLearningInfo rows, which Gson serializes and org.json
 * wraps under "rows".
 */
package com.vellaza.db.service.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.vellaza.db.dao.UserSectionDao;
import com.vellaza.db.entity.UserSectionEntity;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.record.BookLearningInfo;
import com.vellaza.db.service.bean.record.SectionLearningInfo;
import com.vellaza.db.service.user.UserBookService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学习数据同步Service
 */
public class SyncDataService {

	private UserBookService ubService;
	private UserSectionDao usDao;

	public SyncDataService(Context context) {
		ubService = new UserBookService(context);
		usDao = new UserSectionDao(context);
	}

	/**
	 * 用户尚未同步的阅读时长，按书分组：{"rows":[{bookID, readPer, articleList:[{articleID, readTime, isOver}]}]}
	 * 
	 * @param userName
	 * @return
	 */
	public JSONObject listSyncData(String userName) {
		List<BookLearningInfo> rows = new ArrayList<BookLearningInfo>();
		for (Book book : ubService.listUserBook(userName)) {
			List<SectionLearningInfo> articles = new ArrayList<SectionLearningInfo>();
			List<UserSectionEntity> sections = usDao.queryBookSection(userName,
					book.getDomainID());
			if (sections != null) {
				for (UserSectionEntity us : sections) {
					// Example: unsynced records with readtime 30 and 0 plus a synced one with 45
					// contribute only the 30 entry.
					if (!us.isSync() && us.getReadtime() > 0) {
						articles.add(new SectionLearningInfo(us.getSection().getId(),
								us.getReadtime(), us.isOver()));
					}
				}
			}
			if (articles.size() > 0) {
				BookLearningInfo info = new BookLearningInfo();
				info.setBookID(book.getDomainID());
				// readPer is the shelf's task progress, which keeps the Book default when the
				// stored bookSchedule is null.
				info.setReadPer(book.getTaskProgress());
				info.setArticleList(articles);
				rows.add(info);
			}
		}
		JSONObject obj = new JSONObject();
		try {
			// Gson produces a JSON array string that is reparsed into a JSONArray. If that fails,
			// the returned object has no rows key.
			obj.put("rows", new JSONArray(new Gson().toJson(rows)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
