/*
 * Immutable record of one section's reading seconds and finished flag, fixed by the constructor;
 * it mirrors UserSectionEntity's readtime and over.
 */
package com.vellaza.db.service.bean.record;

import java.io.Serializable;

/**
 * 小节学习信息：阅读时长（秒）、是否学完
 */
public class SectionLearningInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String articleID;
	private int readTime;
	private boolean isOver;

	public SectionLearningInfo(String articleID, int readTime, boolean isOver) {
		this.articleID = articleID;
		this.readTime = readTime;
		this.isOver = isOver;
	}

	public String getArticleID() {
		return articleID;
	}

	public int getReadTime() {
		return readTime;
	}

	public boolean isOver() {
		return isOver;
	}
}
