/*
 * Loads a book's XML table of contents from the encrypted book folder and writes it into the local
 * database: the book, the user's link to it, each chapter and section, and the link rows between
 * them. parseToc forwards to parseTocInstance, which parses the file with SaxService and walks the
 * chapters and then their sections, saving through one service per table. When isUpdate is set,
 * stale rows are removed first. updateChapterData runs once before the chapter loop and returns
 * the chapters missing from the new contents; updateSectionData runs for each chapter before its
 * sections are saved. Both drop all existing link rows under their parent, and the loops then
 * recreate them from the XML.
 */
package com.vellaza.db.service;

import android.content.Context;

import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.entity.BookChapter;
import com.vellaza.db.entity.BookEntity;
import com.vellaza.db.entity.ChapterEntity;
import com.vellaza.db.entity.ChapterSection;
import com.vellaza.db.entity.SectionEntity;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.entity.UserChapter;
import com.vellaza.db.entity.UserEntity;
import com.vellaza.db.entity.UserSectionEntity;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.book.BookChapterService;
import com.vellaza.db.service.book.BookService;
import com.vellaza.db.service.book.ChapterSectionService;
import com.vellaza.db.service.book.ChapterService;
import com.vellaza.db.service.book.SectionService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserChapterService;
import com.vellaza.db.service.user.UserSectionService;
import com.vellaza.db.service.user.UserService;
import com.vellaza.db.service.user.UserTestAnswerService;
import com.vellaza.db.service.xml.SaxService;
import com.vellaza.db.service.xml.model.BookModel;
import com.vellaza.db.service.xml.model.ChapterModel;
import com.vellaza.db.service.xml.model.SectionModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParseTocService {
	// 语境
	private Context context;
	// 用户名称
	private String userName;
	// 本书信息
	private Book book;
	// 用户Service
	private UserService userService;
	// 书籍Service
	private BookService bookService;
	// 用户书籍Service
	private UserBookService ubService;
	// 书籍-章节Service
	private BookChapterService bcService;
	// 章节Service
	private ChapterService chapterServcie;
	// 小节Service
	private SectionService sectionService;
	// 章节-小节Service
	private ChapterSectionService csService;
	// 用户章节关系表
	private UserChapterService ucService;
	// 测试对象Service
	private UserTestAnswerService utService;
	// 小节用户service
	private UserSectionService usService;

	/**
	 * Every service is built eagerly from the same context; userName and book stay fixed for this
	 * instance and apply to every row saved.
	 */
	public ParseTocService(Context context, String userName, Book book) {
		this.context = context;
		this.userName = userName;
		this.book = book;
		// 初始化Service
		userService = new UserService(context);
		bookService = new BookService(context);
		chapterServcie = new ChapterService(context);
		sectionService = new SectionService(context);
		ubService = new UserBookService(context);
		bcService = new BookChapterService(context);
		csService = new ChapterSectionService(context);
		ucService = new UserChapterService(context);
		utService = new UserTestAnswerService(context);
		usService = new UserSectionService(context);
	}

	/**
	 * 解析目录文件
	 * 
	 * @param domainName
	 *            书籍域名
	 * @param filename
	 *            xml目录文件的名称
	 * @param version
	 *            书的版本号
	 * @param isUpdate
	 *            是否为版本更新
	 */
	public void parseToc(String domainName, String filename, String version,
			boolean isUpdate) {
		parseTocInstance(domainName, filename, version, isUpdate);
	}

	/**
	 * 解析原子操作
	 * 
	 * @param domainName
	 * @param filename
	 * @param version
	 * @param isUpdate
	 */
	public void parseTocInstance(String domainName, String filename,
			String version, boolean isUpdate) {
		BookModel bookModel = null;
		// The path is BOOK_PATH_ENCRYPT + domainName + /tocs/BOOKS/ + filename; if that file is
		// absent, the method returns and writes nothing.
		File tocFile = new File(PathUtils.BOOK_PATH_ENCRYPT + domainName
				+ File.separator + "tocs/" + "BOOKS/" + filename); // 获取目录文件localPath
		if (!tocFile.exists()) {
			return;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(tocFile);
			bookModel = SaxService.readXml(is); // 解析目录文件
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// 保存书籍
		BookEntity book = new BookEntity();
		// The id and name come from the parsed XML; the Book passed in supplies only extra fields
		// such as the thumbnail URL, while imagePath is always taken from the XML.
		book.setBookId(bookModel.getId());
		book.setBookName(bookModel.getName());
		if (!VellaZaUtils.isNull(this.book.getThumbnail())) {
			book.setImageUrl(this.book.getThumbnail());
		}
		book.setImagePath(bookModel.getThumbnail());
		bookService = new BookService(context);
		bookService.saveBook(book);

		// 保存UserBook
		UserEntity user = new UserEntity();
		user.setUserName(userName);
		UserBook userbook = new UserBook();
		userbook.setBook(book);
		userbook.setUser(user);
		// A progress of 0 counts as unset; a nonzero value such as 35 is stored as the string
		// "35".
		if (this.book.getTaskProgress() != 0) {
			userbook.setBookSchedule(String.valueOf(this.book.getTaskProgress()));
		}
		if (!VellaZaUtils.isNull(this.book.getCardID())) {
			userbook.setLearningId(this.book.getCardID());
		}
		if (!VellaZaUtils.isNull(this.book.getCardName())) {
			userbook.setLearningPath(this.book.getCardName());
		}
		userbook.setVersion(version);
		if (!VellaZaUtils.isNull(this.book.getTeacherID())) {
			userbook.setTeacherID(this.book.getTeacherID());
		}
		if (!VellaZaUtils.isNull(this.book.getTeacherName())) {
			userbook.setTeacherName(this.book.getTeacherName());
		}
		if (!VellaZaUtils.isNull(this.book.getTeacherPhone())) {
			userbook.setTeacherPhone(this.book.getTeacherPhone());
		}
		ubService.save(userbook);
		// 保存章节数据
		List<ChapterModel> ChapterModelList = bookModel.getChapters();
		// DeleteChapters这个章节，包含被删除的章节
		List<BookChapter> deleteChapters = null;
		// This must run before the chapter loop, because it deletes every BookChapter row of this
		// book and the loop then saves the current ones again.
		if (isUpdate) {
			// 这步操作，只在更新时操作。校对出新的目录文件，已删除章节。
			deleteChapters = updateChapterData(bookModel.getId(),
					ChapterModelList);
		}
		for (ChapterModel chapterModel : ChapterModelList) {
			ChapterEntity chapter = new ChapterEntity();
			chapter.setId(chapterModel.getId());
			chapter.setName(chapterModel.getName());
			chapter.setThumbnail(chapterModel.getThumbnail());
			chapter.setUrl(chapterModel.getUrl());
			chapter.setVersion(chapterModel.getVersion());
			chapterServcie.saveChapter(chapter);
			// 保存BookChapter
			BookChapter bookchapter = new BookChapter();
			bookchapter.setBook(book);
			bookchapter.setChapter(chapter);
			bcService.save(bookchapter);
			// 保存UserChapter
			UserChapter userchapter = new UserChapter();
			userchapter.setUser(user);
			userchapter.setChapter(chapter);
			// On update, an existing UserChapter row for this user and chapter is kept and no
			// second row is added; only chapters without a row get a new one.
			if (isUpdate) {
				UserChapter uc = ucService.queryUserChapter(userName,
						chapterModel.getId());
				if (uc == null) {
					ucService.save(userchapter);
				}
			} else {
				ucService.save(userchapter);
			}
			// 保存章节相关数据
			List<SectionModel> sectionModelList = chapterModel.getSections();
			// Called before the section loop for the same reason: it clears this chapter's
			// ChapterSection rows, so the loop re-adds only the sections listed in the new XML.
			if (isUpdate) {
				// 校对出新的小节文件，已删除小节。
				updateSectionData(chapterModel.getId(), sectionModelList,
						deleteChapters);
			}
			for (SectionModel sectionModel : sectionModelList) {
				SectionEntity section = new SectionEntity();
				section.setId(sectionModel.getId());
				section.setName(sectionModel.getName());
				section.setThumbnail(sectionModel.getThumbnail());
				section.setUrl(sectionModel.getUrl());
				section.setVersion(sectionModel.getVersion());
				// Weight and valid time arrive as strings; a blank value leaves the field unset,
				// and any other value must parse as a decimal integer or Integer.parseInt throws.
				if (!VellaZaUtils.isNull(sectionModel.getWeight())) {
					section.setWeight(Integer.parseInt(sectionModel.getWeight()));
				}
				if (!VellaZaUtils.isNull(sectionModel.getValidTime())) {
					section.setValidTime(Integer.parseInt(sectionModel
							.getValidTime()));
				}
				sectionService.saveSection(section);
				// 保存ChapterSection
				ChapterSection chaptersection = new ChapterSection();
				chaptersection.setChapter(chapter);
				chaptersection.setSection(section);
				csService.save(chaptersection);
				// 保存userSection
				UserSectionEntity usEntity = new UserSectionEntity();
				usEntity.setUser(user);
				usEntity.setSection(section);
				// A UserSectionEntity is saved for every section on both first import and update,
				// without the existence check used for UserChapter.
				usService.save(usEntity);
			}
		}
	}

	/**
	 * 判定数据库中章节，是否在最新目录文件中。移除数据库多余章节数据。更新过程中调用。
	 * 
	 * @param ChapterModelList
	 * @return 返回删除的章节
	 */
	private List<BookChapter> updateChapterData(String bookID,
			List<ChapterModel> ChapterModelList) {
		// Example: stored chapters A, B and C with new XML listing A and C yield deleteChapters =
		// [B], while all three BookChapter rows are deleted and only A and C are linked again
		// later.
		List<BookChapter> deleteChapters = new ArrayList<BookChapter>();
		List<BookChapter> queryChapters = bcService.listBookChapterItem(bookID);
		// 判断queryChapters中的章节，是否已经被删除。
		Iterator<BookChapter> it = queryChapters.iterator();
		while (it.hasNext()) {
			BookChapter tmp = it.next();
			if (!includeChapter(ChapterModelList, tmp.getChapter().getId())) {
				deleteChapters.add(tmp);
			}
		}
		if (queryChapters == null || queryChapters.size() <= 0) {
			return deleteChapters;
		}
		// Deletes every link row of the book, not only the stale ones; the chapter loop in
		// parseTocInstance restores the current ones.
		bcService.delete(queryChapters); // 删除BookChapter表数据
		// Only this user's UserChapter rows for removed chapters are dropped here; the
		// ChapterEntity rows themselves are removed later in updateSectionData.
		for (BookChapter bc : deleteChapters) { // 移除UserChapter表中已经被删除的章节
			ucService.delete(userName, bc.getChapter().getId());
		}
		return deleteChapters;
	}

	/**
	 * 同上，判定章节中小节是否应该被移除。移除数据表中多余小节。更新过程中调用。
	 * 
	 * @param chapterID
	 * @param sectionModelList
	 * @param deleteChapters
	 */
	private void updateSectionData(String chapterID,
			List<SectionModel> sectionModelList,
			List<BookChapter> deleteChapters) {
		List<ChapterSection> deleteSections = new ArrayList<ChapterSection>();
		// Applies the same pattern one level down: sections stored under this chapter but absent
		// from sectionModelList go into deleteSections.
		List<ChapterSection> queryChapterSection = csService
				.listBookSectionItem(chapterID);
		// 判断在新的目录文件中，是否还存在本章节中。
		Iterator<ChapterSection> it = queryChapterSection.iterator();
		while (it.hasNext()) {
			ChapterSection tmp = it.next();
			if (!includeSection(sectionModelList, tmp.getSection().getId())) {
				deleteSections.add(tmp);
			}
		}
		if (queryChapterSection != null && queryChapterSection.size() > 0) {
			csService.delete(queryChapterSection);
		}
		// deleteChapters is processed on every call, which is once per chapter of the new XML;
		// each removed chapter's sections join deleteSections and its chapter row is deleted.
		for (BookChapter bc : deleteChapters) {
			List<ChapterSection> deleteitems = csService
					.listBookSectionItem(bc.getChapter().getId());
			deleteSections.addAll(deleteitems);
			// 已删除的章节从chapter表中移除
			chapterServcie.deleteChapter(bc.getChapter().getId());
		}

		// For each removed section, this user's test answers and the section row are deleted; the
		// collected ChapterSection rows are then deleted as one batch.
		for (ChapterSection cs : deleteSections) { // 将已删除的小节，从userTest表、section表中移除。
			utService.deleteUserTest(userName, cs.getSection().getId());
			sectionService.deleteSection(cs.getSection().getId());
		}
		// 将chaptersection中多余的数据删除
		csService.delete(deleteSections);

	}

	/**
	 * 判断这个章节ID,是否存在目录文件中
	 * 
	 * @param items
	 * @param chapterID
	 * @return
	 */
	private boolean includeChapter(List<ChapterModel> items, String chapterID) {
		// A linear scan by id; chapterID must be non-null because equals is called on it.
		for (ChapterModel tmp : items) {
			if (chapterID.equals(tmp.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断这个小节ID,是否存在目录文件中
	 * 
	 * @param items
	 * @param sectionID
	 * @return
	 */
	private boolean includeSection(List<SectionModel> items, String sectionID) {
		for (SectionModel tmp : items) {
			if (sectionID.equals(tmp.getId())) {
				return true;
			}
		}
		return false;
	}
}
