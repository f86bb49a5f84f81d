/*
 * Builds four services once from one context and hands out the same instances, so all code sharing
 * one registry also shares these service objects. Each service receives the context exactly as it
 * was passed in.
 */
package com.vellaza.db.service.base;

import android.content.Context;

import com.vellaza.db.service.book.BookCardAvgTimeService;
import com.vellaza.db.service.user.ReadingLogService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserSectionService;

/**
 * Service注册表，集中提供页面所用的Service
 */
public class TouchServiceRegistry {

	private ReadingLogService readingLogService;
	private UserBookService userBookService;
	private UserSectionService userSectionService;
	private BookCardAvgTimeService bookCardAvgTimeService;

	/**
	 * All four services are built eagerly, even if only one getter is ever used.
	 */
	public TouchServiceRegistry(Context context) {
		readingLogService = new ReadingLogService(context);
		userBookService = new UserBookService(context);
		userSectionService = new UserSectionService(context);
		bookCardAvgTimeService = new BookCardAvgTimeService(context);
	}

	public ReadingLogService getReadingLogService() {
		return readingLogService;
	}

	public UserBookService getUserBookService() {
		return userBookService;
	}

	public UserSectionService getUserSectionService() {
		return userSectionService;
	}

	public BookCardAvgTimeService getBookCardAvgTimeService() {
		return bookCardAvgTimeService;
	}
}
