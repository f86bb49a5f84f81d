/*
 * Deletes downloaded book content on the IntentService worker thread, one intent at a time. With
 * the "isChapter" extra set it removes every chapter folder under the books root; otherwise it
 * removes the single path given in "filePath". Both cases go through deleteChapterFolder to
 * VellaZaUtils.deleteLocalFile.
 */
package com.vellaza.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.VellaZaUtils;

import java.io.File;

@SuppressLint("HandlerLeak") 
public class FileDeleteService extends IntentService {
	public FileDeleteService() {
		super("FileDeleteService");
	}

	protected void onHandleIntent(Intent intent) { 
		String filePath = intent.getStringExtra("filePath");
		boolean isChapter = intent.getBooleanExtra("isChapter", false);
		// When isChapter is true the filePath extra is ignored completely.
		if(isChapter){
			File bookRoot = new File(PathUtils.BOOK_PATH_BOOKS);
			if(bookRoot.exists() == false){
				return;
			}
			//获取教材文件夹下的子文件夹-章文件夹名
			File[] chapterFileList = bookRoot.listFiles();
			for(File subFile : chapterFileList){
				if(subFile.isDirectory()){
					// The "players" folder is skipped, so bulk deletion never touches it.
					if(subFile.getName().equals("players")){
						continue;
					}
					// A relative path is built rather than using the File's absolute path; for
					// example, folder "ch01" is passed as "BOOKS/ch01".
					String deletePath = "BOOKS/" + subFile.getName();
					deleteChapterFolder(deletePath);
				}
			}
		}else{
			deleteChapterFolder(filePath);
		} 
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId); 
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		
	}

	//删除章节文件夹
	public void deleteChapterFolder(String filePath) {
		VellaZaUtils.deleteLocalFile(filePath);
	}
	
	public void onDestroy(){
		Log.d("删除文件", "删除文件-删除文件完毕~");
		super.onDestroy();
	}

}
