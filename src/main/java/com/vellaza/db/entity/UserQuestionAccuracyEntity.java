/*
 * ORMLite row holding the correct rate for one question within a section for a user. Unlike the
 * other user tables, the user is a plain name string rather than a foreign reference, and the rate
 * is stored as text, not a number.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户测试题正确率表
 */
@DatabaseTable(tableName = "t_question_accuracy")
public class UserQuestionAccuracyEntity {
	@DatabaseField(generatedId = true, columnName = "qa_id")
	private int id;
	@DatabaseField(columnName = "qa_username")
	private String userName;
	/**
	 * Only the section ID is stored, so a queried row's section has just its id filled in.
	 */
	@DatabaseField(foreign = true, columnName = "qa_sectionid")
	private SectionEntity section;
	@DatabaseField(columnName = "qa_questionid")
	private String questionID;
	// 正确率
	@DatabaseField(columnName = "qa_rate")
	private String rate;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setSection(SectionEntity section) {
		this.section = section;
	}

	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public SectionEntity getSection() {
		return section;
	}

	public String getQuestionID() {
		return questionID;
	}

	public String getRate() {
		return rate;
	}
}
