/*
 * Removes one user's data for one book, then the local file path given in the intent, and then
 * tells the learning screen to refresh. The user book and user section rows go first. The book's
 * chapters are then walked to delete the user's chapter rows and the test answers of each section.
 */
package com.vellaza.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.vellaza.activity.util.BroadCastUtils;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.dao.UserSectionDao;
import com.vellaza.db.entity.BookChapter;
import com.vellaza.db.entity.ChapterSection;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.entity.UserSectionEntity;
import com.vellaza.db.service.book.BookChapterService;
import com.vellaza.db.service.book.ChapterSectionService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserChapterService;
import com.vellaza.db.service.user.UserTestAnswerService;

import java.sql.SQLException;

/**
 * 移除书籍：删除用户这本书的书架、章节、小节和答题记录及书的文件，然后刷新我的学习界面
 */
public class BookDeleteService extends IntentService {

	private static final String TAG = "BookDeleteService";

	public BookDeleteService() {
		super("BookDeleteService");
	}

	protected void onHandleIntent(Intent intent) {
		String userName = intent.getStringExtra("userName");
		String bookID = intent.getStringExtra("bookID");
		String filePath = intent.getStringExtra("filePath");
		try {
			DatabaseHelper helper = DatabaseHelper.getInstance(this);
			UserBook ub = new UserBookService(this).queryUserBook(userName, bookID);
			if (ub != null) {
				helper.getDao(UserBook.class).delete(ub);
			}
			helper.getDao(UserSectionEntity.class).delete(
					new UserSectionDao(this).queryBookSection(userName, bookID));
			UserChapterService ucService = new UserChapterService(this);
			ChapterSectionService csService = new ChapterSectionService(this);
			UserTestAnswerService utService = new UserTestAnswerService(this);
			// Chapters and sections are listed by book and chapter id, not through the user rows
			// deleted above, so those deletions do not empty this walk.
			for (BookChapter bc : new BookChapterService(this).listBookChapterItem(bookID)) {
				ucService.delete(userName, bc.getChapter().getId());
				for (ChapterSection cs : csService.listBookSectionItem(bc.getChapter().getId())) {
					utService.deleteUserTest(userName, cs.getSection().getId());
				}
			}
		} catch (SQLException e) {
			// A SQLException skips the remaining deletes, but the file is still removed and the
			// broadcast is still sent.
			Log.e(TAG, "删除书籍记录失败", e);
		}
		VellaZaUtils.deleteLocalFile(filePath);
		sendBroadcast(new Intent(BroadCastUtils.action));
	}
}
