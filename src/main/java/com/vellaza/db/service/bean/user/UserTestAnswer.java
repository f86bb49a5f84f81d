/*
 * Serializable carrier of one answer to one question, identified by article, test and question
 * IDs. UserTestService copies it field by field to and from stored test rows, mapping articleID to
 * the stored section ID.
 */
package com.vellaza.db.service.bean.user;

import java.io.Serializable;

/**
 * 用户某小节某测试题的答案，用于保存和提交
 */
public class UserTestAnswer implements Serializable {
	private static final long serialVersionUID = 1L;
	// 小节ID
	private String articleID;
	private String testID;
	private String questionID;
	private String answer;
	private String imageUrl;
	/**
	 * Correctness is held as a string exactly as given; this class does no conversion.
	 */
	private String isCorrect;
	private String reflect;

	public String getArticleID() {
		return articleID;
	}

	public void setArticleID(String articleID) {
		this.articleID = articleID;
	}

	public String getTestID() {
		return testID;
	}

	public void setTestID(String testID) {
		this.testID = testID;
	}

	public String getQuestionID() {
		return questionID;
	}

	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getIsCorrect() {
		return isCorrect;
	}

	public void setIsCorrect(String isCorrect) {
		this.isCorrect = isCorrect;
	}

	public String getReflect() {
		return reflect;
	}

	public void setReflect(String reflect) {
		this.reflect = reflect;
	}
}
