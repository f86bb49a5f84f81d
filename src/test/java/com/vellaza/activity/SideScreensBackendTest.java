/*
 * Drives the register, forgot-password, recharge, news-centre and question-picture screens under
 * Robolectric against the BackendServer that setUp starts, and checks that each server answer
 * reaches the user as a toast, a result text, a started activity or a returned result. setUp runs
 * before every test and stores a remembered user so that a screen's first request can sign in on
 * its own. tearDown hands the same backend to TestSupport.tearDown. Forms are filled and clicked
 * through submit, and asynchronous answers are polled with SideScreensTest.waitFor, directly or
 * through waitForToast. The picture test writes a real PNG and compares it byte for byte with what
 * the returned imageUrl serves.
 */
package com.vellaza.activity;

import static com.vellaza.TestSupport.USER;
import static com.vellaza.TestSupport.signIn;
import static com.vellaza.TestSupport.startBackend;
import static com.vellaza.activity.SideScreensTest.text;
import static com.vellaza.activity.SideScreensTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.vellaza.R;
import com.vellaza.TestSupport;
import com.vellaza.activity.login.VellaZaLogin;
import com.vellaza.activity.login.forgetpassword.ForgetPasswordActivity;
import com.vellaza.activity.login.register.RegisterActivity;
import com.vellaza.activity.section.BookSectionUploadPictureActivity;
import com.vellaza.activity.space.myprofile.recharge.BookRechargeActivity;
import com.vellaza.activity.space.setup.news.NewsCenterActivity;
import com.vellaza.activity.util.MD5Util;
import com.vellaza.backend.BackendServer;
import com.vellaza.db.service.bean.user.UserTestAnswer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 注册、找回密码、充值、消息和答题图片上传：后台替身的回答到达用户
 */
@RunWith(RobolectricTestRunner.class)
public class SideScreensBackendTest {

