/*
 * Robolectric tests for three intent services. BookDataService stores averages, reading time and
 * server progress, BookSectionTestService sends answers, and BookDeleteService removes one user's
 * book. addBook writes a table of contents and parses it as a download would. Each service is
 * created and its onHandleIntent called directly, so the work runs on the test thread. Tests that
 * need the server start the backend themselves, and tearDown passes whatever backend holds,
 * possibly null, to TestSupport.tearDown.
 */
package com.vellaza.service;

import static com.vellaza.TestSupport.USER;
import static com.vellaza.TestSupport.signIn;
import static com.vellaza.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vellaza.TestSupport;
import com.vellaza.R;
import com.vellaza.activity.util.BroadCastUtils;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.backend.BackendServer;
import com.vellaza.db.service.ParseTocService;
import com.vellaza.db.entity.BookCardAvgTimeEntity;
import com.vellaza.db.entity.UserQuestionAccuracyEntity;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.record.BookLearningInfo;
import com.vellaza.db.service.bean.record.BookLearningRecord;
import com.vellaza.db.service.bean.user.UserTestAnswer;
import com.vellaza.db.service.book.BookCardAvgTimeService;
import com.vellaza.db.service.sync.SyncDataService;
import com.vellaza.db.service.user.SyncUserTestService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserChapterService;
import com.vellaza.db.service.user.UserQuestionAccuracyService;
import com.vellaza.db.service.user.UserSectionService;
import com.vellaza.db.service.user.UserTestService;
import com.vellaza.volley.VellaZaRequestQueue;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 学习数据、答案提交和移除书籍三个服务
 */
@RunWith(RobolectricTestRunner.class)
public class BookServicesTest {

	private final Application context = RuntimeEnvironment.getApplication();

	private BackendServer backend;

	/**
	 * Counts requests the shared queue finished, whatever the reply; the listener added in
	 * startBackendWithoutSession increments it.
	 */
	private int finished;

	@After
	public void tearDown() throws Exception {
		TestSupport.tearDown(backend);
	}

