package com.vellaza.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vellaza.TestSupport;
import com.vellaza.R;
import com.vellaza.activity.util.MD5Util;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.activity.util.des.DES;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * 后台替身：应用经HttpConnectionUtils登录、购买和下载章节
 */
@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {

	private static final String PHONE = "13800000001";

	private BackendServer backend;

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.startBackend();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		JSONObject wrong = login(PHONE, "000000");
		assertEquals("3103", wrong.getString("code"));

		JSONObject right = login(PHONE, "123456");
		assertEquals("200", right.getString("code"));
		assertEquals(PHONE, right.getJSONObject("info").getString("phone"));

		assertEquals("3102", login("13900000000", "123456").getString("code"));
	}

	@Test
	public void chapterDownloadNeedsPaidOrder() throws Exception {
		assertEquals("200", login(PHONE, "123456").getString("code"));
		String download = activity.getString(R.string.chapter_download_api) + "?bookID=1002&chapterID=10021";
		JSONObject refused = call(download, null);
		assertEquals("3113", refused.getString("code"));
		assertTrue(refused.has("code_msg"));

		JSONObject order = call(activity.getString(R.string.create_buy_order_api)
				+ "?bookID=1002&chapterID=10021&type=chapter", null).getJSONObject("info");
		assertEquals(10, order.getInt("needMoney"));
		assertEquals(0, order.getInt("beforeMoney"));
		String pay = activity.getString(R.string.pay_buy_order_api) + "?bookID=1002&poNumber="
				+ order.getString("poNumber");
		// 余额不足
		assertEquals("3114", call(pay, null).getString("code"));

		backend.credit(PHONE, 10);
		assertEquals("200", call(pay, null).getString("code"));
		// 同一订单不能再付
		assertEquals("3114", call(pay, null).getString("code"));

		JSONObject served = call(download, null);
		assertEquals("200", served.getString("code"));
		String url = served.getJSONObject("info").getJSONArray("downloadUrlList").getString(0);
		assertTrue(url.endsWith("/c10021.zip"));

		// 章节zip中的小节用应用的密钥解密
		ZipInputStream zip = new ZipInputStream(
				new URL(activity.getString(R.string.server_id) + url).openStream());
		assertEquals("BOOKS/superbooks/c10021/s100211.html", zip.getNextEntry().getName());
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		DES.decryptDES(zip, html, VellaZaUtils.getFileDecryptKey(activity));
		assertTrue(html.toString("UTF-8").contains("<h1>正数和负数</h1>"));
	}

	/**
	 * 和VellaZaLogin一样：手机号和MD5后的密码
	 */
	private JSONObject login(String phone, String password) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("password", new MD5Util().GetMD5Code(password));
		String url = activity.getString(R.string.login_api) + "?siteID=" + VellaZaUtils.getSiteID(activity);
		return call(url, new JSONObject(params));
	}

	private JSONObject call(String url, JSONObject post) throws Exception {
		final JSONObject[] reply = new JSONObject[1];
		HttpConnectionUtils connection = new HttpConnectionUtils(activity,
				new HttpSucListener<JSONObject>(activity) {
					@Override
					public void onResponse(JSONObject response) {
						reply[0] = response;
					}
				}, null);
		if (post == null) {
			connection.get(url);
		} else {
			connection.post(url, post);
		}
		long end = System.currentTimeMillis() + 10000;
		while (reply[0] == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertNotNull("no reply to " + url, reply[0]);
		return reply[0];
	}
}
