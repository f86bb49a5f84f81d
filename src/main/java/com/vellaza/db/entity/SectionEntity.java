/*
 * ORMLite row for a section keyed by its string ID. Besides the name and page url, it stores a
 * weight and a valid learning time, and of these two only validTime has a getter.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 小节表
 */
@DatabaseTable(tableName = "t_section")
public class SectionEntity {
	/**
	 * ChapterSection, UserSectionEntity, BookCardAvgTimeEntity and UserQuestionAccuracyEntity
	 * store this ID in their section columns.
	 */
	@DatabaseField(id = true, columnName = "s_sectionid")
	private String id;
	@DatabaseField(columnName = "s_name")
	private String name;
	@DatabaseField(columnName = "s_thumbnail")
	private String thumbnail;
	// 页面地址，相对于PathUtils.BOOK_PATH
	@DatabaseField(columnName = "s_url")
	private String url;
	@DatabaseField(columnName = "s_version")
	private String version;
	// 权重
	@DatabaseField(columnName = "s_weight")
	private int weight;
	// 有效学习时间
	@DatabaseField(columnName = "s_validtime")
	private int validTime;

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

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * As a primitive int, this reads 0 when the column was never given a value.
	 */
	public int getValidTime() {
		return validTime;
	}

	public void setValidTime(int validTime) {
		this.validTime = validTime;
	}
}
