/*
 * Extracts zip archives stored under BOOK_PATH into a folder there. upZipFile walks the entries,
 * and upZipEntry, which UnzipFileTask also uses, writes each one. On the first IOException it logs
 * and returns false, leaving any entries already written in place.
 */
package com.vellaza.activity.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩包工具类
 */
public class ZipUtils {

	private static final String TAG = "ZipUtils";

	/**
	 * 解压文件
	 * 
	 * @param zipFilePath
	 *            压缩包路径，相对PathUtils.BOOK_PATH
	 * @param folderPath
	 *            解压目录，相对PathUtils.BOOK_PATH
	 * @return 是否解压成功
	 */
	public static boolean upZipFile(String zipFilePath, String folderPath) {
		File folder = new File(PathUtils.BOOK_PATH + folderPath);
		try {
			ZipInputStream zis = new ZipInputStream(
					new FileInputStream(PathUtils.BOOK_PATH + zipFilePath));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					upZipEntry(zis, entry, folder);
				}
			} finally {
				zis.close();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "解压失败: " + zipFilePath, e);
			return false;
		}
	}

	/**
	 * 把压缩流的当前条目解压到目录下
	 */
	static void upZipEntry(ZipInputStream zis, ZipEntry entry, File folder) throws IOException {
		File file = new File(folder, entry.getName());
		if (entry.isDirectory()) {
			file.mkdirs();
			return;
		}
		// Parent folders are created for every file because an archive can list a file before its
		// directory entry, or leave the directory entry out.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at the end of the current entry, not of the archive, so this loop
			// copies only this entry.
			while ((len = zis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
		}
	}
}
