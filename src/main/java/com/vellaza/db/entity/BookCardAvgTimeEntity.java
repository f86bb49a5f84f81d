/*
 * ORMLite row holding one section's average reading time within a book. It has a generated id, the
 * book ID as plain text, and the section stored by its ID.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 小节平均阅读时长表（秒），来自服务器进度数据
 */
@DatabaseTable(tableName = "t_card_avgtime")
public class BookCardAvgTimeEntity {
	@DatabaseField(generatedId = true, columnName = "ca_id")
	private int id;
	@DatabaseField(columnName = "ca_bookid")
	private String bookId;
	/**
	 * Without foreignAutoRefresh, a queried row's section carries only its id, and its other
	 * fields stay null until refreshed.
	 */
	@DatabaseField(foreign = true, columnName = "ca_sectionid")
	private SectionEntity section;
	@DatabaseField(columnName = "ca_avgtime")
	private int avgTime;

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setSection(SectionEntity section) {
		this.section = section;
	}

	public void setAvgTime(int avgTime) {
		this.avgTime = avgTime;
	}

	public SectionEntity getSection() {
		return section;
	}

	public int getAvgTime() {
		return avgTime;
	}
}
