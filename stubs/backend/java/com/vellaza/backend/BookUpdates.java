/*
 * 后台替身（stubs/backend）：代替应用的后台服务器，不是应用的一部分。
 * 本类回答图书更新的请求（book_update_api）：用户书架上哪些书的版本比后台的旧，以及新章节和目录的下载地址。
 */
package com.vellaza.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vellaza.backend.BackendServer.Account;
import com.vellaza.backend.BackendServer.BookData;
import com.vellaza.backend.BackendServer.ChapterData;

import java.util.Locale;

public class BookUpdates {

	private final BackendServer server;
	private final BookFiles files;
	// 后台的基础播放器版本（data.json的player）
	private final String player;

	public BookUpdates(BackendServer server, BookFiles files, String player) {
		this.server = server;
		this.files = files;
		this.player = player;
	}

	/**
	 * 请求：{playerVersion, rows: [{bookID, version}]}；回答：rows为待更新的书，playerUP为基础播放器是否有新版本
	 *
	 * @param user 请求的用户
	 */
	public JsonObject reply(Account user, JsonObject body) throws Exception {
		JsonArray rows = new JsonArray();
		for (JsonElement e : body.getAsJsonArray("rows")) {
			JsonObject mine = e.getAsJsonObject();
			BookData book = server.book(mine.get("bookID").getAsString());
			String version = mine.has("version") && !mine.get("version").isJsonNull()
					? mine.get("version").getAsString() : null;
			// 后台只有每本书的最新版本，版本不同的就是旧的
			if (book == null || book.version.equals(version)) {
				continue;
			}
			long size = files.tocZip(book).length;
			JsonArray chapterUrls = new JsonArray();
			for (ChapterData c : book.chapters) {
				// 只给用户能下载的章节：免费教材、已购买的整书或章节
				if (BackendServer.mayDownload(user, book, c)) {
					chapterUrls.add("/files/chapter/" + book.domainID + "/" + BookFiles.chapterName(c) + ".zip");
					size += files.chapterZip(c).length;
				}
			}
			JsonObject row = new JsonObject();
			row.addProperty("id", book.domainID);
			row.addProperty("name", book.domainName);
			row.addProperty("imagePath", BookFiles.coverPath(book));
			row.addProperty("version", version);
			row.addProperty("newVersion", book.version);
			row.addProperty("size", String.format(Locale.ROOT, "%.2f", size / 1048576.0));
			row.addProperty("tocName", BookFiles.tocFileName(book));
			row.addProperty("tocUrl", "/files/toc/" + book.domainID + ".zip");
			row.add("chapterUrls", chapterUrls);
			rows.add(row);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("code", "200");
		reply.add("rows", rows);
		// 用户的播放器版本与后台的不同就是旧的（替身不提供播放器的下载）
		reply.addProperty("playerUP", body.has("playerVersion") && !player.equals(body.get("playerVersion").getAsString()));
		return reply;
	}
}
