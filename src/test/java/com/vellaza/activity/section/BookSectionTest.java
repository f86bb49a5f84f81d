/*
 * Robolectric tests for the book catalogue and the reader, with free book 1001 shelved and the
 * backend signed in before each test. openReader unzips chapter 10011 and opens
 * BookSectionActivity at a chosen section; firstPage, fling and fromPage let tests act on its
 * pages as the ViewPager, a touch gesture or the page's JavaScript would. started() drains
 * recorded service starts into short strings, so a test can call it once to discard earlier starts
 * and again to compare the exact order of services a step triggered. The slh interface tests check
 * both what it stores locally and the javascript: URLs it loads back into the page.
 */
package com.vellaza.activity.section;

import static com.vellaza.TestSupport.CHINESE;
import static com.vellaza.TestSupport.USER;
import static com.vellaza.TestSupport.chapterState;
import static com.vellaza.TestSupport.failDownloadOffline;
import static com.vellaza.TestSupport.resetClick;
import static com.vellaza.TestSupport.shelve;
import static com.vellaza.TestSupport.signIn;
import static com.vellaza.TestSupport.startBackend;
import static com.vellaza.TestSupport.unzip;
import static com.vellaza.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.vellaza.R;
import com.vellaza.TestSupport;
import com.vellaza.activity.mybook.BookCatalogueActivity;
import com.vellaza.activity.mybook.BuyBookActivity;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.backend.BackendServer;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.Chapter;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.bean.user.UserTestAnswer;
import com.vellaza.db.service.book.BookChapterService;
import com.vellaza.db.service.book.ChapterSectionService;
import com.vellaza.db.service.user.ReadingLogService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserChapterService;
import com.vellaza.db.service.user.UserQuestionAccuracyService;
import com.vellaza.db.service.user.UserTestService;
import com.vellaza.service.BookSectionTestService;
import com.vellaza.service.FileDeleteService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * 目录、阅读和页面的slh调用
 */
@RunWith(RobolectricTestRunner.class)
public class BookSectionTest {

	/**
	 * One application context for activities, services and preferences.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Started in setUp and stopped in tearDown.
	 */
	private BackendServer backend;

	/**
	 * Passed as the "book" extra to catalogue and reader; its id and name are set in setUp.
	 */
	private final Book book = new Book();

	@Before
	public void setUp() throws Exception {
		backend = startBackend();
		// USER_ID and ROLE_ID reappear as userID and roleID in the accuracy JSON sent to the page.
		context.getSharedPreferences("userInfo", 0).edit().putString("USER_ID", "1").putString("ROLE_ID", "1").commit();
		// Any sign-in response is accepted here.
		signIn(response -> true);
		// 书架上的免费语文书
		shelve("1001", CHINESE, "1");
		book.setDomainID("1001");
		book.setDomainName(CHINESE);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.tearDown(backend);
	}

	/** 打开已下载的第一章的一节 */
	private BookSectionActivity openReader(int sectionIndex) throws Exception {
		// Places the chapter's files where the reader looks for them before its state is set.
		unzip("/files/chapter/1001/c10011.zip", CHINESE + "/c10011/");
		chapterState("10011", 1, 1);
		// Index 0 of chapter 10011 is section 100111 and index 1 is 100112, as the tests below
		// rely on.
		Chapter chapter = new BookChapterService(context).listBookChapter("1001").get(0);
		Section section = new ChapterSectionService(context).listBookSection("10011").get(sectionIndex);
		Intent intent = new Intent(context, BookSectionActivity.class).putExtra("book", book)
				.putExtra("chapter", chapter).putExtra("section", section).putExtra("userName", USER);
		// The pager is filled asynchronously, so the reader is returned only once it has an
		// adapter.
		BookSectionActivity reader = Robolectric.buildActivity(BookSectionActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) reader.findViewById(R.id.book_section_viewpager);
		waitUntil(() -> pager.getAdapter() != null);
		return reader;
	}

