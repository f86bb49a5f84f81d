/*
 * Keeps per-user reading state in the private "readingLog" SharedPreferences file, storing each
 * field under the user name followed by a suffix.
 */
package com.vellaza.db.service.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellaza.db.service.bean.log.ReadingLog;

/**
 * 读书日志Service：按用户保存最近在读的书和书架样式
 */
public class ReadingLogService {

	/**
	 * For user u1 the key is u1_BOOK_ID; the underscore comes from the suffix itself.
	 */
	private static final String BOOK_ID = "_BOOK_ID";
	private static final String IS_THUMBNAIL = "_IS_THUMBNAIL";

	private SharedPreferences sp;

	public ReadingLogService(Context context) {
		sp = context.getSharedPreferences("readingLog", Context.MODE_PRIVATE);
	}

	/**
	 * 查询用户的读书日志，没有时返回null
	 * 
	 * @param userName
	 * @return
	 */
	public ReadingLog getUserReadingLog(String userName) {
		String bookId = sp.getString(userName + BOOK_ID, null);
		String isThumbnail = sp.getString(userName + IS_THUMBNAIL, null);
		// A user with only one of the two keys still gets a log, with the other field null.
		if (bookId == null && isThumbnail == null) {
			return null;
		}
		ReadingLog readingLog = new ReadingLog();
		readingLog.setUserName(userName);
		readingLog.setBookId(bookId);
		readingLog.setIsThumbnail(isThumbnail);
		return readingLog;
	}

	/**
	 * 保存读书日志，只保存给出的字段，其余保留原值
	 * 
	 * @param readingLog
	 */
	public void saveUserReadingLog(ReadingLog readingLog) {
		SharedPreferences.Editor editor = sp.edit();
		// Null fields are skipped so their stored value survives; a field can be changed here but
		// not removed.
		if (readingLog.getBookId() != null) {
			editor.putString(readingLog.getUserName() + BOOK_ID, readingLog.getBookId());
		}
		if (readingLog.getIsThumbnail() != null) {
			editor.putString(readingLog.getUserName() + IS_THUMBNAIL,
					readingLog.getIsThumbnail());
		}
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
}
