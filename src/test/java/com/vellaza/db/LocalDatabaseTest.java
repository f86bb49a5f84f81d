/*
 * Robolectric tests for the local book database and chapter decryption. writeToc generates a
 * table-of-contents XML where parsing looks for it, parse hands it to ParseTocService, and the
 * tests read the resulting tables back through the book and user services. They cover chapter and
 * section order, updates that drop or add entries, per-user shelves and reading-log merging. The
 * last two tests encrypt files with the key from VellaZaUtils and run FileDecryptService and DES
 * on them. closeDatabase resets shared state after every test, so each test starts from empty
 * tables.
 */
package com.vellaza.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vellaza.TestSupport;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.des.DES;
import com.vellaza.db.entity.UserChapter;
import com.vellaza.db.service.FileDecryptService;
import com.vellaza.db.service.ParseTocService;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.Chapter;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.bean.log.ReadingLog;
import com.vellaza.db.service.book.BookChapterService;
import com.vellaza.db.service.book.ChapterSectionService;
import com.vellaza.db.service.user.ReadingLogService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserChapterService;
import com.vellaza.db.service.user.UserSectionService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 本地数据库：目录解析入库、更新目录、书架、读书日志，以及章节解密
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeDatabase() throws Exception {
		// 单例跨用例保留，每个用例后关闭并清空
		TestSupport.tearDown(null);
	}

	/** 写一个目录文件：chapters为 章节ID:小节ID,小节ID 的列表 */
	private void writeToc(String domainName, String bookId, String... chapters)
			throws Exception {
		// domainName is both the book name and its folder, and the thumbnail becomes the shelf
		// image path checked later as images/<id>.png.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<book id=\"").append(bookId).append("\" name=\"").append(domainName)
				.append("\" thumbnail=\"images/").append(bookId).append(".png\">\n");
		for (String chapter : chapters) {
			// A spec such as "10012:100122,100121" yields chapter 10012 with sections 100122 then
			// 100121; a spec without a colon would throw on parts[1].
			String[] parts = chapter.split(":");
			// Chapter URLs follow BOOKS/superbooks/c<chapter>.html and section URLs
			// c<chapter>/s<section>.html, matching the URL assertions.
			xml.append("<chapter id=\"").append(parts[0]).append("\" name=\"章").append(parts[0])
					.append("\" thumbnail=\"t.png\" url=\"BOOKS/superbooks/c").append(parts[0])
					.append(".html\" version=\"1\">\n");
			for (String section : parts[1].split(",")) {
				xml.append("<section id=\"").append(section).append("\" name=\"节").append(section)
						.append("\" thumbnail=\"t.png\" url=\"BOOKS/superbooks/c").append(parts[0])
						.append("/s").append(section).append(".html\" version=\"1\" weight=\"1\" validTime=\"60\"/>\n");
			}
			xml.append("</chapter>\n");
		}
		xml.append("</book>\n");
		// Written under BOOK_PATH_ENCRYPT/<domain>/tocs/BOOKS/, where parseToc finds it from the
		// domain and file name that parse passes.
		File toc = new File(PathUtils.BOOK_PATH_ENCRYPT + domainName + "/tocs/BOOKS/" + bookId + ".xml");
		toc.getParentFile().mkdirs();
		Files.write(toc.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void parse(String userName, String domainName, String bookId, boolean isUpdate) {
		Book book = new Book();
		// Only a first parse names a teacher; an update passes null, so the later teacher check
		// shows that an update keeps the stored name.
		book.setTeacherName(isUpdate ? null : "王老师");
		new ParseTocService(context, userName, book).parseToc(domainName, bookId + ".xml", "1",
				isUpdate);
	}

	private List<String> chapterIds(String bookId) {
		List<String> ids = new ArrayList<String>();
		// Ids keep the order listBookChapter returns, so the string comparisons assert order as
		// well as content.
		for (Chapter chapter : new BookChapterService(context).listBookChapter(bookId)) {
			ids.add(chapter.getModuleID());
		}
		return ids;
	}

	private List<String> sectionIds(String chapterId) {
		List<String> ids = new ArrayList<String>();
		for (Section section : new ChapterSectionService(context).listBookSection(chapterId)) {
			ids.add(section.getArticleID());
		}
		return ids;
	}

	@Test
	public void parseTocFillsTablesInTocOrder() throws Exception {
		// 章节、小节ID故意不按大小排列，顺序只能来自目录文件
		writeToc("Math", "1001", "10012:100122,100121", "10011:100111");
		parse("13800000001", "Math", "1001", false);

		assertEquals("[10012, 10011]", chapterIds("1001").toString());
		assertEquals("[100122, 100121]", sectionIds("10012").toString());
		Chapter first = new BookChapterService(context).listBookChapter("1001").get(0);
		assertEquals("章10012", first.getModuleName());
		assertEquals("BOOKS/superbooks/c10012.html", first.getUrl());
		assertEquals("BOOKS/superbooks/c10012/s100122.html",
				new ChapterSectionService(context).listBookSection("10012").get(0).getUrl());

		// A chapter just added for a user starts neither bought nor downloaded.
		UserChapter uc = new UserChapterService(context).queryUserChapter("13800000001", "10011");
		assertEquals(0, uc.getBuy());
		assertEquals(0, uc.getDownload());

		List<Book> shelf = new UserBookService(context).listUserBook("13800000001");
		assertEquals(1, shelf.size());
		assertEquals("Math", shelf.get(0).getDomainName());
		assertEquals("images/1001.png", shelf.get(0).getImagePath());
		assertEquals("王老师", shelf.get(0).getTeacherName());
	}

	@Test
	public void updateDropsMissingChapterAndSectionAndKeepsUserData() throws Exception {
		String user = "13800000001";
		writeToc("Math", "1001", "10011:100111,100112", "10012:100121");
		parse(user, "Math", "1001", false);
		UserChapterService ucService = new UserChapterService(context);
		UserChapter bought = ucService.queryUserChapter(user, "10011");
		// Marking the chapter bought before the update lets the test see that user data survives
		// re-parsing.
		bought.setBuy(1);
		ucService.update(bought);

		// 新目录去掉了章节10012和小节100112，新增小节100113
		writeToc("Math", "1001", "10011:100111,100113");
		parse(user, "Math", "1001", true);

		assertEquals("[10011]", chapterIds("1001").toString());
		assertEquals("[100111, 100113]", sectionIds("10011").toString());
		// The user's row for the dropped chapter is removed along with the chapter.
		assertNull(ucService.queryUserChapter(user, "10012"));
		assertEquals(1, ucService.queryUserChapter(user, "10011").getBuy());
		// 更新不重复保存用户小节，也不丢老师信息
		assertEquals(2, new UserSectionService(context).listBookSections(user, "1001").size());
		assertEquals("王老师", new UserBookService(context).listUserBook(user).get(0).getTeacherName());
	}

	@Test
	public void shelfHoldsOnlyTheUsersOwnBooks() throws Exception {
		writeToc("Math", "1001", "10011:100111", "10012:100121");
		writeToc("Chinese", "1002", "10021:100211");
		parse("13800000001", "Math", "1001", false);
		parse("13800000002", "Chinese", "1002", false);
		// 第二个用户也下载同一本书，书的章节不重复
		parse("13800000002", "Math", "1001", false);

		UserBookService service = new UserBookService(context);
		List<Book> shelf = service.listUserBook("13800000001");
		assertEquals(1, shelf.size());
		assertEquals("1001", shelf.get(0).getDomainID());
		// The second user holds both books, while book 1001 still has a single set of two
		// chapters.
		assertEquals(2, service.listUserBook("13800000002").size());
		assertEquals("[10011, 10012]", chapterIds("1001").toString());
	}

	@Test
	public void readingLogSaveKeepsTheOtherField() {
		ReadingLogService service = new ReadingLogService(context);
		ReadingLog style = new ReadingLog();
		style.setUserName("13800000001");
		style.setIsThumbnail("0");
		service.saveUserReadingLog(style);
		ReadingLog reading = new ReadingLog();
		reading.setUserName("13800000001");
		reading.setBookId("1001");
		// The two saves set different fields for the same user; the read-back shows that the
		// second save left the first save's isThumbnail in place.
		service.saveUserReadingLog(reading);

		ReadingLog log = service.getUserReadingLog("13800000001");
		assertEquals("0", log.getIsThumbnail());
		assertEquals("1001", log.getBookId());
		// A user with no saved log gets null rather than an empty log.
		assertNull(service.getUserReadingLog("13800000002"));
	}

	@Test
	public void decryptsChapterFilesIntoBookPathAndTells1002() throws Exception {
		String key = VellaZaUtils.getFileDecryptKey(context);
		// Files are encrypted with the same key, DES/CBC/PKCS5Padding and an IV of bytes 1 to 8;
		// if decryption differed, the content check would fail.
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "DES"),
				new IvParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
		// 7个文件，分两个线程解密
		String folder = PathUtils.BOOK_PATH + "encrypt/Math/c10011/";
		for (int i = 1; i <= 7; i++) {
			File file = new File(folder + "BOOKS/superbooks/c10011/s10011" + i + ".html");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), cipher.doFinal(("<p>第" + i + "节</p>")
					.getBytes(StandardCharsets.UTF_8)));
		}
		final List<Integer> messages = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		Book book = new Book();
		book.setDomainName("Math");
		Chapter chapter = new Chapter();
		chapter.setUrl("BOOKS/superbooks/c10011.html");

		// DecryptFile returns before the work is done; the handler's first message marks the end.
		new FileDecryptService(context, handler, book, chapter).DecryptFile();
		TestSupport.waitUntil(() -> !messages.isEmpty());

		// When the first message arrives, the list holds just 1002 and all seven plain files
		// already exist.
		assertEquals("[1002]", messages.toString());
		for (int i = 1; i <= 7; i++) {
			// Plain files land under BOOK_PATH at the same BOOKS/... path, without the
			// encrypt/Math/c10011 prefix.
			File plain = new File(PathUtils.BOOK_PATH + "BOOKS/superbooks/c10011/s10011" + i + ".html");
			assertTrue(plain.exists());
			assertEquals("<p>第" + i + "节</p>",
					new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
		}
	}

	/** 读不出加密文件（如存储被移除）：DES把异常交给调用方，不当作解密完成 */
	@Test
	public void decryptionThatCannotReadItsSourceThrows() throws Exception {
		InputStream broken = new InputStream() {
			@Override
			public int read() throws IOException {
				// Fails on the very first read, as a stream on removed storage would.
				throw new IOException("存储已移除");
			}
		};
		try {
			DES.decryptDES(broken, new ByteArrayOutputStream(), VellaZaUtils.getFileDecryptKey(context));
			// Reached only if decryptDES returns normally instead of passing the IOException on.
			fail();
		} catch (IOException e) {
			assertEquals("存储已移除", e.getMessage());
		}
	}
}