	/** 阅读页中第一节的页面 */
	private static WebView firstPage(Activity reader) {
		ViewPager pager = (ViewPager) reader.findViewById(R.id.book_section_viewpager);
		// Scans pager children in order for the one that loaded s100111.html; callers open section
		// 0, whose page is that file.
		for (int i = 0;; i++) {
			WebView page = (WebView) pager.getChildAt(i);
			if (shadowOf(page).getLastLoadedUrl().endsWith("/s100111.html")) {
				return page;
			}
		}
	}

	/** 横向快速滑动 */
	private static void fling(Activity reader, float dx) {
		// Sends down, move, up 10 ms apart at y=100, moving x by dx/2 per step from 300 (leftward)
		// or 10 (rightward); dx=-250 gives x 300, 175, 50.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], (dx < 0 ? 300 : 10) + dx * i / 2, 100, 0));
		}
	}

	/** 页面在WebView的JavaBridge线程调用：它有自己的Looper */
	private static void fromPage(Runnable call) throws Exception {
		// The page's calls arrive on a thread with its own Looper, mimicked here; quitSafely lets
		// the posted call run first, join waits for it, and idling the main looper runs any UI
		// work it posted.
		HandlerThread bridge = new HandlerThread("JavaBridge");
		bridge.start();
		new Handler(bridge.getLooper()).post(call);
		bridge.quitSafely();
		bridge.join();
		ShadowLooper.idleMainLooper();
	}

	/** 取出启动过的服务及其要点 */
	private List<String> started() {
		// Each entry is the short class name minus its leading ".service." (9 characters) and the
		// "Service" suffix, followed by the values of the listed extras in that order when
		// present, e.g. "FileDelete true".
		List<String> list = new ArrayList<String>();
		for (Intent s; (s = shadowOf(context).getNextStartedService()) != null;) {
			Bundle b = s.getExtras();
			String d = s.getComponent().getShortClassName().substring(9).replace("Service", "");
			for (String k : new String[] { "event", "content", "handleType", "cardID", "filePath", "isChapter" }) {
				d += b.containsKey(k) ? " " + b.get(k) : "";
			}
			list.add(d);
		}
		return list;
	}

	@Test
	public void catalogueMarksSectionDownloadsChapterAndSendsChapterToBuyToBuyPage() throws Exception {
		// Chapter 10012 gets the state that shows a buy button instead of a download button.
		chapterState("10011", 1, 0);
		chapterState("10012", 0, 0);
		UserBookService ubService = new UserBookService(context);
		UserBook ub = ubService.queryUserBook(USER, "1001");
		ub.setLearningId("100112");
		ubService.update(ub);
		ActivityController<BookCatalogueActivity> controller = Robolectric.buildActivity(BookCatalogueActivity.class,
				new Intent(context, BookCatalogueActivity.class).putExtra("book", book)).setup();
		BookCatalogueActivity catalogue = controller.get();
		ExpandableListView list = (ExpandableListView) catalogue.findViewById(R.id.book_catalogue_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// 在读的小节标出
		assertEquals(0xFF72C5A0, ((TextView) adapter.getChildView(0, 1, false, null, list)).getCurrentTextColor());
		assertEquals(0xFF868686, ((TextView) adapter.getChildView(0, 0, false, null, list)).getCurrentTextColor());

		// 后台接受下载后断网：下载失败，下载按钮还在，可以重试
		View row = adapter.getGroupView(0, false, null, list);
		row.findViewById(R.id.book_catalogue_group_download_img).performClick();
		// The backend accepts the download, then the connection drops, so the download fails.
		failDownloadOffline();
		row = adapter.getGroupView(0, false, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.book_catalogue_group_download_img).getVisibility());
		resetClick();

		row.findViewById(R.id.book_catalogue_group_download_img).performClick();
		final TextView progress = (TextView) row.findViewById(R.id.book_catalogue_group_download_progress);
		// The progress text shows while downloading; the chapter's download flag becomes 1 when
		// done, with one of one file completed.
		waitUntil(() -> progress.getVisibility() == View.VISIBLE);
		waitUntil(() -> new UserChapterService(context).queryUserChapter(USER, "10011").getDownload() == 1);
		assertEquals("100%  ( 1/1 )", progress.getText().toString());
		row = adapter.getGroupView(0, false, row, list);
		assertEquals(View.GONE, row.findViewById(R.id.book_catalogue_group_download_img).getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		// The chapter is unpacked under the encrypted book path.
		assertTrue(new File(PathUtils.BOOK_PATH_ENCRYPT + CHINESE + "/c10011/BOOKS/superbooks/c10011").isDirectory());

		// 要购买的章节
		resetClick();
		// Buying from the catalogue opens the reader, which at once starts BuyBookActivity
		// carrying chapter 10012.
		adapter.getGroupView(1, false, null, list).findViewById(R.id.book_catalogue_group_buy_img).performClick();
		Intent open = shadowOf(catalogue).getNextStartedActivity();
		BookSectionActivity reader = Robolectric.buildActivity(BookSectionActivity.class, open).setup().get();
		Intent buy = shadowOf(reader).getNextStartedActivity();
		assertEquals(BuyBookActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("10012", ((Chapter) buy.getSerializableExtra("chapter")).getModuleID());
		// 读过另一节后回到目录
		ub.setLearningId("100111");
		ubService.update(ub);
		// Restarting reloads the learning id, so the highlight moves to child 0 (100111).
		controller.pause().stop().restart();
		assertEquals(0xFF72C5A0, ((TextView) adapter.getChildView(0, 0, false, null, list)).getCurrentTextColor());
	}

	@Test
	public void turningPagesRecordsReadingAndSwipingPastTheEndsTurnsChapters() throws Exception {
		// 末页左滑：下一章
		BookSectionActivity last = openReader(1);
		// Discards services started while opening, so only those from the fling are compared.
		started();
		// A leftward fling on the last section opens the next chapter at its first section.
		fling(last, -250);
		Intent next = shadowOf(last).getNextStartedActivity();
		assertEquals("10012", ((Chapter) next.getSerializableExtra("chapter")).getModuleID());
		assertEquals("100121", ((Section) next.getSerializableExtra("section")).getArticleID());
		assertEquals(Arrays.asList("FileDelete true", "OperateLog 0017 100112",
				"BookData savaReadingTime 100112", "OperateLog 0015 10011"), started());

		// 首页右滑：没有上一章
		BookSectionActivity reader = openReader(0);
		started();
		// A rightward fling on the first section of the first chapter only shows a toast.
		fling(reader, 250);
		assertEquals("已经是第一章了,无法前翻了。", ShadowToast.getTextOfLatestToast());

		((ViewPager) reader.findViewById(R.id.book_section_viewpager)).setCurrentItem(1);
		// The page change is handled on the main looper; leaving 100111 for 100112 updates the
		// learning id and the reading log.
		ShadowLooper.idleMainLooper();
		UserBook ub = new UserBookService(context).queryUserBook(USER, "1001");
		assertEquals("100112", ub.getLearningId());
		assertEquals("1001", new ReadingLogService(context).getUserReadingLog(USER).getBookId());
		assertEquals(Arrays.asList("OperateLog 0017 100111", "BookData savaReadingTime 100111",
				"OperateLog 0016 100112"), started());

		// 音量键不离开阅读
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume keys leave the reader open.
		assertFalse(reader.isFinishing());
		// 返回：删除解密的文件
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		// Taken before started() drains the queue, so the last intent can still be run below.
		List<Intent> all = shadowOf(context).getAllStartedServices();
		assertEquals(Arrays.asList("OperateLog 0017 100112", "BookData savaReadingTime 100112",
				"OperateLog 0015 10011", "FileDelete BOOKS/superbooks"), started());
		// Running the delete service synchronously removes the decrypted directory under
		// BOOK_PATH.
		Robolectric.buildIntentService(FileDeleteService.class, all.get(all.size() - 1)).create().handleIntent();
		assertFalse(new File(PathUtils.BOOK_PATH + "BOOKS/superbooks").exists());
	}

	@Test
	public void pageGetsSavedAnswersBackAndSubmittedTestIsSent() throws Exception {
		BookSectionActivity reader = openReader(0);
		final WebView page = firstPage(reader);
		// The object registered on the page under the name "slh".
		final JavaScriptinterface slh = (JavaScriptinterface) shadowOf(page).getJavascriptInterface("slh");
		// The saved answer is pushed back through initAnswer when the page finishes; its single
		// quote is escaped as \' so the JavaScript string literal stays valid.
		fromPage(() -> slh.saveTestResults("{\"q1\":\"B's\"}"));
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:initAnswer('{\"q1\":\"B\\'s\"}')", shadowOf(page).getLastLoadedUrl());
		// The loading bar hides once the page has finished.
		assertEquals(View.GONE, reader.findViewById(R.id.book_section_loading_progressbar).getVisibility());

		// Discards earlier service starts so the next one is the test upload.
		started();
		// 两行的答案：JSON里的换行转义后仍是换行
		fromPage(() -> slh.submitTestResult("{testID:'t1',questionID:'q1',answer:'C\\nD',isCorrect:'1'}"));
		assertEquals("C\nD", new UserTestService(context).listTestAnswer(USER, "100111").get(0).getAnswer());
		fromPage(() -> slh.onPageLoaded("loadTestAnswer"));
		assertEquals("javascript:initData('{\"rows\":[{\"testID\":\"t1\",\"questionID\":\"q1\",\"answer\":\"C\\\\nD\","
				+ "\"isCorrect\":\"1\"}]}')", shadowOf(page).getLastLoadedUrl());

		// Submitting started BookSectionTestService; running it directly uploads the answer and
		// stores the returned accuracy.
		Intent send = shadowOf(context).getNextStartedService();
		assertEquals(BookSectionTestService.class.getName(), send.getComponent().getClassName());
		Robolectric.buildIntentService(BookSectionTestService.class, send).create().handleIntent();
		waitUntil(() -> !new UserQuestionAccuracyService(context).queryQuestionAccuracy(USER, "100111").isEmpty());
		// Once accuracy exists, loadTestAnswer sends initTestAccuracy with the user and role ids
		// from setUp.
		fromPage(() -> slh.onPageLoaded("loadTestAnswer"));
		assertEquals("javascript:initTestAccuracy('{\"userID\":\"1\",\"roleID\":\"1\",\"rows\":[{\"bookID\":\"1001\","
				+ "\"articleID\":\"100111\",\"questionID\":\"q1\",\"rate\":\"100%\"}]}')",
				shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void pageLinksOpenTheirPagesOrSayTheyFailed() throws Exception {
		final BookSectionActivity reader = openReader(0);
		WebView page = firstPage(reader);
		final JavaScriptinterface slh = (JavaScriptinterface) shadowOf(page).getJavascriptInterface("slh");
		// An empty URL only shows a toast.
		fromPage(() -> slh.openUrl(""));
		assertEquals("资源地址错误~", ShadowToast.getTextOfLatestToast());

		// The test never creates card.html, so the card activity finishes at once with a failure
		// toast.
		final String card = "file://" + Environment.getExternalStorageDirectory() + "/card.html";
		fromPage(() -> slh.openUrl(card));
		Intent open = shadowOf(reader).getNextStartedActivity();
		assertEquals(BookSectionCardActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(BookSectionCardActivity.class, open).setup().get().isFinishing());
		assertEquals("哇偶, 资源加载失败了~", ShadowToast.getTextOfLatestToast());
		// http(s) links open the web activity; image links open the image activity.
		fromPage(() -> slh.openUrl("https://example.org/w.html"));
		assertEquals(BookSectionWebActivity.class.getName(),
				shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		fromPage(() -> slh.openImageUrl("file:///a.png"));
		assertEquals(BookSectionImageActivity.class.getName(),
				shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

		// 题目的图片
		fromPage(() -> slh.selectPictures("{testID:'t1',questionID:'q1'}"));
		// selectPictures starts the upload activity for a result, carrying the question as "item".
		ShadowActivity.IntentForResult pick = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(BookSectionUploadPictureActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals("q1", ((UserTestAnswer) pick.intent.getSerializableExtra("item")).getQuestionID());
		// The returned "json" extra is passed unchanged to the page through loadingImg.
		shadowOf(reader).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("json", "{\"imageUrl\":\"/u/q1.JPEG\"}"));
		assertEquals("javascript:loadingImg('{\"imageUrl\":\"/u/q1.JPEG\"}')",
				shadowOf(page).getLastLoadedUrl());
	}
}
