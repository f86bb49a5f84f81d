/*
 * Decrypts every file under one chapter's encrypted folder into the plain book folder, splitting
 * the work over several threads. DecryptFile builds the folder path from the chapter URL and the
 * book domain, collects the files recursively, and starts one thread per block of five files. Each
 * thread decrypts its slice with the key from VellaZaUtils and then reports to threadFinished.
 * That synchronized counter is the only shared mutable state; when it reaches the thread count,
 * the handler receives BookSectionActivity.DECRYPT_SUC. The counter is never reset, so each
 * instance supports one DecryptFile run.
 */
package com.vellaza.db.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.vellaza.activity.section.BookSectionActivity;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.des.DES;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.Chapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 解密服务，此类为IO密集型操作，将会多线程批量解密。
 * 
 * 
 */
@SuppressLint("HandlerLeak")
public class FileDecryptService {
	// 线程个数
	private int threadNum = 0;
	// 完成任务线程量
	private int finishedThreadNumber = 0;
	// 语境
	private Context context;
	// Handler
	private Handler handler;
	// book
	private Book book;
	// chapter
	private Chapter chapter;
	// 每个线程解密文件个数
	private static int size = 5;

	/**
	 * 根据传入参数，初始化Service
	 * 
	 * @param context
	 * @param handler
	 * @param book
	 * @param chapter
	 */
	public FileDecryptService(Context context, Handler handler, Book book,
			Chapter chapter) {
		this.context = context;
		this.handler = handler;
		this.book = book;
		this.chapter = chapter;
	}

	/**
	 * 执行解密操作
	 */
	public void DecryptFile() {
		String encryptPath = getChapterEncryptFolderPath();
		List<File> files = queryFile(encryptPath);
		// If the folder is missing or holds no files, no thread starts and the handler receives no
		// message at all.
		if (files == null || files.size() == 0)
			return;
		int size = files.size();
		// this.size is the static per-thread file count, while the bare size is the local file
		// count; for 12 files, 12 % 5 = 2, so threadNum = 12 / 5 + 1 = 3.
		threadNum = size % this.size == 0 ? size / this.size : size / this.size + 1;
		for (int i = 0; i < threadNum; i++) {
			// Every thread gets the whole list and the encrypted root; only its 1-based number
			// decides which slice it handles.
			DecryptThread thread = new DecryptThread("解密线程" + (i + 1), files,
					encryptPath, (i + 1));
			thread.start();
		}
	}

	/**
	 * 线程结束时调用，全部线程结束后通知Handler
	 */
	public synchronized void threadFinished() {
		finishedThreadNumber++;
		Log.d("解密", "解密线程" + (finishedThreadNumber) + " 结束");
		// The comparison runs under the method's lock, so exactly one caller sees the count reach
		// threadNum and sends the message.
		if (finishedThreadNumber == threadNum) {
			Log.d("解密", "数据全部解密结束!!!");
			handler.sendEmptyMessage(BookSectionActivity.DECRYPT_SUC);
		}
	}

	/**
	 * 对单个文件进行解密
	 * 
	 * @param threadName
	 * @param files
	 * @param index
	 * @param encryptPath
	 * @throws Exception
	 */
	private void decryptFileInstance(String threadName, List<File> files,
			int index, String encryptPath) throws Exception {
		File file = files.get(index);
		String path = file.getAbsolutePath();
		// Mirrors the file's position below the encrypted root into BOOK_PATH: with encryptPath R
		// and file R/a/b.html, the replace leaves /a/b.html and the output is BOOK_PATH +
		// /a/b.html.
		File copyFile = new File(PathUtils.BOOK_PATH
				+ path.replace(encryptPath, ""));
		File fileParentDir = copyFile.getParentFile();
		try {
			// createFile runs before the streams open so that the parent folders exist; a failure
			// here also falls into the catch below.
			createFile(fileParentDir, copyFile);
			// 解密文件输入流，解密文件输出流，解密密钥
			DES.decryptDES(new BufferedInputStream(new FileInputStream(file)),
					new BufferedOutputStream(new FileOutputStream(copyFile)),
					VellaZaUtils.getFileDecryptKey(context));
			Log.d("解密", threadName + "|" + index + "|" + files.size() + "|"
					+ copyFile.getAbsolutePath() + " 解密完成");
		} catch (Throwable e) {
			e.printStackTrace();
			// 解密失败：删掉写了一半的文件，不留下残缺的页面
			copyFile.delete();
		}

	}

