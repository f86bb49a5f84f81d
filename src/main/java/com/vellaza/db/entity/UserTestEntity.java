/*
 * ORMLite row for one answered test question, identified by user name, section, test and question
 * IDs held as plain strings, with a generated row key. Its answer columns match TestAnswer field
 * for field, so values copy across without conversion.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户测试结果表：每道测试题的答案及是否已提交
 */
@DatabaseTable(tableName = "t_user_test")
public class UserTestEntity {
	/**
	 * The key is generated, so the same user, test and question can appear in several rows unless
	 * callers update the existing one.
	 */
	@DatabaseField(generatedId = true, columnName = "ta_id")
	private int id;
	@DatabaseField(columnName = "ta_username")
	private String userName;
	@DatabaseField(columnName = "ta_sectionid")
	private String sectionID;
	@DatabaseField(columnName = "ta_testid")
	private String testID;
	@DatabaseField(columnName = "ta_questionid")
	private String questionID;
	@DatabaseField(columnName = "ta_answer")
	private String answer;
	@DatabaseField(columnName = "ta_imageurl")
	private String imageUrl;
	/**
	 * Correctness is held as text, as in TestAnswer, not as a boolean.
	 */
	@DatabaseField(columnName = "ta_iscorrect")
	private String isCorrect;
	@DatabaseField(columnName = "ta_reflect")
	private String reflect;
	// 是否已提交到服务器
	@DatabaseField(columnName = "ta_sync")
	private boolean sync;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSectionID() {
		return sectionID;
	}

	public void setSectionID(String sectionID) {
		this.sectionID = sectionID;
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

	/**
	 * The sync flag has a setter but no getter in this class.
	 */
	public void setSync(boolean sync) {
		this.sync = sync;
	}
}
