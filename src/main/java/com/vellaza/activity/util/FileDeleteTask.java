/*
 * Deletes the app's whole local data directory on a background thread. It then posts message
 * GO_FILE_DELETE to the caller's Handler on the UI thread, so the caller learns that clearing has
 * finished.
 */
package com.vellaza.activity.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.io.File;

/**
 * 文件异步删除工具类
 */
public class FileDeleteTask extends AsyncTask<Integer, Integer, String> {

	private static final int GO_FILE_DELETE = 4001;
	// 显示清理进度
	private TextView textView = null;

	// 上下文对象
	private Context context = null;

	// 缓存清理完成
	private Handler handler = null;

	public FileDeleteTask(Context context, TextView textView, Handler handler) {
		this.context = context;
		this.textView = textView;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		Log.d("数据清理", "本地数据开始清理~");
	}

	@Override
	protected String doInBackground(Integer... params) {
		// 清除本地缓存的所有文件夹
		File file = new File(PathUtils.APPLICATION_PATH);
		if (file.exists()) {
			deleteRecursive(file);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d("数据清理", "本地数据结束清理~");
		// Sent whether or not every file was removed, since no delete result is checked.
		this.handler.sendEmptyMessage(GO_FILE_DELETE);
	}

	/**
	 * 删除文件
	 * 
	 * @param fileOrDirectory
	 *            文件路径
	 */
	private void deleteRecursive(File fileOrDirectory) {
		// Children go first because a directory can only be deleted once it is empty.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		// 先重命名之后再删除
		File newDeleteFile = new File(
				fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
		// Renaming to a time-suffixed name frees the original path at once, so a new file or
		// folder can be created there even if the delete does not finish.
		fileOrDirectory.renameTo(newDeleteFile);
		newDeleteFile.delete();
	}
}
