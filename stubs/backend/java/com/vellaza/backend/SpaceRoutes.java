/*
 * 后台替身（stubs/backend）的一部分，不是应用的一部分：注册、找回密码、充值、消息、
 * 头像上传和答题图片上传的接口，由BackendServer.handle先交到这里。
 * 充值是支付的替身：总是回答未支付（resultStatus 4000，即PathUtils.RECHARGE_FAIL），从不增加余额。
 * 消息由这些接口上的操作生成；上传的图片存在内存里，从/files/head/和/files/answer/取回。
 */
package com.vellaza.backend;

import static com.vellaza.backend.BackendServer.error;
import static com.vellaza.backend.BackendServer.json;
import static com.vellaza.backend.BackendServer.ok;
import static com.vellaza.backend.BackendServer.send;
import static com.vellaza.backend.BackendServer.sessionOf;
import static com.vellaza.backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.vellaza.backend.BackendServer.Account;
import com.vellaza.backend.BackendServer.Data;
import com.vellaza.backend.BackendServer.UserData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SpaceRoutes {

	private static final List<String> APIS = Arrays.asList("register_api", "forget_password_api",
			"recharge_api", "news_list_api", "upload_head_api", "upload_picture_api");
	private static final Pattern FILE = Pattern.compile("/files/(head|answer)/(\\w+)\\.(png|jpg)");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final Object lock;
	private final Map<String, String> apis;
	private final Map<String, Account> accounts;
	private final Map<String, String> sessions;
	private final Data data;
	private final String address;
	// 用户ID -> 上传的头像
	private final Map<String, byte[]> heads = new HashMap<String, byte[]>();
	// 答题图片，按上传顺序从1编号
	private final List<byte[]> pictures = new ArrayList<byte[]>();
	// 手机号 -> 消息，新的在前
	private final Map<String, JsonArray> news = new HashMap<String, JsonArray>();

	SpaceRoutes(Object lock, Map<String, String> apis, Map<String, Account> accounts,
			Map<String, String> sessions, Data data, String address) {
		this.lock = lock;
		this.apis = apis;
		this.accounts = accounts;
		this.sessions = sessions;
		this.data = data;
		this.address = address;
	}

	/**
	 * 回答这里的接口和上传的图片，其他请求返回false交回BackendServer
	 */
	boolean handle(HttpExchange ex, String path) throws IOException {
		String api = apis.get(path);
		synchronized (lock) {
			Matcher m = FILE.matcher(path);
			if (m.matches()) {
				byte[] file = "head".equals(m.group(1)) ? heads.get(m.group(2)) : picture(m.group(2));
				if (file != null) {
					send(ex, 200, "image/jpeg", file);
				}
				return file != null;
			}
			if (!APIS.contains(api)) {
				return false;
			}
			Account user = accounts.get(sessions.get(sessionOf(ex)));
			send(ex, 200, "application/json;charset=UTF-8", api(api, user, ex).toString().getBytes(StandardCharsets.UTF_8));
			return true;
		}
	}

	private JsonObject api(String api, Account user, HttpExchange ex) throws IOException {
		if ("register_api".equals(api)) {
			return register(ex.getRequestURI().getQuery(), json(ex));
		} else if ("forget_password_api".equals(api)) {
			JsonObject body = json(ex);
			Account a = accounts.get(str(body, "phone"));
			if (a == null) {
				return error("3102", "用户账号不存在");
			}
			a.user.password = str(body, "password");
			addNews(a, "密码已重置", "您的登录密码已经重置。");
			return ok("info", new JsonObject());
		}
		if (user == null) {
			return error("3101", "未登录或登录已过期");
		}
		if ("recharge_api".equals(api)) {
			JsonObject body = json(ex);
			int money = body.has("money") ? body.get("money").getAsInt() : 0;
			if (money <= 0) {
				return error("3116", "充值金额错误");
			}
			addNews(user, "充值未完成", "充值" + money + "学币没有支付，学币没有到账。");
			JsonObject info = new JsonObject();
			info.addProperty("money", money);
			info.addProperty("resultStatus", 4000);
			return ok("info", info);
		} else if ("news_list_api".equals(api)) {
			return ok("rows", news.containsKey(user.user.phone) ? news.get(user.user.phone) : new JsonArray());
		}
		Map<String, byte[]> form = multipart(ex);
		if (form.get("file") == null || form.get("file").length == 0) {
			return error("3117", "没有上传图片");
		}
		JsonObject info = new JsonObject();
		if ("upload_head_api".equals(api)) {
			heads.put(user.user.userID, form.get("file"));
			addNews(user, "头像已更新", "您上传了新的头像。");
			info.addProperty("imageUrl", "/files/head/" + user.user.userID + ".png");
			return ok("info", info);
		}
		pictures.add(form.get("file"));
		info.addProperty("testID", text(form.get("testID")));
		info.addProperty("questionID", text(form.get("questionID")));
		info.addProperty("imageUrl", address + "/files/answer/" + pictures.size() + ".jpg");
		return ok("info", info);
	}

	/**
	 * 注册：手机号即账号，密码为MD5后的值，显示名称先用手机号
	 */
	private JsonObject register(String query, JsonObject body) {
		String phone = str(body, "phone");
		if (!("&" + query + "&").contains("&siteID=" + data.siteID + "&")) {
			return error("3120", "权限不足");
		}
		if (phone == null || phone.isEmpty() || str(body, "password") == null) {
			return error("3106", "手机号和密码不能为空");
		}
		if (accounts.containsKey(phone)) {
			return error("3105", "该手机号已注册");
		}
		UserData u = new UserData();
		u.userID = String.valueOf(data.users.size() + 1);
		u.phone = phone;
		u.password = str(body, "password");
		u.userName = phone;
		data.users.add(u);
		Account a = new Account();
		a.user = u;
		accounts.put(phone, a);
		addNews(a, "注册成功", "欢迎使用，到书城添加教材开始学习吧。");
		JsonObject info = new JsonObject();
		info.addProperty("userID", u.userID);
		info.addProperty("phone", phone);
		return ok("info", info);
	}

	private void addNews(Account a, String title, String content) {
		JsonObject item = new JsonObject();
		item.addProperty("title", title);
		item.addProperty("content", content);
		item.addProperty("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		JsonArray rows = new JsonArray();
		rows.add(item);
		if (news.containsKey(a.user.phone)) {
			rows.addAll(news.get(a.user.phone));
		}
		news.put(a.user.phone, rows);
	}

	private byte[] picture(String number) {
		int i = number.matches("\\d+") ? Integer.parseInt(number) : 0;
		return i >= 1 && i <= pictures.size() ? pictures.get(i - 1) : null;
	}

	/**
	 * 解析multipart/form-data：字段名 -> 内容
	 */
	private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			return form;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = NAME.matcher(head < 0 ? "" : part.substring(0, head));
			if (m.find() && part.endsWith("\r\n")) {
				form.put(m.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return form;
	}

	private static String text(byte[] value) {
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}
}
