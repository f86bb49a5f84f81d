/*
 * Robolectric tests for the person-space tab. Each test opens MainActivity on that tab, clicks a
 * row, and builds the screen that click started from its recorded intent. The tests then check the
 * learning-analysis data, the head-picture upload and the day's operation log. setUp starts the
 * backend through TestSupport and signs in, saving the returned user locally, and tearDown hands
 * the same backend back. Robolectric records started services without running them, so the tests
 * pull BookDataService and OperateLogService intents from the application and run them by hand.
 */
package com.vellaza.activity.space;

import static com.vellaza.TestSupport.USER;
import static com.vellaza.TestSupport.shelve;
import static com.vellaza.TestSupport.signIn;
import static com.vellaza.TestSupport.startBackend;
import static com.vellaza.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.vellaza.R;
import com.vellaza.TestSupport;
import com.vellaza.activity.MainActivity;
import com.vellaza.activity.application.VellaZaApplication;
import com.vellaza.activity.login.VellaZaLogin;
import com.vellaza.activity.mybook.BookReportActivity;
import com.vellaza.activity.space.analyse.LearningAnalyseActivity;
import com.vellaza.activity.space.myprofile.profilesetup.Profile;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.backend.BackendServer;
import com.vellaza.db.dao.UserSectionDao;
import com.vellaza.db.entity.UserSectionEntity;
import com.vellaza.db.service.bean.user.User;
import com.vellaza.db.service.user.UserService;
import com.vellaza.service.BookDataService;
import com.vellaza.service.OperateLogService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * 个人空间：学习分析和学习报告、头像，以及界面记录的操作日志
 */
@RunWith(RobolectricTestRunner.class)
public class PersonSpaceTest {

