/*
 * Tests VellaZaJsonObjectRequest.parseNetworkResponse on hand-made bodies without any network. A
 * reply that wraps JSON in a callback call and starts with a byte-order mark must still parse to a
 * JSONObject. An HTML error page must give a ParseError, while the session cookie from its
 * Set-Cookie header is still stored through CookieUtils.
 */
package com.vellaza.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.vellaza.activity.util.CookieUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 返回数据不是Json时先经parseJsonData转换，仍不是Json则为ParseError
 */
@RunWith(RobolectricTestRunner.class)
public class VellaZaJsonObjectRequestTest {

	private Response<JSONObject> parse(String body, Map<String, String> headers) {
		VellaZaJsonObjectRequest request = new VellaZaJsonObjectRequest(
				RuntimeEnvironment.getApplication(), "http://127.0.0.1:18080/", null, null, null);
		// Forced to text/html so parsing cannot depend on a JSON content type; the UTF-8 charset
		// decides how the body bytes are decoded.
		headers.put("Content-Type", "text/html; charset=UTF-8");
		return request.parseNetworkResponse(
				new NetworkResponse(body.getBytes(StandardCharsets.UTF_8), headers));
	}

	@Test
	public void wrappedJsonReplyIsParsed() throws Exception {
		Response<JSONObject> response = parse("\uFEFFcallback({\"code\":\"200\",\"info\":{}});",
				new HashMap<String, String>());
		assertTrue(response.isSuccess());
		assertEquals("200", response.result.getString("code"));
	}

	@Test
	public void htmlReplyIsParseErrorButKeepsSessionCookie() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Set-Cookie", "JSESSIONID=abc; Path=/");
		Response<JSONObject> response = parse("<html><body>502 Bad Gateway</body></html>", headers);
		assertTrue(response.error instanceof ParseError);
		// Only name=value is expected back, so the Path attribute is dropped when the cookie is
		// stored.
		assertEquals("JSESSIONID=abc",
				CookieUtils.getInstance(RuntimeEnvironment.getApplication()).getCookies());
	}
}
