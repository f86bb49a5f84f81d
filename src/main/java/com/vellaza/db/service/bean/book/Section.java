/*
 * Serializable section with an ID, a name and a page url; articleID and articleName correspond to
 * SectionEntity's id and name.
 */
package com.vellaza.db.service.bean.book;

import java.io.Serializable;

/**
 * 小节
 */
public class Section implements Serializable {
	private static final long serialVersionUID = 1L;
	// 小节ID
	private String articleID;
	// 小节名称
	private String articleName;
	// 小节页面地址，相对于PathUtils.BOOK_PATH
	private String url;

	public String getArticleID() {
		return articleID;
	}

	public void setArticleID(String articleID) {
		this.articleID = articleID;
	}

	public String getArticleName() {
		return articleName;
	}

	public void setArticleName(String articleName) {
		this.articleName = articleName;
	}

	/**
	 * The path is relative, so callers join it with the book root before loading.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
