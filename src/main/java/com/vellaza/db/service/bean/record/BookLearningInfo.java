/*
 * Serializable progress summary for one book: an overall read percentage plus one
 * SectionLearningInfo per section. articleList is kept as given, without a copy, and is null until
 * set.
 */
package com.vellaza.db.service.bean.record;

import java.io.Serializable;
import java.util.List;

/**
 * 书籍学习信息：阅读进度及各小节学习信息
 */
public class BookLearningInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String bookID;
	// 阅读进度（百分比）
	private int readPer;
	private List<SectionLearningInfo> articleList;

	public String getBookID() {
		return bookID;
	}

	public int getReadPer() {
		return readPer;
	}

	public List<SectionLearningInfo> getArticleList() {
		return articleList;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public void setReadPer(int readPer) {
		this.readPer = readPer;
	}

	public void setArticleList(List<SectionLearningInfo> articleList) {
		this.articleList = articleList;
	}
}
