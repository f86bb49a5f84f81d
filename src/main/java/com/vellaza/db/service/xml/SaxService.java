/*
 * Parses a table-of-contents XML stream into a BookModel tree with SAX, building each model
 * directly from its element's attributes.
 */
package com.vellaza.db.service.xml;

import com.vellaza.db.service.xml.model.BookModel;
import com.vellaza.db.service.xml.model.ChapterModel;
import com.vellaza.db.service.xml.model.SectionModel;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * 目录文件SAX解析：book包含chapter，chapter包含section，字段都是属性
 */
public class SaxService {

	/**
	 * 解析目录文件，失败时返回null
	 * 
	 * @param is
	 * @return
	 */
	public static BookModel readXml(InputStream is) {
		// The handler keeps state across callbacks, so each parse gets a new one.
		TocHandler handler = new TocHandler();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
		} catch (Exception e) {
			e.printStackTrace();
			// Any parser or handler exception gives null. This includes a chapter before any book
			// or a section before any chapter, since those throw inside the handler.
			return null;
		}
		return handler.book;
	}

	private static class TocHandler extends DefaultHandler {
		private BookModel book;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			// Matching is on qName. Elements with other names are ignored, and a second book
			// element replaces the first.
			if ("book".equals(qName)) {
				book = new BookModel(attributes);
			} else if ("chapter".equals(qName)) {
				book.getChapters().add(new ChapterModel(attributes));
			} else if ("section".equals(qName)) {
				List<ChapterModel> chapters = book.getChapters();
				// A section goes to the most recently opened chapter, relying on document order.
				chapters.get(chapters.size() - 1).getSections()
						.add(new SectionModel(attributes));
			}
		}
	}
}
