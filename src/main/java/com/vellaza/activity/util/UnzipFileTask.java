/*
 * Unpacks players.zip from the app's assets into the "players" folder under BOOK_PATH_BOOKS on a
 * background thread. It shows the percent done in a TextView and then sends message 1004 to the
 * handler. The archive is read twice: once to count the entries, then again to extract each one
 * through ZipUtils.upZipEntry. An IOException is only logged, and onPostExecute still sends the
 * message, so the caller goes on either way.
 */
package com.vellaza.activity.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 基础播放器异步解压：把assets中的播放器解压到BOOK_PATH/BOOKS/players
 */
public class UnzipFileTask extends AsyncTask<Integer, Integer, String> {

	private static final String TAG = "UnzipFileTask";

	// 解压完成
	private static final int GO_SKIP = 1004;

	// assets中的基础播放器压缩包
	private static final String PLAYER_ASSET = "players.zip";

	// 显示解压进度
	private TextView textView = null;

	// 上下文对象
	private Context context = null;

	// 解压完成后通知
	private Handler handler = null;

	public UnzipFileTask(Context context, TextView textView, Handler handler) {
		this.context = context;
		this.textView = textView;
		this.handler = handler;
	}

	@Override
	protected String doInBackground(Integer... params) {
		File folder = new File(PathUtils.BOOK_PATH_BOOKS + "players");
		try {
			// 先数出条目数，用于显示进度
			int total = 0;
			ZipInputStream zis = new ZipInputStream(context.getAssets().open(PLAYER_ASSET));
			while (zis.getNextEntry() != null) {
				total++;
			}
			zis.close();

			zis = new ZipInputStream(context.getAssets().open(PLAYER_ASSET));
			try {
				int index = 0;
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					ZipUtils.upZipEntry(zis, entry, folder);
					// Multiplying before dividing keeps the percentage from truncating to 0. With
					// 8 entries, the third finished entry publishes 3*100/8 = 37.
					publishProgress(++index * 100 / total);
				}
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "基础播放器解压失败", e);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		textView.setText(values[0] + "%");
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, "基础播放器解压完成~");
		this.handler.sendEmptyMessage(GO_SKIP);
	}
}
