/*
 * Walks the first-run path under Robolectric: the start screen VellaZaActivity, the guide, the
 * not-signed-in screen and the login screen, with sign-in answered by the BackendServer that setUp
 * starts. setUp also calls resetClick so that click timing left over from earlier tests does not
 * drop the first click. Screen changes are awaited through next, and other conditions through
 * waitFor, both with a 15 s limit. State is checked through the userInfo and first_pref
 * preferences, UserService and files under PathUtils.
 */
package com.vellaza.activity.login;

import static com.vellaza.TestSupport.USER;
import static com.vellaza.TestSupport.resetClick;
import static com.vellaza.TestSupport.startBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellaza.R;
import com.vellaza.TestSupport;
import com.vellaza.activity.MainActivity;
import com.vellaza.activity.guide.GuideActivity;
import com.vellaza.activity.login.forgetpassword.ForgetPasswordActivity;
import com.vellaza.activity.login.register.RegisterActivity;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.MD5Util;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.backend.BackendServer;
import com.vellaza.db.service.bean.user.User;
import com.vellaza.db.service.user.UserService;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动页、引导页、未登录页和登录页：按用户第一次打开应用的顺序走，后台替身回答登录
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	private final Application context = RuntimeEnvironment.getApplication();

	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		backend = startBackend();
		resetClick();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.tearDown(backend);
	}

	/** 等done，最多15秒，每轮主线程时钟走100毫秒 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		TestSupport.waitFor(15000, Duration.ofMillis(100), done);
	}

	/** 等界面打开下一个界面（取出它），返回它的类名 */
	private static String next(Activity activity) throws Exception {
		return TestSupport.next(activity, 15000, Duration.ofMillis(100));
	}

	/**
	 * userInfo holds the saved sign-in: HAS_HISTORY, USER_NAME and PASSWORD, with PASSWORD stored
	 * as the MD5 of the typed password.
	 */
	private SharedPreferences userInfo() {
		return context.getSharedPreferences("userInfo", 0);
	}

	@Test
	public void firstStartUnzipsThePlayerOnceAndLaterStartsFollowTheSavedSignIn() throws Exception {
		File player = new File(PathUtils.BOOK_PATH_BOOKS + "players/player.js");
		// The file is deleted so that the first start must unzip the player.
		player.delete();
		VellaZaActivity first = Robolectric.setupActivity(VellaZaActivity.class);
		// The first start goes to the guide, unzips the player and marks player_1.0 in first_pref.
		assertEquals(GuideActivity.class.getName(), next(first));
		assertTrue(player.exists());
		assertTrue(context.getSharedPreferences("first_pref", 0).getBoolean("player_1.0", false));

		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		guide.findViewById(R.id.guide_start).performClick();
		assertEquals(UnLoginActivity.class.getName(), next(guide));
		// 这一版的播放器已解压，没有登录记录：未登录页
		player.delete();
		VellaZaActivity second = Robolectric.setupActivity(VellaZaActivity.class);
		assertEquals(UnLoginActivity.class.getName(), next(second));
		// With player_1.0 already set, the player is not unzipped again even though the file is
		// missing.
		assertFalse(player.exists());

		// 登录记录：先自动登录，再进主界面
		userInfo().edit().putBoolean("HAS_HISTORY", true).putString("USER_NAME", USER)
				.putString("PASSWORD", new MD5Util().GetMD5Code("123456")).commit();
		// With HAS_HISTORY, the name and the hashed password saved, the start screen signs in and
		// opens MainActivity. The user row arrives after that, hence the wait.
		VellaZaActivity third = Robolectric.setupActivity(VellaZaActivity.class);
		assertEquals(MainActivity.class.getName(), next(third));
		waitFor(() -> new UserService(context).getUser(USER) != null);
		assertEquals("张小明", new UserService(context).getUser(USER).getUserName());
		// 头像下载到本地，个人空间从这里读取
		waitFor(() -> new File(PathUtils.HEAD_PATH + USER + ImageLoadUtil.IMAGE_SUFFIX).exists());
	}

	@Test
	public void unLoginOpensLoginAndRegisterAndTwoBacksLeave() throws Exception {
		UnLoginActivity unLogin = Robolectric.setupActivity(UnLoginActivity.class);
		unLogin.findViewById(R.id.unlogin_login_botton).performClick();
		assertEquals(VellaZaLogin.class.getName(), next(unLogin));
		View register = unLogin.findViewById(R.id.unlogin_login_register);
		assertEquals(View.VISIBLE, register.getVisibility());
		register.performClick();
		assertEquals(RegisterActivity.class.getName(), next(unLogin));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// One back press only warns and keeps the screen. onKeyDown returns true to consume the
		// event.
		assertTrue(unLogin.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(unLogin.isFinishing());
		// 两秒内再按一次：关闭所有界面并结束进程
		SecurityManager old = System.getSecurityManager();
		// This manager allows everything except System.exit, which it turns into a
		// SecurityException carrying the status, so the second back press can be seen without
		// ending the JVM. The old manager is restored in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			unLogin.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			System.setSecurityManager(old);
		}
		// The message exit 0 proves that System.exit(0) was reached after the screen was finished.
		assertEquals("exit 0", exit);
		assertTrue(unLogin.isFinishing());
	}

	private static void login(VellaZaLogin login, String phone, String password) throws Exception {
		// Each submit resets the click timing, because several submits follow each other within
		// the click guard.
		resetClick();
		((EditText) login.findViewById(R.id.login_username)).setText(phone);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongAccountsThenSignsIn() throws Exception {
		VellaZaLogin login = Robolectric.setupActivity(VellaZaLogin.class);
		login.findViewById(R.id.login_forgetpassword).performClick();
		assertEquals(ForgetPasswordActivity.class.getName(), next(login));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_register).getVisibility());
		login.findViewById(R.id.login_register).performClick();
		assertEquals(RegisterActivity.class.getName(), next(login));

		login(login, "", "123456");
		assertEquals("用户账号不能为空.", ShadowToast.getTextOfLatestToast());
		// The rejected field gets an animation.
		assertNotNull(login.findViewById(R.id.login_username).getAnimation());
		// A password of a single space counts as empty, so it is trimmed before the check.
		login(login, USER, " ");
		assertEquals("密码不能为空.", ShadowToast.getTextOfLatestToast());
		assertNotNull(login.findViewById(R.id.login_password).getAnimation());

		login(login, "13900000000", "123456");
		waitFor(() -> "用户账号不存在,请重新输入.".equals(ShadowToast.getTextOfLatestToast()));
		// 没有记住的用户，请求前的自动登录失败：不算已登录
		assertFalse(TouchActivityManagerUtil.hasLogin(context));
		login(login, USER, "654321");
		waitFor(() -> "密码输入错误,请重新输入.".equals(ShadowToast.getTextOfLatestToast()));
		// After a wrong password a toast shows and no screen is started.
		assertNull(shadowOf(login).peekNextStartedActivity());
		// 输错的密码不保存
		assertNull(userInfo().getString("PASSWORD", null));
		// 连不上后台：关闭加载框
		backend.stop();
		login(login, USER, "123456");
		// When the connection fails, the loading dialog closes.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// 请求前的自动登录连不上后台：同样不算已登录
		assertFalse(TouchActivityManagerUtil.hasLogin(context));
		backend.start();

		// External storage is set as mounted before the successful sign-in that is followed by the
		// avatar file check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login(login, USER, "123456");
		assertEquals(MainActivity.class.getName(), next(login));
		assertTrue(login.isFinishing());
		// PASSWORD holds the MD5 of the typed password, not the password itself.
		assertEquals(new MD5Util().GetMD5Code("123456"), userInfo().getString("PASSWORD", null));
		assertEquals(USER, userInfo().getString("USER_NAME", null));
		assertTrue(TouchActivityManagerUtil.hasLogin(context));
		assertEquals("张小明", new UserService(context).getUser(USER).getUserName());
		// 头像下载到本地，个人空间从这里读取
		waitFor(() -> new File(PathUtils.HEAD_PATH + USER + ImageLoadUtil.IMAGE_SUFFIX).exists());
		// 密码不写入日志
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, String.valueOf(item.msg).contains(new MD5Util().GetMD5Code("123456")));
		}
	}

	/**
	 * A minimal User whose phone also serves as its userID.
	 */
	private static User user(String phone, String name) {
		User user = new User();
		user.setPhone(phone);
		user.setUserID(phone);
		user.setUserName(name);
		return user;
	}

	@Test
	public void savedUsersFillTheFormAndDeleteOneByOneWithTheirPreferences() throws Exception {
		VellaZaLogin empty = Robolectric.setupActivity(VellaZaLogin.class);
		empty.findViewById(R.id.login_dropdown_button).performClick();
		// Without saved users, the dropdown only shows a toast.
		assertEquals("无登录记录", ShadowToast.getTextOfLatestToast());

		UserService users = new UserService(context);
		users.saveUser(user("13800000002", "李老师"));
		users.saveUser(user("13800000003", "王同学"));
		users.saveUser(user(USER, "张小明"));
		// PASSWORD is set so that deleting the current user can be seen to clear it.
		userInfo().edit().putString("PASSWORD", new MD5Util().GetMD5Code("123456")).commit();
		VellaZaLogin login = Robolectric.setupActivity(VellaZaLogin.class);
		TextView name = (TextView) login.findViewById(R.id.login_userdisplayname);
		EditText phone = (EditText) login.findViewById(R.id.login_username);
		// 最后登录的用户
		assertEquals(USER, phone.getText().toString());
		login.findViewById(R.id.login_dropdown_button).performClick();
		PopupWindow shown = shadowOf(context).getLatestPopupWindow();
		ListView list = (ListView) shown.getContentView();
		assertEquals(3, list.getAdapter().getCount());
		// Dropdown rows follow save order, so position 0 is the first saved account.
		list.getAdapter().getView(0, null, list).findViewById(R.id.dropdown_textview).performClick();
		assertEquals("13800000002", phone.getText().toString());
		assertEquals("李老师", name.getText().toString());

		// 删除当前用户：连同它的登录信息；每次删除后只显示一个列表，列出还在的用户
		login.findViewById(R.id.login_dropdown_button).performClick();
		// Position 2 is the current user. Deleting it removes the row and clears USER_NAME,
		// PASSWORD and HAS_HISTORY.
		list.getAdapter().getView(2, null, list).findViewById(R.id.dropdown_delete).performClick();
		assertNull(users.getUser(USER));
		assertFalse(userInfo().contains("USER_NAME") || userInfo().contains("PASSWORD"));
		assertFalse(userInfo().getBoolean("HAS_HISTORY", false));
		// In each round the old popup is closed and a new one lists the remaining users in order
		// under the key name. The first of them is then deleted, and resetClick lets the quick
		// clicks through.
		for (String[] left : new String[][] { { "13800000002", "13800000003" }, { "13800000003" } }) {
			assertFalse(shown.isShowing());
			shown = shadowOf(context).getLatestPopupWindow();
			assertTrue(shown.isShowing());
			list = (ListView) shown.getContentView();
			assertEquals(left.length, list.getAdapter().getCount());
			for (int i = 0; i < left.length; i++) {
				assertEquals(left[i], ((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
			}
			resetClick();
			list.getAdapter().getView(0, null, list).findViewById(R.id.dropdown_delete).performClick();
		}
		// After the last deletion there are no users and no popup, the phone field is empty and
		// the display name is back to its default string.
		assertTrue(users.listUser().isEmpty());
		assertFalse(shown.isShowing());
		assertEquals("", phone.getText().toString());
		assertEquals(context.getString(R.string.login_userdisplayname), name.getText().toString());
	}
}
