/*
 * Holds one book element read from a catalogue file through SAX. The constructor copies the id,
 * name and thumbnail attributes, each null when absent, and getChapters hands out the list itself,
 * so a parser appends chapters to it directly.
 */
package com.vellaza.db.service.xml.model;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录文件中的书：<book id name thumbnail>
 */
public class BookModel {
	private String id;
	private String name;
	private String thumbnail;
	private List<ChapterModel> chapters = new ArrayList<ChapterModel>();

	public BookModel(Attributes attributes) {
		id = attributes.getValue("id");
		name = attributes.getValue("name");
		thumbnail = attributes.getValue("thumbnail");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public List<ChapterModel> getChapters() {
		return chapters;
	}
}
