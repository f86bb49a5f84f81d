/*
 * ORMLite row holding one saved answer string per section. The section ID is the primary key and
 * there is no user column, so the table holds at most one row per section.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 小节测试答案表：页面整体保存的答案
 */
@DatabaseTable(tableName = "t_test_answer")
public class UserTestAnswerEntity {
	@DatabaseField(id = true, columnName = "an_sectionid")
	private String sectionId;
	@DatabaseField(columnName = "an_answer")
	private String answer;

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}
}
