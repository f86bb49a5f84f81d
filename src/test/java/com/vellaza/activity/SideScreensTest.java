/*
 * Opens the guide, profile, setup, update and image screens under Robolectric with the extras a
 * caller would pass, and checks what each one shows, stores or starts. No backend runs here. The
 * update test serves its package from its own JDK HttpServer. After each test, closeDatabase
 * passes null to TestSupport.tearDown. The static waitFor and text helpers are package-visible and
 * are also used by SideScreensBackendTest.
 */
package com.vellaza.activity;

import static com.vellaza.TestSupport.USER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.vellaza.R;
import com.vellaza.TestSupport;
import com.vellaza.activity.guide.GuideActivity;
import com.vellaza.activity.login.UnLoginActivity;
import com.vellaza.activity.section.BookSectionImageActivity;
import com.vellaza.activity.space.myprofile.MyProfile;
import com.vellaza.activity.space.setup.Setup;
import com.vellaza.activity.space.setup.update.UpdateManager;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.service.bean.AppInfo;
import com.vellaza.db.service.bean.user.User;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 引导页、我的资料、设置、应用更新和看图页：按调用方给的extras打开
 */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {

	private final Application context = RuntimeEnvironment.getApplication();

	@After
	public void closeDatabase() throws Exception {
		// The argument is null because this class starts no backend.
		TestSupport.tearDown(null);
	}

	/** 等done，最多10秒 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		TestSupport.waitFor(10000, null, done);
	}

	/**
	 * The view is cast to TextView, so id must name a TextView or a subclass such as EditText. The
	 * current text is returned as a String.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void guideRecordsTheFirstStartAndOpensUnLogin() {
		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		guide.findViewById(R.id.guide_start).performClick();
		// isFirstIn is read with a default of true, so false proves that the click wrote it.
		assertFalse(context.getSharedPreferences("first_pref", 0).getBoolean("isFirstIn", true));
		assertEquals(UnLoginActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void myProfileShowsTheUserItIsGiven() {
		// 个人空间没有用户时传null：什么也不显示
		assertEquals("", text(Robolectric.setupActivity(MyProfile.class), R.id.my_profile_name));
		User user = new User();
		user.setPhone(USER);
		user.setUserName("张小明");
		user.setMood("好好学习");
		MyProfile profile = Robolectric.buildActivity(MyProfile.class,
				new Intent(context, MyProfile.class).putExtra("user", user)).setup().get();
		assertEquals("张小明", text(profile, R.id.my_profile_name));
		assertEquals(USER, text(profile, R.id.my_profile_phone));
		assertEquals("好好学习", text(profile, R.id.my_profile_mood));
	}

	@Test
	public void setupClearsTheLocalDataAndTellsTheUser() throws Exception {
		// Plants a player file and sets the player-edition flag, so that clearing can be seen to
		// remove both.
		File player = new File(PathUtils.BOOK_PATH_BOOKS + "players/player.js");
		player.getParentFile().mkdirs();
		Files.write(player.toPath(), "var p;".getBytes());
		String edition = VellaZaUtils.playerInitEdition(context);
		context.getSharedPreferences("first_pref", 0).edit().putBoolean(edition, true).commit();

		final Setup setup = Robolectric.setupActivity(Setup.class);
		setup.findViewById(R.id.setup_clear).performClick();
		waitFor(() -> "本地数据已清除.".equals(ShadowToast.getTextOfLatestToast()));
		// The whole APPLICATION_PATH tree must be gone, not only the planted file.
		assertFalse(new File(PathUtils.APPLICATION_PATH).exists());
		assertEquals("本地数据已清除", text(setup, R.id.setup_clear_progress));
		// 下次启动重新解压播放器
		assertFalse(context.getSharedPreferences("first_pref", 0).contains(edition));
	}

	@Test
	public void updateIsOfferedOnlyForANewerVersionAndHandedToTheSystem() throws Exception {
		// PathUtils的路径在第一个用例里定下，FileProvider按当前的外部存储找目录：让两者一致
		ShadowEnvironment.setExternalStorageDirectory(
				Paths.get(PathUtils.BASE_PATH.replace("/Android/data/" + context.getPackageName(), "")));
		// A bare Activity is enough to host UpdateManager. It also records the installer intent
		// that is started later.
		final Activity activity = Robolectric.setupActivity(Activity.class);
		// app(1) must not count as newer, so no dialog appears.
		new UpdateManager(activity).checkUpdate(app(1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		final byte[] apk = "新版本安装包".getBytes("UTF-8");
		// Serves the package bytes on a fixed loopback port at the path that app() gives as
		// downloadUrl. The length is sent in the headers before the body is written.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/files/app/v2.apk", ex -> {
			ex.sendResponseHeaders(200, apk.length);
			OutputStream out = ex.getResponseBody();
			out.write(apk);
			out.close();
		});
		server.start();
		try {
			new UpdateManager(activity).checkUpdate(app(2));
			// Confirming the dialog starts the download. The wait ends once the installer activity
			// has been started.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		} finally {
			// The server is stopped in finally, so the port is freed even when the wait times out.
			server.stop(0);
		}
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The download lands under ROOT_PATH_CACHE under the same name as in the url.
		File downloaded = new File(PathUtils.ROOT_PATH_CACHE + "v2.apk");
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
		// The install data is the FileProvider Uri and not a file Uri. That is why the storage
		// root was set above to match the one PathUtils derives from.
		assertEquals(FileProvider.getUriForFile(context, "com.vellaza.fileprovider", downloaded), install.getData());
	}

	/**
	 * Gson's fromJson(String) reads leniently, so the unquoted keys and single-quoted values
	 * parse. Only versionCode varies between calls.
	 */
	private static AppInfo app(int versionCode) {
		return new Gson().fromJson("{versionCode:" + versionCode
				+ ",versionName:'1.1',downloadUrl:'/files/app/v2.apk',description:'修复已知问题'}", AppInfo.class);
	}

	@Test
	public void imagePageLoadsTheUrlItIsGiven() {
		// A file url under the book path. The WebView must load exactly this string.
		String url = "file://" + PathUtils.BOOK_PATH_BOOKS + "superbooks/c1/images/a.png";
		BookSectionImageActivity image = Robolectric.buildActivity(BookSectionImageActivity.class,
				new Intent(context, BookSectionImageActivity.class).putExtra("url", url)).setup().get();
		assertEquals(url, shadowOf((WebView) image.findViewById(R.id.book_section_webview)).getLastLoadedUrl());
	}
}
