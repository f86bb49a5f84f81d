/*
 * Serializable chapter together with its nested sections; moduleID and moduleName correspond to
 * ChapterEntity's id and name.
 */
package com.vellaza.db.service.bean.book;

import java.io.Serializable;
import java.util.List;

/**
 * 章节，服务器目录列表与本地数据库共用
 */
public class Chapter implements Serializable {
	private static final long serialVersionUID = 1L;
	// 章节ID
	private String moduleID;
	// 章节名称
	private String moduleName;
	// 章节页面地址
	private String url;
	// 章节下的小节
	private List<Section> childrenItems;

	public String getModuleID() {
		return moduleID;
	}

	public void setModuleID(String moduleID) {
		this.moduleID = moduleID;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the stored list itself, not a copy, so caller changes affect this chapter; it is
	 * null if never set.
	 */
	public List<Section> getChildrenItems() {
		return childrenItems;
	}

	public void setChildrenItems(List<Section> childrenItems) {
		this.childrenItems = childrenItems;
	}
}
