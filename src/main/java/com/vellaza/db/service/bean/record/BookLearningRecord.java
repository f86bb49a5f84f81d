/*
 * Serializable record with getters only, giving the average reading seconds for one section of one
 * book; its values map onto BookCardAvgTimeEntity.
 */
package com.vellaza.db.service.bean.record;

import java.io.Serializable;

/**
 * 小节平均阅读时长（秒），由服务器进度数据填充
 */
public class BookLearningRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	private String bookID;
	private String articleID;
	private int avgTime;

	public String getBookID() {
		return bookID;
	}

	public String getArticleID() {
		return articleID;
	}

	public int getAvgTime() {
		return avgTime;
	}
}
