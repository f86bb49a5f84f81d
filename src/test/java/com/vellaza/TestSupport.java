/*
 * Shared fixtures for the Robolectric tests. A test starts the backend, then signs in like the
 * launch screen so the session cookie exists. It may then place books on the shelf by downloading
 * and parsing catalogue zips, and it finally calls tearDown. Static fields that outlive a test in
 * the same JVM are reset through reflection, and the wait helpers drive the main looper while
 * polling a condition.
 */
package com.vellaza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.vellaza.activity.application.VellaZaApplication;
import com.vellaza.activity.util.CookieUtils;
import com.vellaza.activity.util.MD5Util;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.backend.BackendServer;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.UserChapter;
import com.vellaza.db.service.ParseTocService;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.user.UserChapterService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * 测试共用的准备：后台替身、像启动页一样登录、跨用例保留的静态量、等待，以及从后台替身把书装上书架
 */
public final class TestSupport {

	/** 后台替身里的用户张小明，密码123456 */
	public static final String USER = "13800000001";
	public static final String CHINESE = "语文（七年级上册）";
	public static final String MATH = "数学（七年级上册）";

	private TestSupport() {
	}

	/** 启动后台替身 */
	public static BackendServer startBackend() throws Exception {
		// The backend is rooted at the working directory, which is the project root when Maven
		// runs the tests.
		BackendServer backend = new BackendServer(new File(System.getProperty("user.dir")));
		backend.start();
		return backend;
	}

	/** 用例后：停下后台替身（若有），关闭并清空数据库单例 */
	public static void tearDown(BackendServer backend) throws Exception {
		if (backend != null) {
			backend.stop();
		}
		// Clearing the singleton field before closing keeps the closed helper out of it for later
		// tests; the old value is null when the test never opened the database.
		DatabaseHelper helper = (DatabaseHelper) setStatic(DatabaseHelper.class, "instance", null);
		if (helper != null) {
			helper.close();
		}
	}

	/** 记住的用户：密码存MD5 */
	public static void remember(String phone, String md5) {
		// commit writes synchronously, so the values are in place before autoLogin reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("USER_NAME", phone)
				.putString("PASSWORD", md5).commit();
	}

	/**
	 * 像启动页一样：记住的用户自动登录，等到accepted认可回答；
	 * 然后越过防连点的时间（它跨用例保留），应用已在前台，界面不再发回到前台的广播
	 */
	public static void signIn(Predicate<JSONObject> accepted) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		remember(USER, new MD5Util().GetMD5Code("123456"));
		// A one-element array lets the callback set a flag that the lambda passed to waitUntil
		// reads.
		final boolean[] in = { false };
		TouchActivityManagerUtil.autoLogin(context, new HttpSucListener<JSONObject>(context) {
			@Override
			public void onResponse(JSONObject response) {
				// Only a response the predicate accepts sets the flag; otherwise waitUntil fails
				// after 15 seconds.
				in[0] = accepted.test(response);
			}
		}, null);
		waitUntil(() -> in[0]);
		resetClick();
		VellaZaApplication.isActive = true;
	}

	/** 防连点的时间清零 */
	public static void resetClick() throws Exception {
		setStatic(TouchActivityManagerUtil.class, "lastClickTime", 0L);
	}

	/** 改一个私有静态量，返回原值 */
	private static Object setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	/** 等done成立（最多15秒），期间处理主线程的消息；最后再问一次done并断言 */
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// idleMainLooper runs tasks that are already due, and the sleep gives background threads
		// time to deliver their results.
		while (!done.call() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// done is asked once more after the deadline, so a condition that becomes true on the last
		// round still passes.
		assertTrue(done.call());
	}

	/** 等done成立，超过millis毫秒即失败；每轮处理主线程的消息，step不为null时主线程时钟先走step */
	public static void waitFor(long millis, Duration step, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.call()) {
			// Unlike waitUntil, a timeout fails here, inside the loop, with the message timed out.
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (step == null) {
				ShadowLooper.idleMainLooper();
			} else {
				// Moving the clock by step lets delayed posts fire; with a 1 s step and a 20 ms
				// sleep, app time runs about fifty times faster than the wall clock.
				shadowOf(Looper.getMainLooper()).idleFor(step);
			}
			Thread.sleep(20);
		}
	}

	/** 后台接受了下载请求、主线程还没处理回答时断网：等下载失败的提示，再连上网 */
	public static void failDownloadOffline() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		waitUntil(() -> context.getString(R.string.connection_close).equals(ShadowToast.getTextOfLatestToast()));
		ShadowLooper.idleMainLooper();
		shadowOf(cm).setActiveNetworkInfo(network);
	}

	/** 像waitFor一样等界面打开下一个界面（取出它），返回它的类名 */
	public static String next(Activity activity, long millis, Duration step) throws Exception {
		// Peek does not consume the intent, so the wait leaves it for the get below. The get
		// removes it, so the next call sees the following screen.
		waitFor(millis, step, () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** 像下载目录后一样：解压后台替身的目录zip，按version存入数据库 */
	public static void shelve(String bookId, String name, String version) throws Exception {
		// For shelve("1002", MATH, "2"), this fetches /files/toc/1002.zip into MATH + "/tocs/"
		// under the encrypted book path and parses 1002.xml as version 2.
		unzip("/files/toc/" + bookId + ".zip", name + "/tocs/");
		new ParseTocService(RuntimeEnvironment.getApplication(), USER, new Book()).parseToc(name, bookId + ".xml",
				version, false);
	}

	/** 用登录的会话把后台替身上的zip解压到加密书目录下的dir */
	public static void unzip(String url, String dir) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		URLConnection connection = new URL(context.getString(R.string.server_id) + url).openConnection();
		// This must run after signIn, since the download uses its session cookie.
		connection.setRequestProperty("Cookie", CookieUtils.getInstance(context).getCookies());
		ZipInputStream zip = new ZipInputStream(connection.getInputStream());
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			File file = new File(PathUtils.BOOK_PATH_ENCRYPT + dir + e.getName());
			file.getParentFile().mkdirs();
			// Files.copy reads only up to the end of the current entry, and REPLACE_EXISTING lets
			// a rerun overwrite earlier files.
			Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		zip.close();
	}

	/** 改用户一章的购买和下载状态 */
	public static void chapterState(String chapterId, int buy, int download) {
		UserChapterService ucService = new UserChapterService(RuntimeEnvironment.getApplication());
		// The chapter row must already exist, so the book has to be shelved first.
		UserChapter uc = ucService.queryUserChapter(USER, chapterId);
		uc.setBuy(buy);
		uc.setDownload(download);
		ucService.update(uc);
	}
}
