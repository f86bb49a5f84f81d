/*
 * Appends one operation-log record per intent to a per-day file under the application's log
 * folder, on the IntentService worker thread. onHandleIntent reads four string extras, and
 * saveLogInfo2File joins them into one comma-separated line. It then asks buildLogFileName which
 * file to use and appends the line there. Nothing is written unless external storage is mounted,
 * and any I/O error is logged rather than rethrown.
 */
package com.vellaza.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.vellaza.activity.util.PathUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

@SuppressLint({"SimpleDateFormat","SdCardPath"}) public class OperateLogService extends IntentService {
	
	private static final String TAG = "OperateLogService";
	
	public OperateLogService() {
		super("OperateLogService");
		
	}

	protected void onHandleIntent(Intent intent) {
		String userName = intent.getStringExtra("userName");
		String currentDate = intent.getStringExtra("time");
		String event = intent.getStringExtra("event");
		String oper = intent.getStringExtra("content");
		saveLogInfo2File(currentDate, userName, event, oper);

	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * 操作日志信息保存到文件中
	 * */
	private void saveLogInfo2File(String currentDate, String userName, String event, String oper) {

		// A missing extra becomes the text "null" through string concatenation, and commas inside
		// a value are written as-is.
		StringBuffer sb = new StringBuffer();

		//拼接一条操作日志，以英文逗号分割
		sb.append(currentDate).append("," + userName).append("," + event).append("," + oper).append("\r\n");
		
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = PathUtils.APPLICATION_PATH + "log/";
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// If a log file for today already exists it is reused; otherwise a new timestamped
				// name is returned and created below.
				String fileName = buildLogFileName(dir);
				File f = new File(path + fileName);
				if (!f.exists()) {
					f.createNewFile();
				}
				
				RandomAccessFile randomFile = new RandomAccessFile(path + fileName, "rw");
				try {
					long fileLength = randomFile.length();  
					// Seeking to the current length turns the write into an append, so earlier
					// records are kept.
					randomFile.seek(fileLength);  
					// 按UTF-8写入，中文不丢失
					randomFile.write(sb.toString().getBytes("UTF-8"));  
				} finally {
					randomFile.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "an error occured while writing file...", e);
		}
	}
	/**
	 * 获取日志文件名，当天已有日志文件时沿用该文件
	 * @param dir 目标文件夹
	 * @return 日志文件名
	 * */
	private String buildLogFileName(File dir) {
		// The default name carries the full millisecond timestamp and is used only when no file
		// for today is found.
		String currentDate = PathUtils.MILLI_SECOND_FORMATTER.format(new Date());
		String fileName = "android-" + currentDate + ".log";
		File[] logFiles = dir.listFiles();
		// Files are matched by the day-level prefix. Reuse therefore works only when
		// MILLI_SECOND_FORMATTER output begins with DAY_FORMATTER output.
		currentDate = PathUtils.DAY_FORMATTER.format(new Date());
		for (File logFile : logFiles) {
			if (logFile.getName().startsWith("android-" + currentDate)) {
				fileName = logFile.getName();
				break;
			}
		}
		return fileName;
	}
	
}
