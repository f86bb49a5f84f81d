/*
 * Plain holder of one question's accuracy within a book and article, with every field, including
 * the rate, kept as a string.
 */
package com.vellaza.db.service.bean.user;

/**
 * 测试题正确率，发给页面脚本
 */
public class UserQuestionAccuracy {
	private String bookID;
	private String articleID;
	private String questionID;
	// 正确率
	private String rate;

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public void setArticleID(String articleID) {
		this.articleID = articleID;
	}

	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}
}
