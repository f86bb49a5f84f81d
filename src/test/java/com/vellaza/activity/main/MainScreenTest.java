/*
 * Robolectric tests that build MainActivity against a backend started and signed in before each
 * test, then check the shelf, store, update list and personal space. Each test first seeds the
 * local database through the same service classes the app uses, then builds the activity and
 * asserts on views, toasts, dialogs and the intents it starts. Robolectric only records started
 * services, so tests that depend on background sync or deletion poll with waitUntil and drain
 * those services through runStartedServices on each pass. The backend is shut down in tearDown, so
 * a test that stops it must start it again before it finishes.
 */
package com.vellaza.activity.main;

import static com.vellaza.TestSupport.CHINESE;
import static com.vellaza.TestSupport.MATH;
import static com.vellaza.TestSupport.USER;
import static com.vellaza.TestSupport.shelve;
import static com.vellaza.TestSupport.startBackend;
import static com.vellaza.TestSupport.text;
import static com.vellaza.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.vellaza.R;
import com.vellaza.TestSupport;
import com.vellaza.activity.MainActivity;
import com.vellaza.activity.bookdetail.BookDetailActivity;
import com.vellaza.activity.section.BookSectionActivity;
import com.vellaza.activity.space.cloudstore.CloudBookStoreActivity;
import com.vellaza.activity.space.myprofile.MyProfile;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.backend.BackendServer;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.service.bean.book.BookStore;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.bean.log.ReadingLog;
import com.vellaza.db.service.bean.user.User;
import com.vellaza.db.service.bean.user.UserTestAnswer;
import com.vellaza.db.service.book.BookCardAvgTimeService;
import com.vellaza.db.service.user.ReadingLogService;
import com.vellaza.db.service.user.SyncUserTestService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserService;
import com.vellaza.db.service.user.UserTestService;
import com.vellaza.service.BookDataService;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * 主页：启动时的工作、两次返回退出、书架、书店、图书更新、个人空间
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * One application context for the activities, services and the "userInfo" preferences the
	 * tests read and write.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Set in signIn and stopped in tearDown; the store test stops and restarts it mid-way.
	 */
	private BackendServer backend;

	/**
	 * The backend must be running before signing in, so it is started first; sign-in counts as
	 * successful only when the response's "code" field is "200".
	 */
	@Before
	public void signIn() throws Exception {
		backend = startBackend();
		TestSupport.signIn(response -> "200".equals(response.optString("code")));
	}

	@After
	public void tearDown() throws Exception {
		// TestSupport receives the backend so it can stop it and clean up after the test.
		TestSupport.tearDown(backend);
	}

	/** 像系统一样运行应用启动的服务 */
	private void runStartedServices() throws Exception {
		// Each pass pops one recorded intent, builds the service class named by its component and
		// runs onCreate then onStartCommand with flags 0 and startId 1. Services started by those
		// services join the same queue, so the loop also runs them and ends only when the queue is
		// empty.
		for (Intent it; (it = shadowOf(context).getNextStartedService()) != null;) {
			Robolectric.buildService(Class.forName(it.getComponent().getClassName()).asSubclass(Service.class), it)
					.create().startCommand(0, 1);
		}
	}

	/**
	 * The store fragment doubles as the refresh listener, so calling onRefresh acts like a
	 * pull-down; idling the main looper 2000 ms runs the reload the refresh posts with a delay.
	 */
	private static void refresh(MainActivity main) {
		((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager()
				.findFragmentById(R.id.fragement_bookshop)).onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	@Test
	public void startUpUpdatesTheAppAndSyncsLearningData() throws Exception {
		// The third argument is the shelved version, which the update test later reads back as
		// "1".
		shelve("1001", CHINESE, "1");
		// 阅读页记下的一节（有效时间30秒）和一道题的答案，都还没上传
		Intent read = new Intent(context, BookDataService.class).putExtra("handleType", "savaReadingTime")
				.putExtra("userName", USER).putExtra("cardID", "100121").putExtra("time", 40000L);
		// The service is created and started synchronously, so the reading record exists before
		// MainActivity starts and its startup sync can upload it.
		Robolectric.buildService(BookDataService.class, read).create().startCommand(0, 1);
		// Gson reads unquoted keys and single-quoted values leniently, so this compact literal
		// parses.
		UserTestAnswer answer = new Gson().fromJson("{articleID:'100121',testID:'t1',questionID:'q1',isCorrect:'1'}",
				UserTestAnswer.class);
		// A pending answer that startup sync must upload; the poll below waits until none remain
		// listed for USER.
		new UserTestService(context).saveTest(USER, answer);
		// FileProvider按外部存储找目录：与PathUtils一致
		ShadowEnvironment.setExternalStorageDirectory(
				Paths.get(PathUtils.BASE_PATH.replace("/Android/data/" + context.getPackageName(), "")));

		// setup runs create, start and resume, so the startup update check begins here.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The update prompt appears asynchronously; its positive button accepts the update.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		// An intent typed as an APK shows the downloaded update was handed on for installation.
		assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());

		// Runs newly started services on every pass, then checks three results of startup sync: no
		// unsent answers, at least two average-time rows for book 1001, and the shelf tile's
		// progress text.
		waitUntil(() -> {
			runStartedServices();
			// 另一位用户读过的两节的平均时长；4节读完1节，书架收到广播后重新加载
			return new SyncUserTestService(context).listTestAnswer(USER).isEmpty()
					&& new BookCardAvgTimeService(context).queryBookCardAvgTime("1001").size() >= 2
					&& "已读: 25%".equals(text(main.findViewById(R.id.my_book_gridview), R.id.my_book_schedule));
		});
	}

	@Test
	public void twoBacksLeaveTheAppAndClearTheLoginMark() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 启动页已让统计组件开始记录
		MobclickAgent.onResume(main);
		// 音量等其他按键照常处理
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The same event is dispatched twice; only the first press shows the confirmation toast.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// 第二次结束进程：拦下System.exit
		System.setSecurityManager(new SecurityManager() {
			// Left empty so that, with this manager installed, every other permission check still
			// passes and the test runner keeps working.
			@Override
			public void checkPermission(Permission perm) {
			}

			// Turns System.exit into an exception carrying the status code, so the test thread
			// survives and can assert on it.
			@Override
			public void checkExit(int code) {
				// The message carries the exit status, which the test below asserts is 0.
				throw new SecurityException("exit " + code);
			}
		});
		// fail() is reached only if the second back press returns without calling System.exit.
		try {
			main.dispatchKeyEvent(back);
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Cleared in finally so the manager never outlives this test, whatever the outcome.
			System.setSecurityManager(null);
		}
		// The activity is already finishing and LOGIN_MARK in "userInfo" is "no" by the time exit
		// is called.
		assertTrue(main.isFinishing());
		assertEquals("no", context.getSharedPreferences("userInfo", 0).getString("LOGIN_MARK", null));
	}

	@Test
	public void shelfKeepsItsStyleContinuesAndRemovesABook() throws Exception {
		// Two books: 1001 gets a learning position and a reading log below, 1002 is never read.
		shelve("1001", CHINESE, "1");
		shelve("1002", MATH, "2");
		// 阅读页记下的在学位置
		UserBookService books = new UserBookService(context);
		// The row created by shelve; setting learning id and path is what the reading card and
		// "continue" read.
		UserBook ub = books.queryUserBook(USER, "1001");
		ub.setLearningId("100112");
		ub.setLearningPath("济南的冬天");
		books.update(ub);
		// A log holding only user and book id makes 1001 the last-read book shown on the reading
		// card.
		ReadingLog log = new ReadingLog();
		log.setUserName(USER);
		log.setBookId("1001");
		new ReadingLogService(context).saveUserReadingLog(log);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 添加书的格复用给书时显示学习进度
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.my_book_gridview);
		// The last position is the add-book tile; passing it as convertView for position 0 checks
		// that the adapter makes the progress view visible again when it reuses that tile.
		View tile = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, tile, grid).findViewById(R.id.my_book_schedule).getVisibility());
		View card = main.findViewById(R.id.my_book_reading_book_view);
		assertEquals(CHINESE, text(card, R.id.my_book_reading_book_title));
		assertEquals("在学: 济南的冬天", text(card, R.id.my_book_reading_book_schedule));
		// Continue opens BookSectionActivity at the saved article id, not at the start of the
		// book.
		main.findViewById(R.id.my_book_reading_book_continue_reading).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(BookSectionActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("100112", ((Section) open.getSerializableExtra("section")).getArticleID());
		// Switches the shelf to list style; a fresh activity must come up in that style.
		main.findViewById(R.id.my_book_shelf_listview).performClick();

		// 下次启动仍是列表
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the list style remembered, the grid is hidden.
		ListView list = (ListView) again.findViewById(R.id.my_book_listview);
		assertEquals(View.GONE, again.findViewById(R.id.my_book_gridview).getVisibility());
		// 长按菜单：继续学习、移除书籍
		list.getChildAt(0).performLongClick();
		// Menu item 0 is "continue learning", which opens the saved section.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		assertEquals("100112", ((Section) shadowOf(again).getNextStartedActivity().getSerializableExtra("section"))
				.getArticleID());
		// 从没读过的书：没有在学的卡，什么也不打开
		list.getChildAt(1).performLongClick();
		// For the unread book, item 0 shows a toast and starts nothing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		assertEquals("未下载本书任何章节,请下载后学习.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(again).getNextStartedActivity());
		list.getChildAt(1).performLongClick();
		// Item 1 removes the book.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
		// Removal finishes in started services, so each poll runs them until the list shrinks to
		// one row.
		waitUntil(() -> {
			runStartedServices();
			return list.getAdapter().getCount() == 1;
		});
		// Both the database row and the book's encrypted directory are gone.
		assertNull(books.queryUserBook(USER, "1002"));
		assertFalse(new File(PathUtils.BOOK_PATH_ENCRYPT + MATH).exists());
	}

	@Test
	public void emptyShelfLeadsToTheStoreWhichReloadsAfterAFailure() throws Exception {
		// Kept so the real network info can be restored after simulating offline.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes setup show the connection-failure view instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.connection_fail).getVisibility());
		// 连上网后重新加载：自动登录后重建主页
		shadowOf(cm).setActiveNetworkInfo(network);
		// Reload logs in again and recreates the activity; controller.get() then returns a new
		// instance, so the test polls for that change.
		controller.get().findViewById(R.id.connection_reflash).performClick();
		final MainActivity first = controller.get();
		waitUntil(() -> controller.get() != first);
		MainActivity main = controller.get();
		final ListView store = (ListView) main.findViewById(R.id.my_book_store_list);
		// The store list gets its adapter only when store data arrive.
		waitUntil(() -> store.getAdapter() != null);

		main.findViewById(R.id.my_book_empty_add_cloud_button).performClick();
		assertEquals(CloudBookStoreActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.my_book_empty_add_shop_button).performClick();
		// Showing the store fragment is a transaction run on the main looper, so it is idled
		// before checking visibility.
		ShadowLooper.idleMainLooper();
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragement_bookshop).isHidden());
		// Position 1 is the math book, which the detail intent must carry under "bookdetail".
		store.performItemClick(null, 1, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(MATH, ((BookStore) detail.getSerializableExtra("bookdetail")).getDomainName());

		// 下拉刷新：两秒后重新请求；先前加载到空列表时显示的无书画面随之隐藏
		final Object before = store.getAdapter();
		// Forced visible so the test can check that a successful refresh hides it.
		main.findViewById(R.id.my_book_shop_empty).setVisibility(View.VISIBLE);
		refresh(main);
		waitUntil(() -> store.getAdapter() != before);
		// The backend answers with two books.
		assertEquals(2, store.getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.my_book_shop_empty).getVisibility());
		// 请求失败
		backend.stop();
		refresh(main);
		waitUntil(() -> main.findViewById(R.id.connection_fail).getVisibility() == View.VISIBLE);

		// 离开主页时还没执行的下拉刷新和还没回来的重新登录：不再碰已离开的界面
		backend.start();
		((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager()
				.findFragmentById(R.id.fragement_bookshop)).onRefresh();
		// Baseline count, so the poll below waits for the login answer triggered by this click.
		final int logins = logins();
		main.findViewById(R.id.connection_reflash).performClick();
		// Destroying the activity before the delayed refresh runs and before the login answer
		// arrives; the test passes only if neither touches the destroyed views.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitUntil(() -> logins() > logins);
	}

	/** 收到的登录回答（含用户名）的个数 */
	private static int logins() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpSucListener")) {
			count += item.msg.contains("张小明") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void bookUpdatesWaitForANewerBasePlayer() throws Exception {
		// 本机解压的是旧的基础播放器
		context.getSharedPreferences("userInfo", 0).edit().putString("PLAYER_VERSION", "player_0.9").commit();
		shelve("1002", MATH, "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.my_book_update_list);
		waitUntil(() -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.my_book_update_datarow_update).performClick();
		assertEquals("请您先更新基础数据.", ShadowToast.getTextOfLatestToast());
		// The book version stays "1": the update was not applied.
		assertEquals("1", new UserBookService(context).queryUserBook(USER, "1002").getVersion());
	}

	@Test
	public void personSpaceShowsTheUserOnTheWeekdaysBackground() throws Exception {
		// imageUrl is relative to the server address from R.string.server_id.
		User user = new Gson().fromJson("{phone:'" + USER + "',userID:'1',userName:'张小明',mood:'好好学习',"
				+ "imageUrl:'/files/head/1.png'}", User.class);
		new UserService(context).saveUser(user);
		// 已下载到本机的头像
		new File(PathUtils.HEAD_PATH).mkdirs();
		// Downloads the head image into HEAD_PATH as USER + ".JPEG", where the personal space
		// loads it from.
		Files.copy(new URL(context.getString(R.string.server_id) + user.getImageUrl()).openStream(),
				Paths.get(PathUtils.HEAD_PATH + USER + ".JPEG"), StandardCopyOption.REPLACE_EXISTING);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View space = main.findViewById(R.id.person_space_bg);
		assertEquals("张小明", text(space, R.id.person_space_user_displayname));
		assertEquals("好好学习", text(space, R.id.person_space_user_mood));
		assertNotNull(((ImageView) space.findViewById(R.id.person_space_head_sculpture)).getDrawable());
		// DAY_OF_WEEK runs 1 (Sunday) to 7, selecting drawable ps_bg_1 to ps_bg_7.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Decoded as RGB_565 so pixel values match the background bitmap; only the top-left pixel
		// is compared.
		BitmapFactory.Options rgb565 = new BitmapFactory.Options();
		rgb565.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap weekday = BitmapFactory.decodeResource(context.getResources(),
				context.getResources().getIdentifier("ps_bg_" + day, "drawable", context.getPackageName()), rgb565);
		assertEquals(weekday.getPixel(0, 0), ((BitmapDrawable) space.getBackground()).getBitmap().getPixel(0, 0));

		main.findViewById(R.id.person_space_profile_row).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals("张小明", ((User) profile.getSerializableExtra("user")).getUserName());
		// 打开的资料页：ActionBar显示返回图标，点它关闭
		MyProfile opened = Robolectric.buildActivity(MyProfile.class, profile).setup().get();
		// Masks the display options so only the show-home flag is compared.
		assertEquals(ActionBar.DISPLAY_SHOW_HOME, opened.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME);
		// Clicking android.R.id.home finishes the profile page.
		shadowOf(opened).clickMenuItem(android.R.id.home);
		assertTrue(opened.isFinishing());
	}
}
