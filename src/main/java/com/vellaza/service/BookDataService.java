/*
 * Runs three kinds of learning-data jobs on the IntentService worker thread, picked by the
 * handleType extra. One stores per-section average reading times, and one copies the server's
 * progress into the user's book and section rows and marks them synced. The third adds locally
 * measured reading time and marks the rows for upload. All work goes through the shared
 * DatabaseHelper and DAO classes, and only the server update broadcasts a refresh.
 */
package com.vellaza.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.vellaza.activity.util.BroadCastUtils;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.dao.UserSectionDao;
import com.vellaza.db.entity.BookCardAvgTimeEntity;
import com.vellaza.db.entity.SectionEntity;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.entity.UserSectionEntity;
import com.vellaza.db.service.bean.record.BookLearningInfo;
import com.vellaza.db.service.bean.record.BookLearningRecord;
import com.vellaza.db.service.bean.record.SectionLearningInfo;
import com.vellaza.db.service.user.UserBookService;

import java.sql.SQLException;
import java.util.List;

/**
 * 学习数据服务：保存平均阅读时长、应用服务器的学习进度、累加小节阅读时长
 */
public class BookDataService extends IntentService {

	private static final String TAG = "BookDataService";

	public BookDataService() {
		super("BookDataService");
	}

	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		// An unknown or missing handleType falls through every branch, so the intent is ignored.
		String handleType = intent.getStringExtra("handleType");
		String userName = intent.getStringExtra("userName");
		if ("compareData".equals(handleType)) {
			compareData((List<BookLearningRecord>) intent.getSerializableExtra("items"));
		} else if ("updateData".equals(handleType)) {
			updateData(userName, (List<BookLearningInfo>) intent.getSerializableExtra("items"));
		} else if ("savaReadingTime".equals(handleType)) {
			// A missing time extra defaults to 0, which adds nothing to the stored reading time.
			savaReadingTime(userName, intent.getStringExtra("cardID"), intent.getLongExtra("time", 0));
		}
	}

	/**
	 * 保存各小节的平均阅读时长，已有的更新
	 */
	private void compareData(List<BookLearningRecord> items) {
		try {
			Dao<BookCardAvgTimeEntity, Integer> dao = DatabaseHelper.getInstance(this).getDao(BookCardAvgTimeEntity.class);
			for (BookLearningRecord item : items) {
				// Matches on book id and section id, bound as SelectArg parameters. If the list
				// names the same pair twice, the later average wins, because the first was already
				// created by the time the second is queried.
				BookCardAvgTimeEntity entity = dao.queryBuilder().where()
						.eq("ca_bookid", new SelectArg(item.getBookID())).and()
						.eq("ca_sectionid", new SelectArg(item.getArticleID())).queryForFirst();
				if (entity == null) {
					entity = new BookCardAvgTimeEntity();
					entity.setBookId(item.getBookID());
					// The new row refers to its section by id only.
					SectionEntity section = new SectionEntity();
					section.setId(item.getArticleID());
					entity.setSection(section);
				}
				entity.setAvgTime(item.getAvgTime());
				dao.createOrUpdate(entity);
			}
		} catch (SQLException e) {
			// One SQLException ends the loop, so records after the failing one are not saved.
			Log.e(TAG, "保存平均阅读时长失败", e);
		}
	}

	/**
	 * 用服务器返回的学习记录更新用户的书和小节，并刷新我的学习界面
	 */
	private void updateData(String userName, List<BookLearningInfo> items) {
		UserBookService ubService = new UserBookService(this);
		UserSectionDao usDao = new UserSectionDao(this);
		for (BookLearningInfo info : items) {
			UserBook ub = ubService.queryUserBook(userName, info.getBookID());
			if (ub != null) {
				ub.setBookSchedule(String.valueOf(info.getReadPer()));
				ubService.update(ub);
			}
			for (SectionLearningInfo article : info.getArticleList()) {
				List<UserSectionEntity> list = usDao.query(userName, article.getArticleID());
				for (UserSectionEntity us : list) {
					us.setReadtime(article.getReadTime());
					us.setOver(article.isOver());
					// 与服务器一致，不需再同步
					us.setSync(true);
					usDao.update(us);
				}
			}
		}
		sendBroadcast(new Intent(BroadCastUtils.action));
	}

	/**
	 * 累加用户小节的阅读时长（毫秒换算为秒），达到有效学习时间即学完
	 */
	private void savaReadingTime(String userName, String cardID, long time) {
		UserSectionDao usDao = new UserSectionDao(this);
		List<UserSectionEntity> list = usDao.query(userName, cardID);
		if (list == null) {
			return;
		}
		for (UserSectionEntity us : list) {
			// Integer division drops the sub-second part: 2500 ms adds 2 seconds, and anything
			// under 1000 ms adds 0.
			us.setReadtime(us.getReadtime() + (int) (time / 1000));
			if (us.getSection() != null && us.getReadtime() >= us.getSection().getValidTime()) {
				us.setOver(true);
			}
			us.setSync(false);
			usDao.update(us);
		}
	}
}
