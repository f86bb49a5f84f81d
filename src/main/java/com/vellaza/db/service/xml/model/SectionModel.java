/*
 * Holds one section element of a catalogue file, the leaf of the book, chapter and section tree.
 * Every attribute, including weight and validTime, is kept as the raw string from SAX and is null
 * when absent, so any parsing to numbers happens in the code that reads these getters.
 */
package com.vellaza.db.service.xml.model;

import org.xml.sax.Attributes;

/**
 * 目录文件中的小节：<section id name thumbnail url version weight validTime>
 */
public class SectionModel {
	private String id;
	private String name;
	private String thumbnail;
	private String url;
	private String version;
	private String weight;
	private String validTime;

	public SectionModel(Attributes attributes) {
		id = attributes.getValue("id");
		name = attributes.getValue("name");
		thumbnail = attributes.getValue("thumbnail");
		url = attributes.getValue("url");
		version = attributes.getValue("version");
		weight = attributes.getValue("weight");
		validTime = attributes.getValue("validTime");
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

	public String getWeight() {
		return weight;
	}

	public String getValidTime() {
		return validTime;
	}
}
