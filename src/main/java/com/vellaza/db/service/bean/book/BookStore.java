/*
 * Book store entry with getters only and no setters in this class.
 */
package com.vellaza.db.service.bean.book;

import java.io.Serializable;

/**
 * 书店中的书籍，由服务器书店列表填充
 */
public class BookStore implements Serializable {
	private static final long serialVersionUID = 1L;
	private String domainID;
	private String domainName;
	private String thumbnail;
	// 状态，"-2"表示已添加
	private String status;
	// 科目（出版信息）
	private String subjectName;
	// 简介
	private String remark;

	/**
	 * Maps onto BookEntity's bookId when a store book is added to the shelf.
	 */
	public String getDomainID() {
		return domainID;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * The status is a string, so checks such as the added marker must compare text, not numbers.
	 */
	public String getStatus() {
		return status;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public String getRemark() {
		return remark;
	}
}
