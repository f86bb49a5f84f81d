/*
 * Static helpers shared across the app. They check for blank strings and JSON objects, cut
 * response text down to its outer braces, and queue user operation logs to OperateLogService. They
 * also read site settings from resources, load bitmaps as RGB_565 and delete files recursively
 * under BOOK_PATH. Nothing is stored between calls; each call works only from its arguments and
 * the context's resources.
 */
package com.vellaza.activity.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.vellaza.R;
import com.vellaza.service.OperateLogService;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共工具类
 */
public class VellaZaUtils {

	/**
	 * 字符串是否为空
	 */
	public static boolean isNull(String str) {
		// Whitespace-only text counts as empty, so "  " is treated as null.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 是否为Json对象格式
	 */
	public static boolean isJsonData(String str) {
		if (isNull(str)) {
			return false;
		}
		try {
			// Only a JSON object passes; an array such as "[1]" makes the constructor throw and
			// returns false.
			new JSONObject(str);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * 非Json格式的返回数据（如前后带有其他字符）截取其中的Json对象部分
	 */
	public static String parseJsonData(String str) {
		if (str == null) {
			return null;
		}
		// Text is kept from the first "{" to the last "}", so "ok{\"a\":1}\n" becomes "{\"a\":1}".
		// With no brace, or with "}" only before "{", the input is returned unchanged, so the
		// result is not always JSON.
		int start = str.indexOf("{");
		int end = str.lastIndexOf("}");
		if (start < 0 || end < start) {
			return str;
		}
		return str.substring(start, end + 1);
	}

	/**
	 * 记录当前登录用户的操作
	 */
	public static void saveUserOperation(Context context, String event, String content) {
		String userName = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.getString("USER_NAME", "");
		// When no one is logged in, the empty default name is logged.
		saveUserOperation(context, userName, event, content);
	}

	/**
	 * 记录用户操作，由OperateLogService写入当天的日志文件
	 */
	public static void saveUserOperation(Context context, String userName, String event,
			String content) {
		Intent intent = new Intent(context, OperateLogService.class);
		intent.putExtra("userName", userName);
		// The time is taken when this method is called, not when the service later handles the
		// intent.
		intent.putExtra("time", PathUtils.MILLI_SECOND_BLANK_FORMATTER.format(new Date()));
		intent.putExtra("event", event);
		intent.putExtra("content", content);
		context.startService(intent);
	}

	/**
	 * 站点ID
	 */
	public static String getSiteID(Context context) {
		return context.getResources().getString(R.string.site_id);
	}

	/**
	 * 是否为公开站点（公开站点可以注册）
	 */
	public static boolean IsSitePublic(Context context) {
		return context.getResources().getBoolean(R.bool.site_public);
	}

	/**
	 * 教材是否支持按章购买
	 */
	public static boolean isBookSupportChapterBuy(Context context) {
		return context.getResources().getBoolean(R.bool.book_chapter_buy);
	}

	/**
	 * 学习数据同步间隔（秒）
	 */
	public static int getLearningSyncTime(Context context) {
		return context.getResources().getInteger(R.integer.learning_sync_time);
	}

	/**
	 * 基础播放器版本
	 */
	public static String playerInitEdition(Context context) {
		return context.getResources().getString(R.string.player_init_edition);
	}

	/**
	 * 教材文件解密密钥
	 */
	public static String getFileDecryptKey(Context context) {
		return context.getResources().getString(R.string.file_decrypt_key);
	}

	/**
	 * 根据名称获取图片资源ID，没有时为0
	 */
	public static int getDrawableResoureByName(Context context, String name) {
		// getIdentifier returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable",
				context.getPackageName());
	}

	/**
	 * 以RGB_565读取图片资源设为背景，节省内存
	 */
	@SuppressWarnings("deprecation")
	public static void setBackgroundResource(Context context, View view, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four and has no alpha, so memory is halved
		// and transparent areas become opaque.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
	}

	/**
	 * 以RGB_565读取本地图片，文件不存在时返回null
	 */
	public static Bitmap readBitMap(Context context, String filePath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(filePath, opt);
	}

	/**
	 * 删除本地文件或文件夹
	 * 
	 * @param filePath
	 *            相对PathUtils.BOOK_PATH的路径
	 */
	public static void deleteLocalFile(String filePath) {
		File file = new File(PathUtils.BOOK_PATH + filePath);
		// A path that does not exist is ignored.
		if (file.exists()) {
			deleteRecursive(file);
		}
	}

	private static void deleteRecursive(File fileOrDirectory) {
		// Children are deleted first because File.delete fails on a directory that is not empty.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}
}
