/*
 * Robolectric tests for two IntentServices that write to local storage. OperateLogService is
 * started indirectly by VellaZaUtils.saveUserOperation, and FileDeleteService is started here with
 * a hand-built intent. Each test lays out real files under PathUtils paths, runs the service's
 * handleIntent synchronously on the test thread, and then checks what is on disk.
 * runStartedService takes the intent the app queued, so each saveUserOperation call is paired with
 * the service start it produced.
 */
package com.vellaza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.VellaZaUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * 本地文件服务：操作日志按天追加，章节清理保留播放器
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFileServicesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** saveUserOperation启动OperateLogService，当天的操作追加到同一个日志文件，别天的文件不动 */
	@Test
	public void operationsAppendToTheDaysLogFile() throws IOException {
		// Set before any service runs, so a storage-state check inside the service sees mounted
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File logDir = new File(PathUtils.ROOT_PATH_LOG);
		logDir.mkdirs();
		// Today's log names start with "android-" plus DAY_FORMATTER applied to now. Files in this
		// directory outlive a run, so today's files are deleted first; otherwise the count of one
		// below would depend on earlier runs.
		String today = "android-" + PathUtils.DAY_FORMATTER.format(new Date());
		for (File log : logDir.listFiles((dir, name) -> name.startsWith(today))) {
			log.delete();
		}
		// A log under another day's name, which the service must leave byte for byte as it was
		// (checked at the end).
		File oldLog = write(new File(logDir, "android-2020-01-01-08-00-00-000.log"), "old\r\n");
		// The three-argument saveUserOperation call passes no user, so this stored USER_NAME must
		// appear as the user field of the first log line.
		app.getSharedPreferences("userInfo", 0).edit().putString("USER_NAME", "13800000000").commit();

		VellaZaUtils.saveUserOperation(app, "0001", "");
		runStartedService(OperateLogService.class);
		VellaZaUtils.saveUserOperation(app, "u2", "0004", "第一章");
		runStartedService(OperateLogService.class);

		File[] todays = logDir.listFiles((dir, name) -> name.startsWith(today));
		assertEquals(1, todays.length);
		// Entries end in CRLF, and split drops the trailing empty string. So exactly two elements
		// means both calls appended to one file, with no overwrite and no blank line.
		String[] lines = read(todays[0]).split("\r\n");
		assertEquals(2, lines.length);
		// Only the tail user,code,detail is checked; the empty detail leaves a trailing comma, and
		// the leading fields such as the time are not compared.
		assertTrue(lines[0], lines[0].endsWith(",13800000000,0001,"));
		assertTrue(lines[1], lines[1].endsWith(",u2,0004,第一章"));
		assertEquals("old\r\n", read(oldLog));
	}

	/** 换章清理：删掉BOOKS下除players外的所有文件夹，忽略filePath，BOOKS下的文件不动 */
	@Test
	public void chapterSweepKeepsPlayers() throws IOException {
		String books = PathUtils.BOOK_PATH_BOOKS;
		// Layout: the players folder, a nested folder, a flat folder and a loose file directly
		// under BOOKS.
		write(new File(books + "players/player.js"), "js");
		write(new File(books + "superbooks/c1/s1.html"), "s1");
		write(new File(books + "c2/s2.html"), "s2");
		write(new File(books + "note.txt"), "n");

		Intent intent = new Intent(app, FileDeleteService.class);
		intent.putExtra("isChapter", true);
		// filePath names the players folder, yet players must survive, which shows the chapter
		// sweep ignores filePath.
		intent.putExtra("filePath", "BOOKS/players");
		// create().handleIntent() runs onHandleIntent on the test thread, so the files can be
		// checked right after this returns.
		Robolectric.buildIntentService(FileDeleteService.class, intent).create().handleIntent();

		assertEquals("js", read(new File(books + "players/player.js")));
		assertTrue(new File(books + "note.txt").exists());
		assertFalse(new File(books + "superbooks").exists());
		assertFalse(new File(books + "c2").exists());
	}

	/** 退出阅读：只删除filePath（相对BOOK_PATH）给出的文件夹 */
	@Test
	public void singleFolderDeleteIsRelativeToBookPath() throws IOException {
		String books = PathUtils.BOOK_PATH_BOOKS;
		write(new File(books + "players/player.js"), "js");
		write(new File(books + "superbooks/c1/s1.html"), "s1");

		Intent intent = new Intent(app, FileDeleteService.class);
		// The test relies on BOOK_PATH_BOOKS being BOOK_PATH followed by "BOOKS/", so this
		// relative path names the superbooks folder created above.
		intent.putExtra("filePath", "BOOKS/superbooks");
		Robolectric.buildIntentService(FileDeleteService.class, intent).create().handleIntent();

		assertFalse(new File(books + "superbooks").exists());
		assertTrue(new File(books + "players/player.js").exists());
	}

	private void runStartedService(Class<OperateLogService> service) {
		// Takes the next queued service start and fails unless it targets the expected class, then
		// runs that exact intent with its extras.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(service, started).create().handleIntent();
	}

	private static File write(File file, String text) throws IOException {
		// Creates missing parent folders so nested paths work; an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