	/** 像下载目录后一样把书存入数据库：每章两节，小节ID为章节ID加1、2，有效学习时间60秒 */
	private void addBook(String userName, String domainName, String bookId, String... chapters) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<book id=\"")
				.append(bookId).append("\" name=\"").append(domainName).append("\" thumbnail=\"t.png\">\n");
		for (String c : chapters) {
			xml.append("<chapter id=\"").append(c).append("\" name=\"章\" thumbnail=\"t.png\" url=\"BOOKS/superbooks/c")
					.append(c).append(".html\" version=\"1\">\n");
			for (int s = 1; s <= 2; s++) {
				// Section ids are the chapter id with 1 or 2 appended, so chapter 10011 gets
				// 100111 and 100112, each with a validTime of 60.
				xml.append("<section id=\"").append(c).append(s).append("\" name=\"节\" thumbnail=\"t.png\" url=\"s.html\"")
						.append(" version=\"1\" weight=\"1\" validTime=\"60\"/>\n");
			}
			xml.append("</chapter>\n");
		}
		File toc = new File(PathUtils.BOOK_PATH_ENCRYPT + domainName + "/tocs/BOOKS/" + bookId + ".xml");
		toc.getParentFile().mkdirs();
		Files.write(toc.toPath(), xml.append("</book>\n").toString().getBytes(StandardCharsets.UTF_8));
		new ParseTocService(context, userName, new Book()).parseToc(domainName, bookId + ".xml", "1", false);
	}

	private Intent intent(Class<?> cls, String handleType) {
		return new Intent(context, cls).putExtra("handleType", handleType).putExtra("userName", USER);
	}

	private void runData(Intent intent) {
		// Calling onHandleIntent directly, instead of starting the service, runs the work
		// synchronously, so assertions can follow at once.
		Robolectric.buildService(BookDataService.class, intent).create().get().onHandleIntent(intent);
	}

	private int broadcasts() {
		int n = 0;
		for (Intent i : shadowOf(context).getBroadcastIntents()) {
			// Counts only broadcasts with BroadCastUtils.action among everything the app has sent
			// so far.
			n += BroadCastUtils.action.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	/** 启动后台替身：像已登录过一样直接发请求，记下回答了的请求数 */
	private void startBackendWithoutSession() throws Exception {
		backend = TestSupport.startBackend();
		// Marks the user as logged in locally, so requests go out without signing in first.
		context.getSharedPreferences("userInfo", 0).edit().putString("LOGIN_MARK", "yes").commit();
		// The listener stays on the queue singleton for the rest of the test.
		VellaZaRequestQueue.getInstance(context).getRequestQueue().addRequestFinishedListener(request -> finished++);
	}

	@Test
	public void compareDataStoresAveragesAndUpdatesThem() throws Exception {
		// The same intent is reused; putExtra replaces items, so the second run sees only the new
		// list.
		Intent intent = intent(BookDataService.class, "compareData");
		List<BookLearningRecord> first = new Gson().fromJson(
				"[{bookID:'1001',articleID:'100111',avgTime:120},{bookID:'1001',articleID:'100112',avgTime:90},"
						+ "{bookID:'1002',articleID:'100211',avgTime:30}]",
				new TypeToken<ArrayList<BookLearningRecord>>() {}.getType());
		runData(intent.putExtra("items", (Serializable) first));
		List<BookLearningRecord> again = new Gson().fromJson("[{bookID:'1001',articleID:'100111',avgTime:100}]",
				new TypeToken<ArrayList<BookLearningRecord>>() {}.getType());
		// The second batch changes only 100111, so 100112 must keep its 90.
		runData(intent.putExtra("items", (Serializable) again));

		Map<String, Integer> avg = new HashMap<String, Integer>();
		for (BookCardAvgTimeEntity e : new BookCardAvgTimeService(context).queryBookCardAvgTime("1001")) {
			// assertNull on put fails if a section appears twice, so an update must overwrite
			// rows, not add them.
			assertNull(avg.put(e.getSection().getId(), e.getAvgTime()));
		}
		// TreeMap orders the keys for a stable string; book 1002's row is left out because the
		// query is for 1001.
		assertEquals("{100111=100, 100112=90}", new TreeMap<String, Integer>(avg).toString());
	}

	@Test
	public void readingTimeAddsUpSyncsAndServerProgressApplies() throws Exception {
		addBook(USER, "Chinese", "1001", "10011", "10012");
		Intent read = intent(BookDataService.class, "savaReadingTime").putExtra("bookID", "1001")
				.putExtra("cardID", "100111").putExtra("cardName", "春");
		// Time is in milliseconds: 45000 becomes readTime 45, and isOver stays false because 45 is
		// below the validTime of 60.
		runData(read.putExtra("time", 45000L));
		assertEquals("{\"rows\":[{\"bookID\":\"1001\",\"readPer\":0,\"articleList\":"
				+ "[{\"articleID\":\"100111\",\"readTime\":45,\"isOver\":false}]}]}",
				new SyncDataService(context).listSyncData(USER).toString());
		// 累计达到有效学习时间，学完
		runData(read.putExtra("time", 30000L));
		JSONObject sync = new SyncDataService(context).listSyncData(USER);
		assertTrue(sync.toString().contains("{\"articleID\":\"100111\",\"readTime\":75,\"isOver\":true}"));

		// 像MainActivity：上传，回来的学习记录交给服务
		backend = TestSupport.startBackend();
		signIn(response -> "200".equals(response.optString("code")));
		final JSONObject[] reply = new JSONObject[1];
		// Posts the pending sync JSON to the reading-duration API and keeps the reply for the
		// update step.
		new HttpConnectionUtils(context, new HttpSucListener<JSONObject>(context) {
			@Override
			public void onResponse(JSONObject response) {
				reply[0] = response;
			}
		}, null).post(context.getString(R.string.save_read_duration_api), sync);
		waitUntil(() -> reply[0] != null);
		List<BookLearningInfo> items = new Gson().fromJson(reply[0].getJSONArray("rows").toString(),
				new TypeToken<ArrayList<BookLearningInfo>>() {}.getType());
		runData(intent(BookDataService.class, "updateData").putExtra("items", (Serializable) items));

		// 4节学完1节
		assertEquals("25", new UserBookService(context).queryUserBook(USER, "1001").getBookSchedule());
		// Once the server's progress is applied, the sync list is empty.
		assertEquals("{\"rows\":[]}", new SyncDataService(context).listSyncData(USER).toString());
		// The whole flow sends exactly one broadcast.
		assertEquals(1, broadcasts());
	}

	@Test
	public void testAnswerStaysUnsentOnFailureAndIsMarkedSentAfter200() throws Exception {
		UserTestAnswer answer = new UserTestAnswer();
		answer.setArticleID("100111");
		answer.setTestID("t1");
		answer.setQuestionID("q1");
		answer.setAnswer("B");
		answer.setIsCorrect("1");
		// Saving puts the answer in the unsent list that SyncUserTestService reads.
		new UserTestService(context).saveTest(USER, answer);
		SyncUserTestService sync = new SyncUserTestService(context);
		UserTestAnswer item = sync.listTestAnswer(USER).get(0);
		Intent intent = new Intent(context, BookSectionTestService.class).putExtra("userName", USER)
				.putExtra("item", item);
		startBackendWithoutSession();

		// 后台未登录，回答3101
		Robolectric.buildService(BookSectionTestService.class, intent).create().get().onHandleIntent(intent);
		waitUntil(() -> finished == 1);
		// After the refused reply, the answer is still unsent and no accuracy is recorded.
		assertEquals(1, sync.listTestAnswer(USER).size());
		assertTrue(new UserQuestionAccuracyService(context).queryQuestionAccuracy(USER, "100111").isEmpty());

		signIn(response -> "200".equals(response.optString("code")));
		Robolectric.buildService(BookSectionTestService.class, intent).create().get().onHandleIntent(intent);
		// Sending is asynchronous; the wait ends when the 200 reply has removed the answer from
		// the unsent list.
		waitUntil(() -> sync.listTestAnswer(USER).isEmpty());
		List<UserQuestionAccuracyEntity> rates = new UserQuestionAccuracyService(context)
				.queryQuestionAccuracy(USER, "100111");
		assertEquals(1, rates.size());
		assertEquals("q1", rates.get(0).getQuestionID());
		// One correct answer for q1 gives an accuracy of 100%.
		assertEquals("100%", rates.get(0).getRate());
	}

	@Test
	public void deleteRemovesOneUsersRecordsAndFilesOfOneBookOnly() throws Exception {
		String other = "13800000002";
		addBook(USER, "Chinese", "1001", "10011");
		addBook(USER, "Math", "1002", "10021");
		// The other user shelves the same book 1001, so the deletion must leave that user's rows
		// alone.
		addBook(other, "Chinese", "1001", "10011");
		UserTestAnswer answer = new UserTestAnswer();
		answer.setArticleID("100111");
		answer.setTestID("t1");
		answer.setQuestionID("q1");
		new UserTestService(context).saveTest(USER, answer);
		// The same answer is saved for both users so the deletion can be seen to clear only USER's
		// copy.
		new UserTestService(context).saveTest(other, answer);

		Intent intent = new Intent(context, BookDeleteService.class).putExtra("userName", USER)
				.putExtra("bookID", "1001").putExtra("filePath", "encrypt/Chinese");
		Robolectric.buildService(BookDeleteService.class, intent).create().get().onHandleIntent(intent);

		UserBookService ubService = new UserBookService(context);
		assertNull(ubService.queryUserBook(USER, "1001"));
		assertEquals("1002", ubService.listUserBook(USER).get(0).getDomainID());
		assertEquals(1, ubService.listUserBook(other).size());
		UserChapterService ucService = new UserChapterService(context);
		assertNull(ucService.queryUserChapter(USER, "10011"));
		assertFalse(ucService.queryUserChapter(USER, "10021") == null);
		assertFalse(ucService.queryUserChapter(other, "10011") == null);
		UserSectionService usService = new UserSectionService(context);
		// Section rows follow the same split: none left for the deleted book, two each elsewhere.
		assertTrue(usService.listBookSections(USER, "1001").isEmpty());
		assertEquals(2, usService.listBookSections(USER, "1002").size());
		assertEquals(2, usService.listBookSections(other, "1001").size());
		assertTrue(new SyncUserTestService(context).listTestAnswer(USER).isEmpty());
		assertEquals(1, new SyncUserTestService(context).listTestAnswer(other).size());
		// The whole Chinese folder is removed even though the other user still shelves 1001, while
		// the Math table of contents stays.
		assertFalse(new File(PathUtils.BOOK_PATH_ENCRYPT + "Chinese").exists());
		assertTrue(new File(PathUtils.BOOK_PATH_ENCRYPT + "Math/tocs/BOOKS/1002.xml").exists());
		// The deletion sends exactly one broadcast.
		assertEquals(1, broadcasts());
	}
}
