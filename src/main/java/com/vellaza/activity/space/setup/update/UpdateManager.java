/*
 * Compares the server's AppInfo version code with the installed one and, if the server's is
 * higher, asks the user to update. Accepting downloads the package into the cache folder behind a
 * progress dialog, then hands the file to the system installer through a FileProvider URI. Every
 * dialog is built on the context given to the constructor, and checkUpdate is the only public
 * entry.
 */
package com.vellaza.activity.space.setup.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.vellaza.activity.util.DownloadUtils;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.db.service.bean.AppInfo;

import java.io.File;

/**
 * 应用更新：服务器版本比当前版本新时提示更新，下载安装包后交给系统安装
 */
public class UpdateManager {

	private Context context;

	// 下载进度框
	private ProgressDialog progressDialog = null;

	public UpdateManager(Context context) {
		this.context = context;
	}

	/**
	 * 检查更新
	 * 
	 * @param app
	 *            服务器上的版本信息
	 */
	public void checkUpdate(AppInfo app) {
		int versionCode = 0;
		try {
			// If the package lookup fails, versionCode stays 0, so any server version above 0
			// prompts an update.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d("版本更新", "当前版本:" + versionCode + " 服务器版本:" + app.getVersionCode());
		// An equal or lower server version shows nothing.
		if (app.getVersionCode() > versionCode) {
			showNoticeDialog(app);
		}
	}

	/**
	 * 提示更新
	 */
	private void showNoticeDialog(final AppInfo app) {
		new AlertDialog.Builder(context).setTitle("发现新版本 " + app.getVersionName())
				.setMessage(app.getDescription())
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadApk(app);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/**
	 * 下载安装包，显示下载进度
	 */
	private void downloadApk(AppInfo app) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("正在下载新版本");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be cancelled, so it stays up until the download succeeds or fails.
		progressDialog.setCancelable(false);
		progressDialog.show();

		String url = app.getDownloadUrl();
		// The file is named after the last path segment of the URL, so a URL ending in /v3.apk is
		// saved as v3.apk.
		new DownloadUtils(context).download(url, PathUtils.ROOT_PATH_CACHE, url.substring(url.lastIndexOf("/") + 1),
				new RequestCallBack<File>() {
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						// An unknown total (0 or less) skips the update. Otherwise, 512 bytes of
						// 2048 gives (512*100)/2048 = 25.
						if (total > 0) {
							progressDialog.setProgress((int) (current * 100 / total));
						}
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						progressDialog.dismiss();
						installApk(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						progressDialog.dismiss();
						Toast.makeText(context, "新版本下载失败,请稍后再试.", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 交给系统安装
	 */
	private void installApk(File apk) {
		// The authority is the package name plus ".fileprovider", which must match the provider
		// declared in the manifest, or getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK lets a non-activity context start the installer, and the read grant lets the
		// installer open the content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}
}
