/*
 * 后台替身（stubs/backend）：代替应用的后台服务器，不是应用的一部分。
 * 本类按数据文件生成后台提供的文件：目录zip（目录XML和封面）、章节zip（DES加密的小节HTML）、图片。
 */
package com.vellaza.backend;

import com.vellaza.backend.BackendServer.BookData;
import com.vellaza.backend.BackendServer.ChapterData;
import com.vellaza.backend.BackendServer.SectionData;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class BookFiles {

	// 与应用DES.java解密时相同的初始向量
	private static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8 };

	// 教材文件加密密钥（应用settings.xml中的file_decrypt_key）
	private final String key;

	public BookFiles(String key) {
		this.key = key;
	}

	/** 目录XML的文件名 */
	public static String tocFileName(BookData book) {
		return book.domainID + ".xml";
	}

	/** 封面在目录zip中的路径（目录XML的thumbnail） */
	public static String coverPath(BookData book) {
		return "images/" + book.domainID + ".png";
	}

	/** 章节zip的名字（不带.zip）：章节url最后一段去掉.html */
	public static String chapterName(ChapterData chapter) {
		return "c" + chapter.id;
	}

	/**
	 * 目录XML：book包含chapter，chapter包含section
	 */
	public static String tocXml(BookData book) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<book id=\"").append(book.domainID).append("\" name=\"").append(esc(book.domainName))
				.append("\" thumbnail=\"").append(coverPath(book)).append("\">\n");
		for (ChapterData c : book.chapters) {
			String name = chapterName(c);
			sb.append("  <chapter id=\"").append(c.id).append("\" name=\"").append(esc(c.name))
					.append("\" thumbnail=\"\" url=\"BOOKS/superbooks/").append(name).append(".html\" version=\"")
					.append(book.version).append("\">\n");
			int weight = 1;
			for (SectionData s : c.sections) {
				sb.append("    <section id=\"").append(s.id).append("\" name=\"").append(esc(s.name))
						.append("\" thumbnail=\"\" url=\"").append(sectionPath(c, s)).append("\" version=\"")
						.append(book.version).append("\" weight=\"").append(weight++).append("\" validTime=\"")
						.append(s.validTime).append("\"/>\n");
			}
			sb.append("  </chapter>\n");
		}
		return sb.append("</book>\n").toString();
	}

	/** 目录zip：BOOKS/<fileName>和封面 */
	public byte[] tocZip(BookData book) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		put(zip, "BOOKS/" + tocFileName(book), tocXml(book).getBytes(StandardCharsets.UTF_8));
		put(zip, coverPath(book), png(book.color));
		zip.close();
		return out.toByteArray();
	}

	/** 章节zip：每个小节一个DES加密的HTML */
	public byte[] chapterZip(ChapterData chapter) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (SectionData s : chapter.sections) {
			put(zip, sectionPath(chapter, s), encrypt(sectionHtml(chapter, s)));
		}
		zip.close();
		return out.toByteArray();
	}

	/** DES/CBC/PKCS5Padding加密 */
	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES"),
				new IvParameterSpec(IV));
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	/** 一种颜色的小图（封面、头像） */
	public static byte[] png(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 60, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String sectionPath(ChapterData c, SectionData s) {
		return "BOOKS/superbooks/" + chapterName(c) + "/s" + s.id + ".html";
	}

	private static String sectionHtml(ChapterData c, SectionData s) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(s.name)
				+ "</title></head>\n<body><h1>" + esc(s.name) + "</h1><p>" + esc(c.name) + "</p><p>"
				+ esc(s.text == null ? "" : s.text) + "</p></body></html>\n";
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