	/**
	 * 创建文件及其父文件夹
	 * 
	 * @param fileParentDir
	 * @param copyFile
	 * @throws IOException
	 */
	private synchronized void createFile(File fileParentDir, File copyFile)
			throws IOException {
		// The method is synchronized on the service, so threads writing into the same subfolder
		// create it one at a time; createNewFile returns false rather than failing when the file
		// already exists.
		if (!fileParentDir.exists()) {
			fileParentDir.mkdirs();
		}
		copyFile.createNewFile();
	}

	/**
	 * 获取指定路径下的文件列表。
	 * 
	 * @param path
	 * @return
	 */
	private List<File> queryFile(String path) {
		List<File> files = new ArrayList<File>();
		File fileParent = new File(path);
		if (!fileParent.exists()) {
			return null;
		}
		files = ergodic(fileParent, files);
		return files;
	}

	/**
	 * 递归遍历文件，指定文件夹下的所有文件获得
	 * 
	 * @param parentDir
	 * @param files
	 * @return
	 */
	private List<File> ergodic(File parentDir, List<File> files) {
		// listFiles returns null for a non-directory or on an I/O error, and the list then comes
		// back unchanged; its order is unspecified, so which thread gets which file is not fixed.
		File tempf[] = parentDir.listFiles();
		if (tempf == null)
			return files;
		for (File f : tempf) {
			if (f.isDirectory()) {
				ergodic(f, files);
			} else {
				files.add(f);
			}
		}
		return files;
	}

	/**
	 * 封装解密路径
	 * 
	 * @return
	 */
	private String getChapterEncryptFolderPath() {
		// Takes the last URL segment and strips slashes and .html, so .../ch01.html gives ch01;
		// replaceAll treats ".html" as a regex, so its dot matches any character. The URL must
		// contain a slash, because a lastIndexOf result of -1 makes substring throw.
		String folderName = chapter.getUrl().
				substring(chapter.getUrl().lastIndexOf("/")).replaceAll("/", "").replaceAll(".html", "");
		String path = PathUtils.BOOK_PATH + "encrypt/" + book.getDomainName()
				+ File.separator + folderName;
		return path;
	}

	/**
	 * 内部线程，用于执行解密方法
	 * 
	 * 
	 */
	private class DecryptThread extends Thread {

		private String threadName = null;
		private List<File> datas = null;
		private String path = null;
		private int length = 0;  // 解密总数
		private int start = 0;

		/**
		 * 
		 * @param ThreadName
		 *            线程名称
		 * @param datas
		 *            解密的源
		 * @param path
		 *            存储解密源的位置
		 * @param start
		 *            第几个线程
		 */
		public DecryptThread(String ThreadName, List<File> datas, String path,
				int start) {
			this.threadName = ThreadName;
			this.datas = datas;
			this.path = path;
			this.start = start;
			this.length = datas.size();
		}

		@Override
		public void run() {
			// 每个线程解密size个文件，第一个线程就从0-size-1；第二个线程，就从size-->(2*size-1)
			int index_start = (start - 1) * size;
			int index_end = start * size;
			index_end = index_end >= length ? length : index_end;
			for (int i = index_start; i < index_end; i++) {
				try {
					decryptFileInstance(threadName, datas, i, path);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// Called unconditionally after the loop, so the finished count always reaches
			// threadNum.
			threadFinished();
		}

	}
}
