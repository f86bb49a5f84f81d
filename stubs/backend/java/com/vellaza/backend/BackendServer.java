/*
 * 后台替身（stubs/backend）：代替应用的后台服务器，不是应用的一部分。
 * 在本机server_id指向的地址上，用JDK的HTTP服务器回答应用的全部请求：
 * 接口路径读自src/main/res/values/strings.xml（*_api），DES密钥读自settings.xml（file_decrypt_key），
 * 站点、用户、教材和新版本读自stubs/backend/data.json；会话、书架、购买、订单、余额和学习数据存在内存里。
 * 余额从0开始，只有测试自己调用credit()才能充值；充值接口（SpaceRoutes）总是回答未支付，不加余额。
 * 单独运行：mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.vellaza.backend.BackendServer
 */
package com.vellaza.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BackendServer {

	private static final Pattern SESSION = Pattern.compile("JSESSIONID=([0-9a-f]+)");

	private final Gson gson = new Gson();
	// 接口路径 -> strings.xml中的名字
	private final Map<String, String> apis = new HashMap<String, String>();
	private final Data data;
	private final BookFiles files;
	private final URI address;
	// 手机号 -> 账户
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	// JSESSIONID -> 手机号
	private final Map<String, String> sessions = new HashMap<String, String>();
	// 订单号 -> 订单
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private int orderSeq = 0;
	// 测试题答案
	private final TestAnswers answers = new TestAnswers();
	private HttpServer server;
	// 注册、找回密码、充值、消息和图片上传（SpaceRoutes.java）
	private final SpaceRoutes space;

	/**
	 * @param projectDir 项目根目录（读取res和data.json）
	 */
	public BackendServer(File projectDir) throws Exception {
		File values = new File(projectDir, "src/main/res/values");
		Map<String, String> strings = readStrings(new File(values, "strings.xml"));
		for (Map.Entry<String, String> e : strings.entrySet()) {
			if (e.getKey().endsWith("_api")) {
				apis.put(e.getValue(), e.getKey());
			}
		}
		address = URI.create(strings.get("server_id"));
		files = new BookFiles(readStrings(new File(values, "settings.xml")).get("file_decrypt_key"));
		Reader reader = new InputStreamReader(
				Files.newInputStream(new File(projectDir, "stubs/backend/data.json").toPath()), StandardCharsets.UTF_8);
		data = gson.fromJson(reader, Data.class);
		reader.close();
		for (UserData u : data.users) {
			Account a = new Account();
			a.user = u;
			if (u.readings != null) {
				for (JsonElement e : u.readings) {
					saveReading(a, e.getAsJsonObject());
				}
			}
			accounts.put(u.phone, a);
		}
		space = new SpaceRoutes(this, apis, accounts, sessions, data, address.toString());
	}

	public static void main(String[] args) throws Exception {
		BackendServer backend = new BackendServer(new File(System.getProperty("user.dir")));
		backend.start();
		System.out.println("后台替身已启动: " + backend.address);
		Thread.currentThread().join();
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	// 不加锁：stop等待处理中的请求结束，而请求要取同一把锁
	public void stop() {
		server.stop(0);
	}

	/**
	 * 给用户充值学币：只供测试调用
	 */
	public synchronized void credit(String phone, int coins) {
		accounts.get(phone).balance += coins;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (space.handle(ex, path)) {
				return;
			}
			if (path.startsWith("/files/")) {
				byte[] body;
				synchronized (this) {
					body = file(path.substring("/files/".length()), accounts.get(sessions.get(sessionOf(ex))));
				}
				send(ex, body == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "application/zip",
						body == null ? new byte[0] : body);
				return;
			}
			String api = apis.get(path);
			if (api == null) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			JsonObject body = null;
			if ("POST".equals(ex.getRequestMethod())) {
				body = json(ex);
			}
			JsonObject reply;
			synchronized (this) {
				Account user = accounts.get(sessions.get(sessionOf(ex)));
				if ("login_api".equals(api)) {
					reply = login(ex, q, body);
				} else if (user == null && !"book_store_list_api".equals(api) && !"check_version_api".equals(api)) {
					reply = error("3101", "未登录或登录已过期");
				} else {
					reply = api(api, user, q, body);
				}
			}
			send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private JsonObject login(HttpExchange ex, Map<String, String> q, JsonObject body) {
		Account a = accounts.get(str(body, "phone"));
		if (a == null) {
			return error("3102", "用户账号不存在");
		}
		if (!a.user.password.equalsIgnoreCase(str(body, "password"))) {
			return error("3103", "密码错误");
		}
		if (q.get("siteID") != null && !q.get("siteID").equals(data.siteID)) {
			return error("3120", "权限不足");
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, a.user.phone);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
		JsonObject info = gson.toJsonTree(a.user).getAsJsonObject();
		info.remove("password");
		info.remove("readings");
		info.addProperty("imageUrl", "/files/head/" + a.user.userID + ".png");
		return ok("info", info);
	}

	private JsonObject api(String api, Account user, Map<String, String> q, JsonObject body) throws Exception {
		BookData book = book(body != null && body.has("domainID") ? str(body, "domainID") : q.get("bookID"));
		if ("book_store_list_api".equals(api)) {
			JsonArray rows = new JsonArray();
			for (BookData b : data.siteID.equals(q.get("siteID")) ? data.books : new ArrayList<BookData>()) {
				JsonObject row = bookRow(b);
				row.addProperty("subjectName", b.subjectName);
				row.addProperty("remark", b.remark);
				row.addProperty("status", user != null && user.cloud.contains(b.domainID) ? "-2" : "0");
				rows.add(row);
			}
			return ok("rows", rows);
		} else if ("my_book_list_api".equals(api)) {
			JsonArray rows = new JsonArray();
			for (BookData b : data.books) {
				if (user.cloud.contains(b.domainID) && data.siteID.equals(q.get("siteID"))) {
					JsonObject row = bookRow(b);
					row.addProperty("readProgress", readRecord(user, b.domainID).get("readPer").getAsString());
					teacher(row, b);
					rows.add(row);
				}
			}
			return ok("rows", rows);
		} else if ("check_version_api".equals(api)) {
			return ok("info", data.app);
		} else if ("update_schedule_data_api".equals(api)) {
			return ok("rows", averages(q.get("bookID")));
		} else if ("save_read_duration_api".equals(api)) {
			JsonArray rows = new JsonArray();
			for (JsonElement e : body.getAsJsonArray("rows")) {
				rows.add(readRecord(user, saveReading(user, e.getAsJsonObject())));
			}
			return ok("rows", rows);
		} else if ("submit_test_result_api".equals(api)) {
			return answers.submit(user.user.phone, body);
		} else if ("pay_buy_order_api".equals(api)) {
			return pay(user, q.get("poNumber"), book);
		} else if ("book_update_api".equals(api)) {
			return new BookUpdates(this, files, data.player).reply(user, body);
		}
		if (book == null) {
			return error("3104", "教材不存在");
		}
		ChapterData chapter = chapter(book, q.get("chapterID"));
		if ("add_book_api".equals(api)) {
			user.cloud.add(book.domainID);
			return ok("info", new JsonObject());
		} else if ("book_catalog_list_api".equals(api)) {
			JsonObject info = new JsonObject();
			JsonArray list = new JsonArray();
			for (ChapterData c : book.chapters) {
				JsonObject item = new JsonObject();
				item.addProperty("moduleID", c.id);
				item.addProperty("moduleName", c.name);
				JsonArray children = new JsonArray();
				for (SectionData s : c.sections) {
					JsonObject child = new JsonObject();
					child.addProperty("articleID", s.id);
					child.addProperty("articleName", s.name);
					children.add(child);
				}
				item.add("childrenItems", children);
				list.add(item);
			}
			info.add("chapterList", list);
			int addNum = 0;
			for (Account a : accounts.values()) {
				addNum += a.cloud.contains(book.domainID) ? 1 : 0;
			}
			info.addProperty("addNum", addNum);
			info.addProperty("isBuy", free(book) || user.bought.contains(book.domainID) ? 1 : 0);
			info.addProperty("bookPrice", book.bookPrice);
			info.addProperty("discountPrice", book.discountPrice);
			teacher(info, book);
			return ok("info", info);
		} else if ("book_toc_download_api".equals(api)) {
			JsonObject info = new JsonObject();
			info.addProperty("downloadUrl", "/files/toc/" + book.domainID + ".zip");
			info.addProperty("fileName", BookFiles.tocFileName(book));
			info.addProperty("version", book.version);
			JsonArray bookInfo = new JsonArray();
			for (ChapterData c : book.chapters) {
				JsonObject item = new JsonObject();
				item.addProperty("chapterID", Long.parseLong(c.id));
				// 0：未购买 1：已购买 2：免费
				item.addProperty("status", free(book) ? 2 : bought(user, book, c) ? 1 : 0);
				bookInfo.add(item);
			}
			info.add("bookInfo", bookInfo);
			JsonObject record = readRecord(user, book.domainID);
			info.add("readRecord", record.getAsJsonArray("articleList").size() > 0 ? record : new JsonObject());
			return ok("info", info);
		} else if ("get_price_api".equals(api)) {
			JsonObject info = new JsonObject();
			info.addProperty("bookPrice", book.bookPrice);
			info.addProperty("discountPrice", book.discountPrice);
			info.addProperty("chapterPrice", book.chapterPrice);
			return ok("info", info);
		}
		if (chapter == null && !"book".equals(q.get("type"))) {
			return error("3104", "章节不存在");
		}
		if ("chapter_download_api".equals(api)) {
			if (!mayDownload(user, book, chapter)) {
				return error("3113", "请先购买本章节");
			}
			JsonObject info = new JsonObject();
			JsonArray urls = new JsonArray();
			urls.add("/files/chapter/" + book.domainID + "/" + BookFiles.chapterName(chapter) + ".zip");
			info.add("downloadUrlList", urls);
			info.addProperty("version", book.version);
			return ok("info", info);
		} else if ("create_buy_order_api".equals(api)) {
			boolean whole = "book".equals(q.get("type"));
			int price = whole ? bookPrice(book) : Integer.parseInt(book.chapterPrice);
			if (price <= 0) {
				return error("3115", "免费教材无需购买");
			}
			if (user.bought.contains(book.domainID) || !whole && user.bought.contains(chapter.id)) {
				return error("3115", "已购买");
			}
			Order order = new Order();
			order.phone = user.user.phone;
			order.bookID = book.domainID;
			order.chapterID = whole ? null : chapter.id;
			order.price = price;
			String poNumber = String.format("%d%04d", System.currentTimeMillis(), ++orderSeq);
			orders.put(poNumber, order);
			JsonObject info = new JsonObject();
			info.addProperty("poNumber", poNumber);
			info.addProperty("needMoney", price);
			info.addProperty("beforeMoney", user.balance);
			return ok("info", info);
		}
		return error("3104", "不支持的请求");
	}

	/**
	 * 付款：从余额扣除订单价格，标记整书或章节已购买
	 */
	private JsonObject pay(Account user, String poNumber, BookData book) {
		Order order = orders.get(poNumber);
		if (order == null || order.paid || !order.phone.equals(user.user.phone) || book == null
				|| !book.domainID.equals(order.bookID)) {
			return error("3114", "订单不存在或已付款");
		}
		if (user.balance < order.price) {
			return error("3114", "学币余额不足");
		}
		user.balance -= order.price;
		order.paid = true;
		user.bought.add(order.chapterID == null ? order.bookID : order.chapterID);
		user.cloud.add(order.bookID);
		return ok("info", new JsonObject());
	}

	/**
	 * 保存同步来的一本书的各小节阅读时长和是否读完
	 */
	private String saveReading(Account user, JsonObject item) {
		for (JsonElement e : item.getAsJsonArray("articleList")) {
			JsonObject s = e.getAsJsonObject();
			user.readTime.put(str(s, "articleID"), s.get("readTime").getAsInt());
			if (s.has("isOver") && s.get("isOver").getAsBoolean()) {
				user.over.add(str(s, "articleID"));
			} else {
				user.over.remove(str(s, "articleID"));
			}
		}
		return str(item, "bookID");
	}

	/**
	 * 一本书的学习记录：进度为读完的小节占全书小节的百分比
	 */
	private JsonObject readRecord(Account user, String bookID) {
		BookData book = book(bookID);
		JsonObject record = new JsonObject();
		JsonArray list = new JsonArray();
		int total = 0;
		int over = 0;
		for (ChapterData c : book == null ? new ArrayList<ChapterData>() : book.chapters) {
			for (SectionData s : c.sections) {
				total++;
				over += user.over.contains(s.id) ? 1 : 0;
				if (user.readTime.containsKey(s.id)) {
					JsonObject item = new JsonObject();
					item.addProperty("articleID", s.id);
					item.addProperty("readTime", user.readTime.get(s.id));
					item.addProperty("isOver", user.over.contains(s.id));
					list.add(item);
				}
			}
		}
		record.addProperty("bookID", bookID);
		record.addProperty("readPer", total == 0 ? 0 : over * 100 / total);
		record.add("articleList", list);
		return record;
	}

	/**
	 * 各小节的平均阅读时长（所有读过的用户）
	 */
	private JsonArray averages(String bookID) {
		JsonArray rows = new JsonArray();
		for (BookData b : data.books) {
			if (bookID != null && !bookID.equals(b.domainID)) {
				continue;
			}
			for (ChapterData c : b.chapters) {
				for (SectionData s : c.sections) {
					int sum = 0;
					int n = 0;
					for (Account a : accounts.values()) {
						if (a.readTime.containsKey(s.id)) {
							sum += a.readTime.get(s.id);
							n++;
						}
					}
					if (n > 0) {
						JsonObject row = new JsonObject();
						row.addProperty("bookID", b.domainID);
						row.addProperty("articleID", s.id);
						row.addProperty("avgTime", sum / n);
						rows.add(row);
					}
				}
			}
		}
		return rows;
	}

	/**
	 * 文件：章节zip只给可以下载它的会话，和chapter_download_api一样
	 */
	private byte[] file(String name, Account user) throws Exception {
		// 新版本安装包（data.json中app的downloadUrl）：替身没有真的安装包，内容是这个版本的信息
		if (("/files/" + name).equals(data.app.get("downloadUrl").getAsString())) {
			return data.app.toString().getBytes(StandardCharsets.UTF_8);
		}
		String[] parts = name.replace(".zip", "").replace(".png", "").split("/");
		if (parts.length == 2 && "head".equals(parts[0])) {
			for (UserData u : data.users) {
				if (u.userID.equals(parts[1])) {
					return BookFiles.png(0x3366cc);
				}
			}
		}
		BookData book = parts.length > 1 ? book(parts[1]) : null;
		if (book == null) {
			return null;
		} else if (parts.length == 2 && "cover".equals(parts[0])) {
			return BookFiles.png(book.color);
		} else if (parts.length == 2 && "toc".equals(parts[0])) {
			return files.tocZip(book);
		}
		for (ChapterData c : book.chapters) {
			if (parts.length == 3 && "chapter".equals(parts[0]) && BookFiles.chapterName(c).equals(parts[2])) {
				return user != null && mayDownload(user, book, c) ? files.chapterZip(c) : null;
			}
		}
		return null;
	}

	private JsonObject bookRow(BookData b) {
		JsonObject row = new JsonObject();
		row.addProperty("domainID", b.domainID);
		row.addProperty("domainName", b.domainName);
		row.addProperty("thumbnail", "/files/cover/" + b.domainID + ".png");
		return row;
	}

	private void teacher(JsonObject obj, BookData b) {
		Account t = accounts.get(b.teacher);
		if (t != null) {
			obj.addProperty("teacherID", t.user.userID);
			obj.addProperty("teacherName", t.user.userName);
			obj.addProperty("teacherPhone", t.user.phone);
		}
	}

	BookData book(String id) {
		for (BookData b : data.books) {
			if (b.domainID.equals(id)) {
				return b;
			}
		}
		return null;
	}

	private static ChapterData chapter(BookData book, String id) {
		for (ChapterData c : book.chapters) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	// 整书价格：有折扣价时用折扣价
	private static int bookPrice(BookData b) {
		int discount = Integer.parseInt(b.discountPrice);
		return discount > 0 ? discount : Integer.parseInt(b.bookPrice);
	}

	private static boolean free(BookData b) {
		return bookPrice(b) == 0;
	}

	private static boolean bought(Account user, BookData b, ChapterData c) {
		return user.bought.contains(b.domainID) || user.bought.contains(c.id);
	}

	// 用户可以下载的章节：免费教材，或已买整书或该章节
	static boolean mayDownload(Account user, BookData b, ChapterData c) {
		return free(b) || bought(user, b, c);
	}

	static JsonObject ok(String key, JsonElement value) {
		JsonObject obj = new JsonObject();
		obj.addProperty("code", "200");
		obj.add(key, value);
		return obj;
	}

	static JsonObject error(String code, String msg) {
		JsonObject obj = new JsonObject();
		obj.addProperty("code", code);
		obj.addProperty("code_msg", msg);
		return obj;
	}

	/** 请求体中的JSON对象 */
	static JsonObject json(HttpExchange ex) {
		JsonElement e = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
		return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	static String str(JsonObject obj, String key) {
		return obj == null || !obj.has(key) || obj.get(key).isJsonNull() ? null : obj.get(key).getAsString();
	}

	static String sessionOf(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String c : cookies) {
				Matcher m = SESSION.matcher(c);
				if (m.find()) {
					return m.group(1);
				}
			}
		}
		return null;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> readStrings(File xml) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
				.getElementsByTagName("string");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			values.put(e.getAttribute("name"), e.getTextContent());
		}
		return values;
	}

	// 数据文件data.json的结构
	static class Data {
		String siteID;
		JsonObject app;
		// 基础播放器的版本
		String player;
		List<UserData> users;
		List<BookData> books;
	}

	static class UserData {
		String userID;
		String phone;
		String password;
		String userName;
		String mood;
		String roleID;
		String roleName;
		String location;
		// 已同步过的学习数据（和同步接口提交的一样）
		JsonArray readings;
	}

	static class BookData {
		String domainID;
		String domainName;
		String subjectName;
		String remark;
		String version;
		String bookPrice;
		String discountPrice;
		String chapterPrice;
		// 教师的手机号
		String teacher;
		int color;
		List<ChapterData> chapters;
	}

	static class ChapterData {
		String id;
		String name;
		List<SectionData> sections;
	}

	static class SectionData {
		String id;
		String name;
		String text;
		int validTime;
	}

	// 内存中的账户状态
	static class Account {
		UserData user;
		int balance;
		// 云书库：添加或购买的教材
		Set<String> cloud = new HashSet<String>();
		// 已购买的整书（教材ID）和章节（章节ID）
		Set<String> bought = new HashSet<String>();
		// 小节ID -> 阅读时长
		Map<String, Integer> readTime = new HashMap<String, Integer>();
		// 读完的小节ID
		Set<String> over = new HashSet<String>();
	}

	static class Order {
		String phone;
		String bookID;
		String chapterID;
		int price;
		boolean paid;
	}
}
