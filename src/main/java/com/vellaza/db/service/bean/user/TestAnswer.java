/*
 * Answer to one page test question, exchanged with the page script as JSON. Every field is a
 * string, correctness included, and the fields match UserTestEntity's answer columns one to one,
 * so values copy across without conversion.
 */
package com.vellaza.db.service.bean.user;

/**
 * 页面测试题答案，与页面脚本交换的JSON
 */
public class TestAnswer {
	// 测试卷ID
	private String testID;
	// 测试题ID
	private String questionID;
	// 答案
	private String answer;
	// 答案图片
	private String imageUrl;
	// 是否正确
	private String isCorrect;
	// 反思
	private String reflect;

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
