// 替代品：代替 xUtils 的 com.lidroid.xutils.HttpUtils（xUtils 不在任何仓库中发布），
// 只有 DownloadUtils 调用的成员；HTTP 交给 Apache httpclient。
// download 总是从头写入给定的目标文件：autoResume（断点续传）和 autoRename（按响应头改名）不实现。
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * 文件下载和表单提交：请求在后台线程执行，回调在主线程执行
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	// 超时时间（毫秒）
	private static final int TIMEOUT = 15 * 1000;

	// 进度回调的最小间隔（毫秒）
	private static final long LOADING_RATE = 1000;

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final Handler handler = new Handler(Looper.getMainLooper());

	private CookieStore cookieStore;

	public void configCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	/**
	 * 下载文件到target
	 */
	public void download(final String url, final String target, boolean autoResume,
			boolean autoRename, final RequestCallBack<File> callBack) {
		// Nothing is returned, so a download cannot be cancelled; xUtils' download returns an
		// HttpHandler<File> for that.
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				execute(new HttpGet(url), target, callBack);
			}
		});
	}

	/**
	 * 发送请求，params的报文头随请求发送，字段以multipart/form-data提交，结果为响应文本
	 */
	public <T> void send(final HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<T> callBack) {
		final HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return method.name();
			}
		};
		request.setURI(URI.create(url));
		for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
			request.addHeader(header.getKey(), header.getValue());
		}
		// Every field is sent as multipart/form-data, even when no file is added; xUtils sends
		// text-only parameters URL-encoded and uses multipart only when a file is present.
		MultipartEntityBuilder form = MultipartEntityBuilder.create();
		for (Map.Entry<String, Object> param : params.getBodyParams().entrySet()) {
			if (param.getValue() instanceof File) {
				form.addBinaryBody(param.getKey(), (File) param.getValue());
			} else {
				form.addTextBody(param.getKey(), (String) param.getValue(),
						ContentType.create("text/plain", "UTF-8"));
			}
		}
		request.setEntity(form.build());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				execute(request, null, callBack);
			}
		});
	}

	/**
	 * 执行请求：target不为空时把响应写入该文件，否则读取响应文本
	 */
	@SuppressWarnings("unchecked")
	private <T> void execute(HttpUriRequest request, String target, RequestCallBack<T> callBack) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT).build();
		// 只注册http：Android自带的旧版org.apache.http.conn.ssl类与httpclient 4.5的SSL部分不兼容
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		// Only http is registered, so an https URL makes client.execute throw an IOException,
		// reported through onFailure with code 0; xUtils can fetch https.
		CloseableHttpClient client = HttpClientBuilder.create()
				.setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.setDefaultRequestConfig(config).setDefaultCookieStore(cookieStore).build();
		try {
			CloseableHttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status >= 300) {
				EntityUtils.consumeQuietly(entity);
				onFailure(callBack, new HttpException(status, response.getStatusLine().getReasonPhrase()));
				return;
			}
			Object result;
			if (target != null) {
				result = save(entity, new File(target), callBack);
			} else {
				result = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			}
			onSuccess(callBack, new ResponseInfo<T>((T) result));
		} catch (IOException e) {
			Log.e(TAG, "请求失败: " + request.getURI(), e);
			onFailure(callBack, new HttpException(0, e.getMessage()));
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				Log.e(TAG, "关闭连接失败", e);
			}
		}
	}

	/**
	 * 把响应写入文件，按间隔报告进度
	 */
	private File save(HttpEntity entity, File file, RequestCallBack<?> callBack) throws IOException {
		long total = entity.getContentLength();
		long current = 0;
		long lastTime = 0;
		InputStream in = entity.getContent();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				current += count;
				long now = System.currentTimeMillis();
				if (now - lastTime >= LOADING_RATE) {
					lastTime = now;
					onLoading(callBack, total, current);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		onLoading(callBack, total, current);
		return file;
	}

	private void onLoading(final RequestCallBack<?> callBack, final long total, final long current) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Progress is reported only while a download is saved, so isUploading is always
				// false here; xUtils also reports upload progress.
				callBack.onLoading(total, current, false);
			}
		});
	}

	private <T> void onSuccess(final RequestCallBack<T> callBack, final ResponseInfo<T> info) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(info);
			}
		});
	}

	private void onFailure(final RequestCallBack<?> callBack, final HttpException error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, error.getMessage());
			}
		});
	}
}
