/*
 * Exercises the book screens under Robolectric, with data from the test backend and the local
 * database. Each test starts the backend, signs in, and then builds the screen with the extras its
 * caller would pass. When a screen needs catalogues or chapter files, shelve and unzip put them in
 * place first. The last test checks the pager adapter on its own and uses neither.
 */
package com.vellaza.activity;

import static com.vellaza.TestSupport.CHINESE;
import static com.vellaza.TestSupport.MATH;
import static com.vellaza.TestSupport.USER;
import static com.vellaza.TestSupport.chapterState;
import static com.vellaza.TestSupport.resetClick;
import static com.vellaza.TestSupport.shelve;
import static com.vellaza.TestSupport.signIn;
import static com.vellaza.TestSupport.startBackend;
import static com.vellaza.TestSupport.text;
import static com.vellaza.TestSupport.unzip;
import static com.vellaza.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellaza.R;
import com.vellaza.TestSupport;
import com.vellaza.activity.mybook.BookCatalogueActivity;
import com.vellaza.activity.section.BookSectionActivity;
import com.vellaza.activity.section.adapter.ViewPagerAdapter;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.backend.BackendServer;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.Chapter;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.bean.update.UpdateItems;
import com.vellaza.db.service.book.BookChapterService;
import com.vellaza.db.service.book.ChapterSectionService;
import com.vellaza.db.service.user.UserBookService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * 书籍一侧的界面：按调用方给的extras在Robolectric中打开，数据来自后台替身和本地数据库
 */
@RunWith(RobolectricTestRunner.class)
public class BookScreensTest {

