/*
 * ORMLite join row placing one section under one chapter, with a generated id that grows with each
 * insert.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 章节-小节关系表，按id即目录顺序排列
 */
@DatabaseTable(tableName = "t_chapter_section")
public class ChapterSection {
	@DatabaseField(generatedId = true, columnName = "cs_id")
	private int id;
	/**
	 * Both references auto-refresh, so a single query returns fully loaded chapter and section
	 * objects, at the cost of an extra lookup per reference per row.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "cs_chapterid")
	private ChapterEntity chapter;
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "cs_sectionid")
	private SectionEntity section;

	public ChapterEntity getChapter() {
		return chapter;
	}

	public void setChapter(ChapterEntity chapter) {
		this.chapter = chapter;
	}

	public SectionEntity getSection() {
		return section;
	}

	public void setSection(SectionEntity section) {
		this.section = section;
	}
}
