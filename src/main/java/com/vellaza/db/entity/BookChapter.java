/*
 * ORMLite join row linking a book to one chapter, with a generated id that grows with each insert.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 书籍-章节关系表，按id即目录顺序排列
 */
@DatabaseTable(tableName = "t_book_chapter")
public class BookChapter {
	@DatabaseField(generatedId = true, columnName = "bc_id")
	private int id;
	@DatabaseField(foreign = true, columnName = "bc_bookid")
	private BookEntity book;
	/**
	 * Auto-refresh loads the full chapter with each queried row, while the book reference holds
	 * only its ID.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "bc_chapterid")
	private ChapterEntity chapter;

	public BookEntity getBook() {
		return book;
	}

	public void setBook(BookEntity book) {
		this.book = book;
	}

	public ChapterEntity getChapter() {
		return chapter;
	}

	public void setChapter(ChapterEntity chapter) {
		this.chapter = chapter;
	}
}