	private final Application context = RuntimeEnvironment.getApplication();

	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		backend = startBackend();
		// 记住的用户，像启动页一样先自动登录
		signIn(response -> "200".equals(response.optString("code")));
	}

	@After
	public void tearDown() throws Exception {
		// Stops the backend and clears the database singleton, so the next test does not reuse
		// this helper.
		TestSupport.tearDown(backend);
	}

	/**
	 * A Book with only its id and name set, passed as the screens' book extra.
	 */
	private static Book book(String bookId, String name) {
		Book book = new Book();
		book.setDomainID(bookId);
		book.setDomainName(name);
		return book;
	}

	@Test
	public void mainShowsItsFourTabsWithStoreAndUpdateData() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentManager fm = main.getSupportFragmentManager();
		// The my-book tab starts shown and the store starts hidden; my_book_empty is visible
		// because nothing is shelved yet.
		assertFalse(fm.findFragmentById(R.id.fragement_mybook).isHidden());
		assertTrue(fm.findFragmentById(R.id.fragement_bookshop).isHidden());
		assertEquals(View.VISIBLE, main.findViewById(R.id.my_book_empty).getVisibility());

		main.findViewById(R.id.rbTwo).performClick();
		// Lets the queued work of the tab switch run before the visibility checks.
		ShadowLooper.idleMainLooper();
		assertFalse(fm.findFragmentById(R.id.fragement_bookshop).isHidden());
		assertTrue(fm.findFragmentById(R.id.fragement_mybook).isHidden());
		// 书店列出后台替身的书
		final ListView store = (ListView) main.findViewById(R.id.my_book_store_list);
		// The store fills from the backend after setup returns, so the adapter is awaited before
		// its two books are counted.
		waitUntil(() -> store.getAdapter() != null);
		assertEquals(2, store.getAdapter().getCount());
		assertEquals(MATH, text(store.getAdapter().getView(1, null, store), R.id.my_book_title));

		// 书架上没有书：更新页提示都是最新版本
		final View updateEmpty = main.findViewById(R.id.my_book_update_empty);
		// With no shelved book, the update check finds nothing and the update tab's empty view
		// appears.
		waitUntil(() -> updateEmpty.getVisibility() == View.VISIBLE);
		// Clicking the third tab and then the fourth must leave the personal-space fragment shown
		// and the update fragment hidden.
		main.findViewById(R.id.rbThree).performClick();
		main.findViewById(R.id.rbFour).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(fm.findFragmentById(R.id.fragement_person_space).isHidden());
		assertTrue(fm.findFragmentById(R.id.fragement_bookupdate).isHidden());
	}

	@Test
	public void updateTabListsOlderBookAndUpdatesIt() throws Exception {
		// Shelving both books at version 1 means only a book whose backend version is newer
		// appears in the update list.
		shelve("1001", CHINESE, "1");
		shelve("1002", MATH, "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.my_book_update_list);
		waitUntil(() -> list.getAdapter() != null);
		// 语文与后台同为版本1，数学后台为版本2
		final ListAdapter adapter = list.getAdapter();
		assertEquals(1, adapter.getCount());
		UpdateItems item = (UpdateItems) adapter.getItem(0);
		assertEquals("1002", item.getId());
		assertEquals("2", item.getNewVersion());
		TextView tab = (TextView) main.findViewById(R.id.rbThree);
		// getCompoundDrawables returns left, top, right and bottom in that order, so index 1 is
		// the tab's top icon, here the one with the update tip.
		assertEquals(R.drawable.bg_checkbox_bookupdate_tip,
				shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());

		// 断网时更新失败：更新按钮还在，可以重试
		ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Clearing the active network makes the app see no connection when the update is clicked.
		shadowOf(cm).setActiveNetworkInfo(null);
		View row = adapter.getView(0, null, list);
		row.findViewById(R.id.my_book_update_datarow_update).performClick();
		ShadowLooper.idleMainLooper();
		// Passing the old row as convertView rebinds it, so the check sees the adapter's current
		// state for row 0.
		assertEquals(View.VISIBLE, adapter.getView(0, row, list).findViewById(R.id.my_book_update_datarow_update).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Without this, the second click could be dropped as coming too soon after the first.
		resetClick();

		adapter.getView(0, null, list).findViewById(R.id.my_book_update_datarow_update).performClick();
		// The row leaves the list once the update finishes; after that, the stored version, the
		// empty view and the plain tab icon are checked.
		waitUntil(() -> adapter.getCount() == 0);
		assertEquals("2", new UserBookService(context).queryUserBook(USER, "1002").getVersion());
		assertEquals(View.VISIBLE, main.findViewById(R.id.my_book_update_empty).getVisibility());
		assertEquals(R.drawable.bg_checkbox_bookupdate,
				shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());
	}

	@Test
	public void catalogueShowsChapterStatesAndOpensSection() throws Exception {
		shelve("1002", MATH, "2");
		// Chapter 10021 becomes bought and downloaded, while 10022 keeps the state that shelve
		// left, shown below as not bought.
		chapterState("10021", 1, 1);
		BookCatalogueActivity catalogue = Robolectric.buildActivity(BookCatalogueActivity.class,
				new Intent(context, BookCatalogueActivity.class).putExtra("book", book("1002", MATH))).setup().get();
		ExpandableListView list = (ExpandableListView) catalogue.findViewById(R.id.book_catalogue_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Book 1002 has two chapters, and the second one has two sections.
		assertEquals(2, adapter.getGroupCount());
		assertEquals(2, adapter.getChildrenCount(1));
		// 已下载的章节没有图标，未购买的显示购买
		View read = adapter.getGroupView(0, false, null, list);
		assertEquals(View.GONE, read.findViewById(R.id.book_catalogue_group_buy_img).getVisibility());
		assertEquals(View.GONE, read.findViewById(R.id.book_catalogue_group_download_img).getVisibility());
		assertEquals(View.VISIBLE, adapter.getGroupView(1, false, null, list)
				.findViewById(R.id.book_catalogue_group_buy_img).getVisibility());

		// 购买页买下章节后：可下载
		context.sendBroadcast(new Intent("reflesh.catelogue.broadcast.action").putExtra("chapterID", "10022")
				.putExtra("isDownloadView", true));
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// row is rebuilt.
		ShadowLooper.idleMainLooper();
		View bought = adapter.getGroupView(1, false, null, list);
		assertEquals(View.GONE, bought.findViewById(R.id.book_catalogue_group_buy_img).getVisibility());
		assertEquals(View.VISIBLE, bought.findViewById(R.id.book_catalogue_group_download_img).getVisibility());

		list.expandGroup(0);
		// With group 0 expanded, flat position 0 is its header and positions 1 and 2 are its
		// sections, so position 2 opens the second section, 100212.
		list.performItemClick(null, 2, 0);
		Intent open = shadowOf(catalogue).getNextStartedActivity();
		assertEquals(BookSectionActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("10021", ((Chapter) open.getSerializableExtra("chapter")).getModuleID());
		assertEquals("100212", ((Section) open.getSerializableExtra("section")).getArticleID());
		assertEquals(USER, open.getStringExtra("userName"));
	}

	@Test
	public void readerDecryptsDownloadedChapterIntoPages() throws Exception {
		shelve("1001", CHINESE, "1");
		// The chapter zip goes under the book's encrypted folder, where a finished download would
		// leave it, and the chapter is then marked bought and downloaded.
		unzip("/files/chapter/1001/c10011.zip", CHINESE + "/c10011/");
		chapterState("10011", 1, 1);
		Chapter chapter = new BookChapterService(context).listBookChapter("1001").get(0);
		// Index 1 picks the chapter's second section, which the pager must show as its current
		// page.
		Section section = new ChapterSectionService(context).listBookSection("10011").get(1);
		Intent intent = new Intent(context, BookSectionActivity.class).putExtra("book", book("1001", CHINESE))
				.putExtra("chapter", chapter).putExtra("section", section).putExtra("userName", USER);
		BookSectionActivity reader = Robolectric.buildActivity(BookSectionActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) reader.findViewById(R.id.book_section_viewpager);
		// The adapter is awaited because the pages are built after setup returns.
		waitUntil(() -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// The section file is read from the plain book path, not the encrypted one, so this checks
		// that the reader wrote readable HTML there.
		String html = new String(Files.readAllBytes(new File(PathUtils.BOOK_PATH + section.getUrl()).toPath()),
				StandardCharsets.UTF_8);
		assertTrue(html.contains("<h1>济南的冬天</h1>"));
	}

	@Test
	public void pagerKeepsUnbuiltSectionOutUntilItIsBuilt() {
		WebView page = new WebView(context);
		// The null second entry is a section page that is not built yet.
		ViewPagerAdapter adapter = new ViewPagerAdapter(Arrays.asList(page, (WebView) null));
		FrameLayout container = new FrameLayout(context);
		// Instantiating the null slot adds no child. POSITION_NONE for the returned object tells
		// the pager to instantiate that slot again on the next data change.
		Object unbuilt = adapter.instantiateItem(container, 1);
		assertEquals(0, container.getChildCount());
		assertEquals(ViewPagerAdapter.POSITION_NONE, adapter.getItemPosition(unbuilt));
		// A built slot is added as a child and reports its own index as its position.
		assertEquals(page, adapter.instantiateItem(container, 0));
		assertEquals(page, container.getChildAt(0));
		assertEquals(0, adapter.getItemPosition(page));
	}
}
