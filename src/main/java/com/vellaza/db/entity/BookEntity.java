/*
 * ORMLite row for a book, keyed by a caller-supplied book ID rather than a generated one.
 * Inserting an ID that already exists breaks the primary key unless the caller updates the row
 * instead.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 书籍表
 */
@DatabaseTable(tableName = "t_book")
public class BookEntity {
	/**
	 * BookChapter and UserBook store this value in their foreign book columns.
	 */
	@DatabaseField(id = true, columnName = "b_bookid")
	private String bookId;
	// 书籍名称，也是本地文件夹名
	@DatabaseField(columnName = "b_bookname")
	private String bookName;
	// 封面地址
	@DatabaseField(columnName = "b_imageurl")
	private String imageUrl;
	// 目录包中的封面路径
	@DatabaseField(columnName = "b_imagepath")
	private String imagePath;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