	private final Application context = RuntimeEnvironment.getApplication();

	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		// Kept in a field so tearDown shuts down the same server that signIn talked to.
		backend = startBackend();
		// 像启动页一样：记住的用户自动登录，保存用户信息
		signIn(response -> {
			// The sign-in reply carries the user as JSON under "info"; saving it lets the
			// head-picture test later read the stored image URL for USER.
			new UserService(context).saveUser(new Gson().fromJson(response.optString("info"), User.class));
			return true;
		});
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.tearDown(backend);
	}

	/** 主界面切到个人空间 */
	private static MainActivity personSpace() {
		// setup() drives create, start and resume, and idling the main looper runs the work the
		// tab switch posted, so the tab's views are filled when returned.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rbFour).performClick();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** 点个人空间的一行，打开它启动的界面 */
	private static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		from.findViewById(id).performClick();
		// getNextStartedActivity consumes the intent the click recorded, so calling open twice on
		// the same row builds a fresh screen from each click.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	@Test
	public void learningAnalysisOpensAReportWithTheUsersAndTheAverageTimes() throws Exception {
		MainActivity main = personSpace();
		LearningAnalyseActivity empty = open(main, R.id.person_space_learning_analyse_row, LearningAnalyseActivity.class);
		assertEquals(0, ((ListView) empty.findViewById(R.id.learning_analyse_list)).getAdapter().getCount());

		// 书架上的语文：用户读了济南的冬天45秒
		shelve("1001", "语文（七年级上册）", "1");
		UserSectionDao dao = new UserSectionDao(context);
		// get(0) relies on shelve having created a user-section row for 100112, the second section
		// in the report's title array below.
		UserSectionEntity read = dao.query(USER, "100112").get(0);
		read.setReadtime(45);
		dao.update(read);
		// 主界面启动时取到的平均阅读时长：只有第一单元有人读过
		final Intent[] avg = { null };
		// Started services are popped in start order, so any other service MainActivity started is
		// consumed and skipped; once the compareData intent is found it is kept and the wait ends.
		waitUntil(() -> {
			Intent started = shadowOf(context).getNextStartedService();
			if (started != null && "compareData".equals(started.getStringExtra("handleType"))) {
				avg[0] = started;
			}
			return avg[0] != null;
		});
		// Runs BookDataService on the test thread, so the averages are stored before the analysis
		// screen is opened again.
		Robolectric.buildIntentService(BookDataService.class, avg[0]).create().handleIntent();

		LearningAnalyseActivity analyse = open(main, R.id.person_space_learning_analyse_row, LearningAnalyseActivity.class);
		ListView list = (ListView) analyse.findViewById(R.id.learning_analyse_list);
		assertEquals("语文（七年级上册）", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
		list.performItemClick(null, 0, 0);
		BookReportActivity report = Robolectric.buildActivity(BookReportActivity.class,
				shadowOf(analyse).getNextStartedActivity()).setup().get();
		// The report gets a Uri-encoded JSON of three parallel arrays in section order: titles,
		// the user's seconds (45 only for the second section, set above) and average seconds (120
		// and 90 for the first two, zero where no one read).
		assertEquals("file:///android_asset/bookreport/report.html?r=" + Uri.encode("[[\"春\",\"济南的冬天\",\"观沧海\",\"次北固山下\"],"
				+ "[0,45,0,0],[120,90,0,0]]"),
				shadowOf((WebView) report.findViewById(R.id.book_section_webview)).getLastLoadedUrl());
	}

	@Test
	public void headPictureIsUploadedKeptAndShownInPersonSpace() throws Exception {
		MainActivity main = personSpace();
		Profile profile = open(main, R.id.person_space_head_sculpture, Profile.class);
		// The select button starts a pick-for-result; the 40x30 PNG written next is what the
		// result will point to.
		profile.findViewById(R.id.profile_select).performClick();
		File picture = File.createTempFile("picture", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Delivering RESULT_OK with the file Uri starts the upload, which finishes asynchronously,
		// hence the wait for the success toast.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitUntil(() -> "头像已更新.".equals(ShadowToast.getTextOfLatestToast()));

		// 上传的头像存在本地，地址存入数据库，个人空间立刻显示
		File head = new File(PathUtils.HEAD_PATH + USER + ImageLoadUtil.IMAGE_SUFFIX);
		// The database keeps the server-relative path, not the local file path.
		assertEquals("/files/head/1.png", new UserService(context).getUser(USER).getImageUrl());
		// Fetching that path from server_id and comparing the bytes with the local copy shows that
		// the uploaded image and the kept image are identical.
		InputStream served = new URL(context.getString(R.string.server_id) + "/files/head/1.png").openStream();
		assertArrayEquals(Files.readAllBytes(head.toPath()), served.readAllBytes());
		served.close();
		ShadowLooper.idleMainLooper();
		ImageView shown = (ImageView) main.findViewById(R.id.person_space_head_sculpture);
		// The shown bitmap is 200 pixels wide while the picked PNG is 40, so this checks the
		// picture actually displayed, not the source file.
		assertEquals(200, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void enteringLoginAndLeavingAreAppendedToTheDaysLog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File logDir = new File(PathUtils.ROOT_PATH_LOG);
		// Today's log files share this prefix; earlier ones are deleted so the count below sees
		// only what this test writes.
		String today = "android-" + PathUtils.DAY_FORMATTER.format(new Date());
		File[] old = logDir.listFiles((dir, name) -> name.startsWith(today));
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		// 注册后自动登录：应用进入前台，登录进主界面，然后退到后台
		VellaZaApplication.isActive = false;
		ActivityController<VellaZaLogin> login = Robolectric.buildActivity(VellaZaLogin.class,
				new Intent(context, VellaZaLogin.class).putExtra("loginType", "auto").putExtra("userName", USER)
						.putExtra("password", "123456")).setup();
		// Login is asynchronous; a started activity shows it succeeded and moved on.
		waitUntil(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
		// An empty process list makes the app look backgrounded when the login screen stops, which
		// produces the leaving entry.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.emptyList());
		login.pause().stop();

		// Drains every started service but runs only OperateLogService intents, synchronously and
		// in start order, so the lines land in the order they were logged.
		for (Intent started; (started = shadowOf(context).getNextStartedService()) != null;) {
			if (OperateLogService.class.getName().equals(started.getComponent().getClassName())) {
				Robolectric.buildIntentService(OperateLogService.class, started).create().handleIntent();
			}
		}
		File[] todays = logDir.listFiles((dir, name) -> name.startsWith(today));
		assertEquals(1, todays.length);
		String[] lines = new String(Files.readAllBytes(todays[0].toPath()), StandardCharsets.UTF_8).split("\r\n");
		assertEquals(3, lines.length);
		// Each line ends with the user and an operation code; only the middle line also carries
		// the user name as its last field.
		assertTrue(lines[0], lines[0].endsWith("," + USER + ",0001,"));
		assertTrue(lines[1], lines[1].endsWith("," + USER + ",0004," + USER));
		assertTrue(lines[2], lines[2].endsWith("," + USER + ",0002,"));
	}
}
