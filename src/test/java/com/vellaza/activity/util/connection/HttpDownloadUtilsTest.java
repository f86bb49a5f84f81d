package com.vellaza.activity.util.connection;

import static com.vellaza.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vellaza.R;
import com.vellaza.activity.util.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * HttpDownloadUtils从本机服务器（server_id）下载压缩包，并解压到getfolderPath给出的目录
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadUtilsTest {

	private HttpServer server;
	/**
	 * Filled in arrival order on the main looper; the last element is taken as the final status.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	@Before
	public void startServer() throws IOException {
		final byte[] chapter = zip("BOOKS/superbooks/c1/s1.html", "<p>s1</p>");
		final byte[] toc = zip("BOOKS/toc.xml", "<book id=\"1\"/>");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Only these two paths have a body; everything else gets null and so a 404.
				byte[] body = path.equals("/files/c1.zip") ? chapter
						: path.equals("/files/toc.zip") ? toc : null;
				// A length of -1 tells HttpServer that no body follows, which is why the 404
				// branch writes nothing.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 releases the fixed port at once, so the next test's setUp can bind 18080
		// again.
		server.stop(0);
	}

	/** 书本更新的下载方式：先章节后目录，章节解压到encrypt/书/章，最后一个（目录）解压到encrypt/书/tocs */
	@Test
	public void downloadsChapterAndTocAndUnzipsThem() throws Exception {
		// The second URL has no leading slash; both forms must reach the server, because both
		// archives are checked below.
		JSONArray urls = new JSONArray().put("/files/c1.zip").put("files/toc.zip");
		// With these flags the last archive is unpacked into tocs/ and the earlier one into a
		// folder named after the archive, c1.
		new HttpDownloadUtils(app(), handler).download("book1", urls, true, true, false);
		waitForEnd();

		assertTrue(messages.contains(HttpDownloadUtils.DOWNLOAD_ING));
		assertEquals(HttpDownloadUtils.DOWNLOAD_SUC, (int) messages.get(messages.size() - 1));
		String book = PathUtils.BOOK_PATH + "encrypt/book1/";
		assertEquals("<p>s1</p>", read(book + "c1/BOOKS/superbooks/c1/s1.html"));
		assertEquals("<book id=\"1\"/>", read(book + "tocs/BOOKS/toc.xml"));
		// Shows the toc archive did not go to a folder named after its own file.
		assertFalse(new File(book + "toc/BOOKS/toc.xml").exists());
	}

	/** 服务器没有该文件：HttpException带404，提示资源不存在并通知下载失败 */
	@Test
	public void missingFileFailsWithResourceNone() throws Exception {
		JSONArray urls = new JSONArray().put("/files/none.zip");
		new HttpDownloadUtils(app(), handler).download("book2", urls, false, false, true);
		waitForEnd();

		assertEquals(HttpDownloadUtils.DOWNLOAD_FAIL, (int) messages.get(messages.size() - 1));
		assertEquals(app().getString(R.string.connection_resource_none),
				ShadowToast.getTextOfLatestToast());
		// A failed download leaves no tocs folder behind.
		assertFalse(new File(PathUtils.BOOK_PATH + "encrypt/book2/tocs").exists());
	}

	/** 不指定解压方式、没有上级文件夹：解压到压缩包所在的encrypt/ */
	@Test
	public void plainDownloadUnzipsBesideTheZip() throws Exception {
		// A null folder with the two-argument overload unpacks straight into encrypt/.
		new HttpDownloadUtils(app(), handler).download(null, new JSONArray().put("/files/c1.zip"));
		waitForEnd();
		assertEquals("<p>s1</p>", read(PathUtils.BOOK_PATH + "encrypt/BOOKS/superbooks/c1/s1.html"));
	}

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private void waitForEnd() throws Exception {
		waitUntil(() -> messages.contains(HttpDownloadUtils.DOWNLOAD_SUC)
				|| messages.contains(HttpDownloadUtils.DOWNLOAD_FAIL));
	}

	private static byte[] zip(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		zos.putNextEntry(new ZipEntry(name));
		zos.write(text.getBytes(StandardCharsets.UTF_8));
		// Closing finishes the entry and writes the zip directory before the bytes are taken.
		zos.close();
		return bytes.toByteArray();
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
