/*
 * Exercises the book detail page, chapter download, whole-book and chapter purchase, the chapter
 * buy page and the cloud book store under Robolectric, with data from the BackendServer that setUp
 * starts. setUp also remembers the default user and sets VellaZaApplication.isActive before every
 * test. The helpers open screens the way the app does. detail builds the intent a store row sends,
 * and download clicks the header's download button and waits for continue-read. buyPage opens a
 * reader on an undownloaded chapter and follows it to BuyBookActivity. Money is added only through
 * backend.credit, so every order starts with a zero balance.
 */
package com.vellaza.activity.bookdetail;

import static com.vellaza.TestSupport.CHINESE;
import static com.vellaza.TestSupport.MATH;
import static com.vellaza.TestSupport.USER;
import static com.vellaza.TestSupport.failDownloadOffline;
import static com.vellaza.TestSupport.remember;
import static com.vellaza.TestSupport.resetClick;
import static com.vellaza.TestSupport.startBackend;
import static com.vellaza.TestSupport.text;
import static com.vellaza.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.vellaza.R;
import com.vellaza.TestSupport;
import com.vellaza.activity.application.VellaZaApplication;
import com.vellaza.activity.mybook.BookCatalogueActivity;
import com.vellaza.activity.mybook.BuyBookActivity;
import com.vellaza.activity.section.BookSectionActivity;
import com.vellaza.activity.space.cloudstore.CloudBookStoreActivity;
import com.vellaza.activity.space.myprofile.recharge.BookRechargeActivity;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.backend.BackendServer;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.BookStore;
import com.vellaza.db.service.bean.book.Chapter;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.bean.record.BookLearningInfo;
import com.vellaza.db.service.book.BookChapterService;
import com.vellaza.db.service.book.ChapterSectionService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserChapterService;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 书籍详情、下载、购买整书、章节购买页和我的书库，数据来自后台替身
 */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

	/**
	 * The application, used for intents, preferences and the local services.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * A new server for every test. Tests call credit, stop and start on it.
	 */
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		backend = startBackend();
		// 记住的用户（密码存MD5）：第一个请求自动登录
		remember(USER, "e10adc3949ba59abbe56e057f20f883e");
		VellaZaApplication.isActive = true;
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.tearDown(backend);
	}

	/** 点击，越过防连点的时间 */
	private static void click(View view) throws Exception {
		resetClick();
		view.performClick();
	}

	/** 等订单对话框，返回它的界面 */
	private static View orderDialog(Dialog old) throws Exception {
		waitUntil(() -> ShadowDialog.getLatestDialog() != old
				&& ShadowDialog.getLatestDialog().findViewById(R.id.book_recharege) != null);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/**
	 * Waits for the next started intent and removes it, so each call sees a new one.
	 */
	private static Intent started(Activity activity) throws Exception {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** 像书店一样用一行的书打开详情 */
	private ActivityController<BookDetailActivity> detail(String bookId, String name, String subject, String remark) {
		BookStore store = new Gson().fromJson("{\"domainID\":\"" + bookId + "\",\"domainName\":\"" + name
				+ "\",\"subjectName\":\"" + subject + "\",\"remark\":\"" + remark + "\",\"status\":\"0\",\"thumbnail\":\"/files/cover/"
				+ bookId + ".png\"}", BookStore.class);
		return Robolectric.buildActivity(BookDetailActivity.class,
				new Intent(context, BookDetailActivity.class).putExtra("bookdetail", store)).setup();
	}

	/** 等详情页的章节列表 */
	private static ListView chapters(Activity detail) throws Exception {
		// A set adapter means the chapter reply has been handled. Position 0 is the header row
		// with the book's details.
		final ListView list = (ListView) detail.findViewById(R.id.book_detail_book_catalog_listview);
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/** 在详情页下载书的目录，返回列表头 */
	private View download(ListView list) throws Exception {
		// The header is inflated fresh from position 0, and its buttons are what the caller then
		// checks and clicks.
		final View header = list.getAdapter().getView(0, null, list);
		click(header.findViewById(R.id.book_detail_download_local));
		waitUntil(() -> header.findViewById(R.id.book_detail_continue_read).getVisibility() == View.VISIBLE);
		return header;
	}

	/** 等我的书库的列表 */
	private static ListView cloudBooks(Activity cloud) throws Exception {
		// Also asserts exactly one book, which every caller expects.
		final ListView books = (ListView) cloud.findViewById(R.id.my_book_cloud_store_list);
		waitUntil(() -> books.getAdapter() != null);
		assertEquals(1, books.getAdapter().getCount());
		return books;
	}

	@Test
	public void detailShowsTheBookAndItsDownloadContinuesInTheCatalogueAndCloudStore() throws Exception {
		// 李老师在别处读过语文
		remember("13800000002", "c3a5d5e3db1f84500ea96e43e1d80fe1");
		// This second remember replaces the user from setUp, and the chapter record below is
		// looked up under that phone.
		Activity detail = detail("1001", CHINESE, "语文", "免费教材").get();
		ListView list = chapters(detail);
		assertEquals(CHINESE, detail.getTitle().toString());
		View header = list.getAdapter().getView(0, null, list);
		// The header joins subject, price text, remark and added count with spaces. A free book
		// shows the free label and hides the buy button.
		assertEquals("语文 免费 免费教材 0 人添加", text(header, R.id.book_detail_book_publisher) + " "
				+ text(header, R.id.book_detail_book_price) + " " + text(header, R.id.book_detail_book_desc) + " "
				+ text(header, R.id.book_detail_book_addNum));
		assertEquals(View.GONE, header.findViewById(R.id.book_detail_buy_book).getVisibility());
		// The list has the header plus two chapter rows, so position 2 is the second chapter.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("第二单元 古诗", text(list.getAdapter().getView(2, null, list), R.id.book_catalogue_children_name));

		header = download(list);
		assertEquals(View.GONE, header.findViewById(R.id.book_detail_download_local).getVisibility());
		// Chapter ids add a digit to the book id, so 1001's second chapter is 10012 and 1002's
		// chapters are 10021 and 10022. Downloading saved both sections of that chapter.
		assertEquals(2, new ChapterSectionService(context).listBookSection("10012").size());
		// 免费书的章节都已购买，阅读记录交给服务
		assertEquals(1, new UserChapterService(context).queryUserChapter("13800000002", "10012").getBuy());
		Intent data;
		// Started services are taken one by one until the one with handleType updateData appears.
		// If none is queued, getNextStartedService returns null and the loop fails on it.
		do {
			data = shadowOf(context).getNextStartedService();
		} while (!"updateData".equals(data.getStringExtra("handleType")));
		assertEquals(25, ((List<BookLearningInfo>) data.getSerializableExtra("items")).get(0).getReadPer());

		click(header.findViewById(R.id.book_detail_continue_read));
		// No wait is needed, because continue-read starts the catalogue at once with a Book that
		// carries the second account's teacher name.
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(BookCatalogueActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("李老师", ((Book) open.getSerializableExtra("book")).getTeacherName());

		// 添加过的书在我的书库中，已下载的可以学习
		ListView books = cloudBooks(Robolectric.buildActivity(CloudBookStoreActivity.class).setup().get());
		View row = books.getAdapter().getView(0, null, books);
		assertEquals(CHINESE, text(row, R.id.my_book_cloud_store_datarow_book_title));
		assertEquals(View.VISIBLE, row.findViewById(R.id.my_book_cloud_store_datarow_learning).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.my_book_cloud_store_datarow_download).getVisibility());
	}

	@Test
	public void detailBuysTheBookOnlyWithACreditedBalance() throws Exception {
		Activity detail = detail("1002", MATH, "数学", "有理数与整式").get();
		ListView list = chapters(detail);
		View header = list.getAdapter().getView(0, null, list);
		// 折扣价20优先于原价30
		assertEquals("20学币", text(header, R.id.book_detail_book_price));
		header = download(list);
		// Downloading a paid book's catalogue records its chapters as unbought.
		assertEquals(0, new UserChapterService(context).queryUserChapter(USER, "10022").getBuy());

		// 余额为0：只能去充值
		click(header.findViewById(R.id.book_detail_buy_book));
		// The first order dialog has a digits-only goods number, price and balance as floats, and
		// no confirm button while the balance is 0.0.
		View order = orderDialog(null);
		assertTrue(text(order, R.id.book_goods_no).matches("\\d+"));
		assertEquals("20.0 学币 0.0 学币", text(order, R.id.book_goods_price) + " " + text(order, R.id.money_balance));
		assertEquals(View.GONE, order.findViewById(R.id.book_confirm_purchase).getVisibility());
		order.findViewById(R.id.book_recharege).performClick();
		assertEquals(BookRechargeActivity.class.getName(), started(detail).getComponent().getClassName());

		// Crediting exactly 20 matches the discount price, so confirm becomes visible and the
		// balance reads 20.0.
		backend.credit(USER, 20);
		click(header.findViewById(R.id.book_detail_buy_book));
		// The previous order dialog is passed so that the wait skips it.
		order = orderDialog(ShadowDialog.getLatestDialog());
		assertEquals("20.0 学币", text(order, R.id.money_balance));
		// 第二章本机只有别的账号的记录：购买后跳过它
		UserChapterService ucService = new UserChapterService(context);
		ucService.delete(USER, "10022");
		order.findViewById(R.id.book_confirm_purchase).performClick();
		final View buy = header.findViewById(R.id.book_detail_buy_book);
		// The wait ends when the buy button hides, and only then are the local chapter rows
		// checked.
		waitUntil(() -> buy.getVisibility() == View.GONE);
		// The first chapter is marked bought. The second chapter, which has no row for this user,
		// stays absent and is not created.
		assertEquals(1, ucService.queryUserChapter(USER, "10021").getBuy());
		assertNull(ucService.queryUserChapter(USER, "10022"));
	}

	@Test
	public void detailShowsTheFailureViewOnAFailedReplyAndReloads() throws Exception {
		// 登录已过期：后台替身回答未登录
		context.getSharedPreferences("userInfo", 0).edit().putString("LOGIN_MARK", "yes").commit();
		final ActivityController<BookDetailActivity> controller = detail("1001", CHINESE, "语文", "");
		final BookDetailActivity detail = controller.get();
		// The failure view shows while the chapter list is hidden.
		waitUntil(() -> detail.findViewById(R.id.connection_fail).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.book_detail_book_catalog_listview).getVisibility());

		// 重新加载：登录后重建界面
		click(detail.findViewById(R.id.connection_reflash));
		// Reloading recreates the activity, so the controller's get returns a new instance,
		// compared here by identity with the old one.
		waitUntil(() -> controller.get() != detail);
		assertEquals(3, chapters(controller.get()).getAdapter().getCount());
	}

	@Test
	public void cloudStoreReloadsAndDownloadsABookToLearn() throws Exception {
		// 在别的设备上添加的书
		final JSONObject[] added = new JSONObject[1];
		// Adds book 1002 through HttpConnectionUtils, as another device would. The reply goes into
		// a one-element array because the anonymous listener can only write through a final local.
		new HttpConnectionUtils(context, new HttpSucListener<JSONObject>(context) {
			@Override
			public void onResponse(JSONObject response) {
				added[0] = response;
			}
		}, null).post(context.getString(R.string.add_book_api), new JSONObject().put("domainID", "1002"));
		waitUntil(() -> added[0] != null);

		// Stopping the backend before the store opens makes its first load fail.
		backend.stop();
		final ActivityController<CloudBookStoreActivity> controller = Robolectric
				.buildActivity(CloudBookStoreActivity.class).setup();
		final Activity failed = controller.get();
		waitUntil(() -> failed.findViewById(R.id.connection_fail).getVisibility() == View.VISIBLE);
		// The backend is restarted before the reload click so that the recreated page can load.
		backend.start();
		click(failed.findViewById(R.id.connection_reflash));
		waitUntil(() -> controller.get() != failed);

		final ListView books = cloudBooks(controller.get());
		final View row = books.getAdapter().getView(0, null, books);
		// 后台给出下载地址后断网：下载失败，下载按钮还在，可以重试
		click(row.findViewById(R.id.my_book_cloud_store_datarow_download));
		failDownloadOffline();
		// Passing row as convertView rebinds that same row, so its state after the failed download
		// is read.
		assertEquals(View.VISIBLE, books.getAdapter().getView(0, row, books)
				.findViewById(R.id.my_book_cloud_store_datarow_download).getVisibility());
		click(row.findViewById(R.id.my_book_cloud_store_datarow_download));
		// The second attempt succeeds: learning appears, and the user book and both chapters are
		// stored.
		waitUntil(() -> books.getAdapter().getView(0, row, books)
				.findViewById(R.id.my_book_cloud_store_datarow_learning).getVisibility() == View.VISIBLE);
		assertNotNull(new UserBookService(context).queryUserBook(USER, "1002"));
		assertEquals(2, new BookChapterService(context).listBookChapter("1002").size());
		click(row.findViewById(R.id.my_book_cloud_store_datarow_learning));
		Intent open = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(BookCatalogueActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1002", ((Book) open.getSerializableExtra("book")).getDomainID());

		// 下拉刷新后两秒内离开：不再加载
		controller.get().onRefresh();
		controller.pause().stop().destroy();
		// Advancing the main looper clock by 2000 ms runs anything that onRefresh posted with a
		// delay. A hidden latest dialog shows that no load started on the destroyed page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** 像目录一样打开一章的小节：这章没下载，阅读页转到购买页 */
	private BuyBookActivity buyPage(int index) throws Exception {
		if (new BookChapterService(context).listBookChapter("1002").isEmpty()) {
			download(chapters(detail("1002", MATH, "数学", "").get()));
		}
		Book book = new Book();
		book.setDomainID("1002");
		book.setDomainName(MATH);
		Chapter chapter = new BookChapterService(context).listBookChapter("1002").get(index);
		Activity reader = Robolectric.buildActivity(BookSectionActivity.class, new Intent(context, BookSectionActivity.class)
				.putExtra("book", book).putExtra("chapter", chapter).putExtra("userName", USER)).create().get();
		return Robolectric.buildActivity(BuyBookActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
	}

	@Test
	public void buyPageBuysTheChapterOrTheBookThenDownloadsIntoTheReader() throws Exception {
		final BuyBookActivity page = buyPage(0);
		final View prices = page.getWindow().getDecorView();
		// Prices load asynchronously: 10 for the chapter and 20 for the whole book.
		waitUntil(() -> "10 学币 20 学币".equals(text(prices, R.id.book_chapter_buy_chapter) + " "
				+ text(prices, R.id.book_chapter_buy_book)));
		// 余额为0：订单对话框只能去充值
		page.findViewById(R.id.book_chapter_buy_chapter).performClick();
		View order = orderDialog(null);
		assertEquals(View.GONE, order.findViewById(R.id.book_confirm_purchase).getVisibility());
		order.findViewById(R.id.book_recharege).performClick();
		assertEquals(BookRechargeActivity.class.getName(), started(page).getComponent().getClassName());

		// A credit of 30 covers 10 for this chapter plus 20 for the whole book bought on the
		// second page.
		backend.credit(USER, 30);
		page.findViewById(R.id.book_chapter_buy_chapter).performClick();
		order = orderDialog(ShadowDialog.getLatestDialog());
		// The order title is the book name, an em dash and the chapter name.
		assertEquals(MATH + " — 第一章 有理数", text(order, R.id.book_goods_title));
		order.findViewById(R.id.book_confirm_purchase).performClick();
		// Confirming buys and downloads the chapter, then opens the reader at its first section.
		Intent read = started(page);
		assertEquals(BookSectionActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("100211", ((Section) read.getSerializableExtra("section")).getArticleID());
		UserChapterService ucService = new UserChapterService(context);
		assertEquals(1, ucService.queryUserChapter(USER, "10021").getDownload());
		// Only the first chapter is bought. The second one stays unbought until the whole book is
		// bought below.
		assertEquals(0, ucService.queryUserChapter(USER, "10022").getBuy());

		// 第二章的购买页上买整书
		final BuyBookActivity second = buyPage(1);
		waitUntil(() -> "20 学币".equals(text(second.getWindow().getDecorView(), R.id.book_chapter_buy_book)));
		// The whole book costs the remaining 20. The reader then opens at the second chapter's
		// first section.
		second.findViewById(R.id.book_chapter_buy_book).performClick();
		orderDialog(ShadowDialog.getLatestDialog()).findViewById(R.id.book_confirm_purchase).performClick();
		assertEquals("100221", ((Section) started(second).getSerializableExtra("section")).getArticleID());
		assertEquals(1, ucService.queryUserChapter(USER, "10022").getDownload());
	}

	/**
	 * Sends down, move and up events at y 400, starting at x 400 with the move halfway, 10 ms
	 * apart from one downTime. A positive dx goes back to the previous chapter and a negative one
	 * goes on to the next, as the test below shows.
	 */
	private static void swipe(Activity page, float dx) {
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 400, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400 + dx, 400, 0));
	}

	@Test
	public void buyPageSwipesToTheNeighbourChapterWithAMessageAtEitherEnd() throws Exception {
		BuyBookActivity first = buyPage(0);
		// A swipe back on the first chapter only toasts and starts nothing.
		swipe(first, 300);
		assertEquals("已经是第一章了,无法前翻了。", ShadowToast.getTextOfLatestToast());
		swipe(first, -300);
		// A swipe forward opens the next chapter at its first section.
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals("10022", ((Chapter) next.getSerializableExtra("chapter")).getModuleID());
		assertEquals("100221", ((Section) next.getSerializableExtra("section")).getArticleID());

		BuyBookActivity last = buyPage(1);
		swipe(last, -300);
		assertEquals("已经是最后一章了,无法后翻了。", ShadowToast.getTextOfLatestToast());
		// A swipe back from the second chapter arrives at section 100212 of the first chapter, not
		// at 100211.
		swipe(last, 300);
		assertEquals("100212", ((Section) shadowOf(last).getNextStartedActivity().getSerializableExtra("section"))
				.getArticleID());

		// 相邻的章在本机没有小节：翻过去不带小节
		ChapterSectionService sections = new ChapterSectionService(context);
		// With both chapters' sections removed, each page swipes toward the other chapter and the
		// intent carries no section extra.
		sections.delete(sections.listBookSectionItem("10021"));
		sections.delete(sections.listBookSectionItem("10022"));
		for (int index = 0; index < 2; index++) {
			BuyBookActivity page = buyPage(index);
			swipe(page, index == 0 ? -300 : 300);
			assertNull(shadowOf(page).getNextStartedActivity().getSerializableExtra("section"));
		}
	}
}
