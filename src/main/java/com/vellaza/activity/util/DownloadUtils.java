/*
 * Downloads files from, and uploads files to, the server address read from resources, using xUtils
 * HttpUtils. Both requests carry the session saved by CookieUtils so they run as the logged-in
 * user. Download makes sure the path starts with "/", creates the target folder and clears any old
 * file of the same name before handing off. Upload sends the session as a raw Cookie header on a
 * POST. Both fall back to HttpRequestCallBack when no callback is given.
 */
package com.vellaza.activity.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.vellaza.R;
import com.vellaza.activity.util.connection.HttpRequestCallBack;
import com.vellaza.volley.VellaZaRequestQueue;

import java.io.File;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 文件下载和上传的工具类，主要处理Cookie问题
 */
public class DownloadUtils {

	private Context context;

	// 服务端地址
	private String serverURL;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文环境
	 */
	public DownloadUtils(Context context) {
		this.context = context;
		this.serverURL = VellaZaRequestQueue.getUrlFromResources(context,
				R.string.server_id);
	}

	/**
	 * 文件下载
	 * 
	 * @param url
	 *            相对后台地址，请使用/开始
	 * @param folderPath
	 *            文件存放目录
	 * @param fileName
	 *            文件名
	 * @param requestCallBack
	 *            请求回调函数，如果为空则使用系统默认的
	 */
	public void download(String url, String folderPath, String fileName,
			RequestCallBack<File> requestCallBack) {
		if (!url.startsWith("/")) {
			url = "/" + url;
		}

		HttpUtils http = new HttpUtils();

		// 带上会话Cookie以保持登录：CookieUtils存的是"JSESSIONID=..."，没有域的Cookie不会发出
		String session = CookieUtils.getInstance(this.context).getCookies();
		// The stored string has the form "JSESSIONID=value", so the text after the first '=' is
		// the bare value; "JSESSIONID=abc" gives "abc". With no saved session the cookie value is
		// null.
		BasicClientCookie cookie = new BasicClientCookie("JSESSIONID",
				session == null ? null : session.substring(session.indexOf('=') + 1));
		// The cookie is scoped to the host part of serverURL, because the store only sends cookies
		// whose domain matches the request host.
		cookie.setDomain(Uri.parse(this.serverURL).getHost());
		CookieStore cookieStore = new BasicCookieStore();
		cookieStore.addCookie(cookie);
		http.configCookieStore(cookieStore);

		// 创建文件目录
		File folder = new File(folderPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// 如果本地已经有这个文件，则修改名字后删除
		File tempFile = new File(folder + File.separator + fileName);
		if (tempFile.exists()) {
			// Renaming with a millisecond suffix first frees the original name at once, so the new
			// download can be written under it even if deleting the renamed copy fails.
			File newDeleteFile = new File(
					tempFile.getAbsolutePath() + System.currentTimeMillis());
			tempFile.renameTo(newDeleteFile);
			newDeleteFile.delete();
		}

		RequestCallBack<File> callBack = null;
		if (requestCallBack == null) {
			callBack = new HttpRequestCallBack<File>();
		} else {
			callBack = requestCallBack;
		}

		Log.d("下载:", "下载地址：" + this.serverURL + url);
		http.download(this.serverURL + url, folder + File.separator + fileName,
				false, true, callBack);
	}

	/**
	 * 文件上传
	 * 
	 * @param params
	 *            参数集合，需要传递file对象
	 * @param uploadUrl
	 *            上传地址
	 * @param requestCallBack
	 *            请求回调函数，如果为空则使用系统默认的
	 */
	public <T> void upload(RequestParams params, String uploadUrl,
			RequestCallBack<T> requestCallBack) {
		HttpUtils http = new HttpUtils();

		// 报文头部增加cookie值
		params.addHeader("Cookie",
				CookieUtils.getInstance(this.context).getCookies());

		RequestCallBack<T> callBack = null;
		if (requestCallBack == null) {
			callBack = new HttpRequestCallBack<T>();
		} else {
			callBack = requestCallBack;
		}

		// uploadUrl is appended exactly as given, with no leading "/" added, so callers must
		// supply the separator themselves.
		http.send(HttpRequest.HttpMethod.POST, this.serverURL + uploadUrl, params,
				callBack);
	}
}
