/*
 * ORMLite row for a chapter keyed by its string ID. Name and url can be read back through this
 * class, while thumbnail and version only have setters.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 章节表
 */
@DatabaseTable(tableName = "t_chapter")
public class ChapterEntity {
	/**
	 * BookChapter, ChapterSection and UserChapter store this ID in their foreign chapter columns.
	 */
	@DatabaseField(id = true, columnName = "c_chapterid")
	private String id;
	@DatabaseField(columnName = "c_name")
	private String name;
	@DatabaseField(columnName = "c_thumbnail")
	private String thumbnail;
	@DatabaseField(columnName = "c_url")
	private String url;
	@DatabaseField(columnName = "c_version")
	private String version;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
