/*
 * Holds one chapter element of a catalogue file. Its five attributes are copied from SAX when the
 * element starts, each null if missing, and getSections returns the live list, so the parser adds
 * section models to it as their elements arrive.
 */
package com.vellaza.db.service.xml.model;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录文件中的章节：<chapter id name thumbnail url version>
 */
public class ChapterModel {
	private String id;
	private String name;
	private String thumbnail;
	private String url;
	private String version;
	private List<SectionModel> sections = new ArrayList<SectionModel>();

	public ChapterModel(Attributes attributes) {
		id = attributes.getValue("id");
		name = attributes.getValue("name");
		thumbnail = attributes.getValue("thumbnail");
		url = attributes.getValue("url");
		version = attributes.getValue("version");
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

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	public List<SectionModel> getSections() {
		return sections;
	}
}