	/**
	 * Robolectric's application, used only to build the intent for the picture screen.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * A new server is started for every test; this class never calls it directly and sees its
	 * replies only through the screens.
	 */
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		backend = startBackend();
		// 记住的用户：第一个请求自动登录
		TestSupport.remember(USER, new MD5Util().GetMD5Code("123456"));
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.tearDown(backend);
	}

	/**
	 * One helper serves the register, forgot-password and login forms, which all use a phone
	 * field, a password field and a button. It takes the three view ids for the current screen.
	 * The fields are filled before the click so that the click reads the typed values.
	 */
	private static void submit(Activity activity, int phoneId, String phone, int passwordId, String password,
			int buttonId) {
		((EditText) activity.findViewById(phoneId)).setText(phone);
		((EditText) activity.findViewById(passwordId)).setText(password);
		activity.findViewById(buttonId).performClick();
	}

	/**
	 * equals is called on the expected text, so a null while no toast has been shown yet just
	 * counts as not done and the polling goes on.
	 */
	private static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void registerRefusesAnEmptyOrKnownPhoneAndLogsTheNewUserIn() throws Exception {
		final RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		submit(register, R.id.register_phone, "", R.id.register_password, "abc123", R.id.register_submit);
		// No wait is needed here because the empty-phone toast is shown before any request. The
		// known-phone toast below comes with the server's reply and has to be waited for.
		assertEquals("用户账号不能为空.", ShadowToast.getTextOfLatestToast());
		submit(register, R.id.register_phone, USER, R.id.register_password, "abc123", R.id.register_submit);
		waitForToast("该手机号已注册");

		submit(register, R.id.register_phone, "13900000009", R.id.register_password, "abc123", R.id.register_submit);
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
		// line still takes this same hand-off to VellaZaLogin.
		waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
		Intent auto = shadowOf(register).getNextStartedActivity();
		assertEquals(VellaZaLogin.class.getName(), auto.getComponent().getClassName());
		assertEquals("auto", auto.getStringExtra("loginType"));
		assertEquals("13900000009", auto.getStringExtra("userName"));
		assertEquals("abc123", auto.getStringExtra("password"));
		// 登录页用它们登录进主界面
		final VellaZaLogin login = Robolectric.buildActivity(VellaZaLogin.class, auto).setup().get();
		// No field is filled and nothing is clicked: setup with the auto intent alone is enough to
		// reach MainActivity.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forgetPasswordResetsAKnownPhoneAndGoesBackToLogin() throws Exception {
		ForgetPasswordActivity forget = Robolectric.setupActivity(ForgetPasswordActivity.class);
		submit(forget, R.id.forget_password_phone, "13900000000", R.id.forget_password_new, "654321",
				R.id.forget_password_submit);
		waitForToast("用户账号不存在");
		// An unknown phone leaves the screen open so that the number can be corrected.
		assertFalse(forget.isFinishing());

		submit(forget, R.id.forget_password_phone, USER, R.id.forget_password_new, "654321", R.id.forget_password_submit);
		waitForToast("密码已重置,请用新密码登录.");
		// Only a successful reset finishes the screen.
		assertTrue(forget.isFinishing());
		// 旧密码被拒绝，新密码登录进主界面
		signIn(response -> "3103".equals(response.optString("code")));
		final VellaZaLogin login = Robolectric.setupActivity(VellaZaLogin.class);
		submit(login, R.id.login_username, USER, R.id.login_password, "654321", R.id.login_submit);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rechargeIsAnsweredUnpaidAndTheNewsCentreListsIt() throws Exception {
		// The empty view is checked only once the adapter is set, which means the server's list
		// reply has already been handled.
		final NewsCenterActivity none = Robolectric.setupActivity(NewsCenterActivity.class);
		final ListView noneList = (ListView) none.findViewById(R.id.news_center_list);
		waitFor(() -> noneList.getAdapter() != null);
		assertEquals(View.VISIBLE, none.findViewById(R.id.news_center_empty).getVisibility());

		final BookRechargeActivity recharge = Robolectric.setupActivity(BookRechargeActivity.class);
		((EditText) recharge.findViewById(R.id.recharge_money)).setText("50");
		recharge.findViewById(R.id.recharge_pay).performClick();
		// The payment answer comes back unpaid, so the result text reports that no coins arrived.
		waitFor(() -> "支付失败,学币未到账.".equals(text(recharge, R.id.recharge_result)));

		// A new screen loads the list again. The recharge is now its single item, and each item is
		// a Map with a title key.
		NewsCenterActivity news = Robolectric.setupActivity(NewsCenterActivity.class);
		final ListView list = (ListView) news.findViewById(R.id.news_center_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("充值未完成", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
	}

	/** 选择图片：一张PNG */
	private static Uri picture() throws Exception {
		File file = File.createTempFile("picture", ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	/**
	 * Fetches the whole body at url with the plain JDK URL stream, outside the app, to see what
	 * the server really serves.
	 */
	private static byte[] read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	@Test
	public void questionPictureIsUploadedAndReturnedToThePage() throws Exception {
		// Signs in first, requiring a reply code of 200, so that the upload is sent as a signed-in
		// user.
		signIn(response -> "200".equals(response.optString("code")));
		UserTestAnswer item = new UserTestAnswer();
		item.setTestID("t1");
		item.setQuestionID("q1");
		// The UserTestAnswer extra carries the test and question ids. q1 is expected back in the
		// result JSON.
		Intent intent = new Intent(context, BookSectionUploadPictureActivity.class).putExtra("item", item);
		// 没有选图片就回到页面
		BookSectionUploadPictureActivity cancelled = Robolectric.buildActivity(BookSectionUploadPictureActivity.class,
				intent).setup().get();
		// setup makes the screen start its picker for a result at once. Answering that same
		// request with RESULT_CANCELED and no data must finish the screen.
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());

		final BookSectionUploadPictureActivity upload = Robolectric.buildActivity(
				BookSectionUploadPictureActivity.class, intent).setup().get();
		Uri picture = picture();
		// Returning the PNG's Uri as the data starts the upload. The screen finishes only after
		// the reply, which is why the test waits for isFinishing.
		shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(picture));
		waitFor(upload::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		// The result carries a json string extra that holds the question id and the served
		// imageUrl.
		JSONObject json = new JSONObject(shadowOf(upload).getResultIntent().getStringExtra("json"));
		assertEquals("q1", json.getString("questionID"));
		// The bytes served at imageUrl must equal the picked file, which proves the image reached
		// the server unchanged.
		assertArrayEquals(Files.readAllBytes(new File(picture.getPath()).toPath()), read(json.getString("imageUrl")));
	}
}
