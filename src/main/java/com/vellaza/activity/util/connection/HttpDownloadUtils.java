/*
 * Downloads a list of zip files one after another, unpacks each into a folder under the encrypt
 * directory and reports progress to a Handler. The download(parentName, items) entry checks
 * connectivity, then starts the per-URL download at index 0. Each success callback unzips its file
 * and starts the next index, so files are fetched strictly in order and items must stay unchanged
 * until the chain ends. The Handler gets DOWNLOAD_ING with index, length and percent while
 * loading, DOWNLOAD_SUC once after the last file is unpacked, and DOWNLOAD_FAIL when there is no
 * network or any download fails, which stops the chain.
 */
package com.vellaza.activity.util.connection;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.vellaza.R;
import com.vellaza.activity.util.DownloadUtils;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.ZipUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * http文件下载公共类
 */
public class HttpDownloadUtils {

    /**
     * Message codes sent to the handler; callers compare msg.what against these.
     */
    public static final int DOWNLOAD_SUC = 1;
    
    public static final int DOWNLOAD_ING = 2;
    
    public static final int DOWNLOAD_FAIL = 3;
    
    private Context context;
    
    private Handler handler;
    
    /**
     * Kept so each success callback can read the URL for the next index.
     */
    private JSONArray items = null;

    private boolean isEncrypt = false;
    
    private boolean isMix = false;
    
    private boolean isToc = false;
    
    /**
     * Progress updates share the single bundle, so every DOWNLOAD_ING message carries the same
     * Bundle object, overwritten on each update.
     */
    private Message msg = null;
    
    private Bundle bundle = new Bundle();
    
    /**
     * constructors
     * @param context
     * @param handler
     */
    public HttpDownloadUtils(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        msg = handler.obtainMessage();
    } 
    
    /**
     * 通过url获取文件并下载
     * @param items
     * @param parentName
     */
    public void download(String parentName, JSONArray items) {
        this.items = items;
        // A null or empty array sends no message, so in that case the handler never hears back.
        if (items != null && items.length() != 0) {
            HttpConnectionUtils hc = new HttpConnectionUtils(context);
            if (hc.isConnect()) {
                try {
                    String url = items.getString(0);
                    // A JSONException on the first URL is only printed; no failure message reaches
                    // the handler.
                    download(parentName, url, 0, items.length());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(context, R.string.connection_close, Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessage(DOWNLOAD_FAIL);
            } 
        }
    }
    
    /**
     * 通过url获取文件并下载
     * @param items
     * @param parentName
     */
    public void download(String parentName, JSONArray items, boolean isEncrypt, boolean isMix, boolean isToc) {
        // The flags stay set on this instance and also shape the unzip target of later download
        // calls.
        this.isEncrypt = isEncrypt;
        this.isMix = isMix;
        this.isToc = isToc;
        download(parentName, items);
    }
    
    /**
     * 通过url,开始下载文件
     * @param url
     * @param index
     * @param length
     */
    public void download(String parentName, String url, final int index, final int length) {
        // The file name is the text after the last slash; for example, ".../books/a1.zip" gives
        // "a1.zip".
        String fileName = url.substring(url.lastIndexOf("/")).replaceAll("/", "");
        DownloadUtils downloadUtils = new DownloadUtils(context);
        String folderPath = PathUtils.BOOK_PATH + "encrypt/";
        if (parentName != null) {
            folderPath += parentName + File.separator;
        }
        downloadUtils.download(url, folderPath, fileName, new HttpRequestCallBack<File>() {

            @Override
            public void onSuccess(ResponseInfo<File> respone) {
                ZipUtils.upZipFile(getFilePath(parentName, fileName), 
                        getfolderPath(parentName, fileName, index, length));
                // index is zero-based: with length 3, the success message goes out after index 2
                // is unpacked, while indices 0 and 1 each start the next download.
                if (index + 1 == length) {
                    handler.sendEmptyMessage(DOWNLOAD_SUC);
                }
                if (index + 1 < length) {
                    try {
                        String url = (String) items.get(index + 1);
                        HttpDownloadUtils.this.download(parentName, url, index + 1, length);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } 
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                Log.d("下载进度:", "下载进度：" + current + " / " + total + " | ：" + (index + 1) +  "/" + length);
                // The percentage is computed in long arithmetic before widening, so it is always
                // whole: 512 of 2048 bytes gives 25.0, and a total of 0 or less gives 0.
                double schedule = total > 0 ? current * 100 / total : 0;
                // Handler.obtainMessage does not return null, so in practice a new Message is
                // built for every progress update instead of reusing the one from the constructor.
                if (handler.obtainMessage(msg.what, msg.obj) != null) {
                    msg = new Message();
                }
                bundle.putInt("index", index);
                bundle.putInt("length", length);
                bundle.putDouble("schedule", schedule);
                
                msg.setData(bundle);
                msg.what = DOWNLOAD_ING;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Exception code 0 is shown as a timeout, 404 as a missing resource and 503 as an
                // unavailable server; any other code, or a null error, shows a general connection
                // error. Every branch then sends DOWNLOAD_FAIL, and no later file is fetched.
                if (error != null && error.getExceptionCode() == 0) {
                    Toast.makeText(context, R.string.connection_timeout, Toast.LENGTH_SHORT).show();
                }
                else if (error != null && error.getExceptionCode() == 404) {
                    Toast.makeText(context, R.string.connection_resource_none, Toast.LENGTH_SHORT).show();
                }
                else if (error != null && error.getExceptionCode() == 503) {
                    Toast.makeText(context, R.string.connection_none, Toast.LENGTH_SHORT).show();
                }
                else if (error != null) {
                    Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
                handler.sendEmptyMessage(DOWNLOAD_FAIL);
            }
        });
    }
    
    /**
     * 得到filePath
     * @param parentName
     * @param fileName
     * @return
     */
    private String getFilePath(String parentName, String fileName) {
        // Gives the zip's path relative to the book folder; for example, parent "b" and "a1.zip"
        // give "encrypt/b/a1.zip".
        String filePath = "encrypt/" + fileName;
        if (parentName != null) {
            filePath = "encrypt/" + parentName + File.separator + fileName;
        }
        return filePath;
    }
    
    /**
     * 得到文件夹路径
     * 
     * @param fileName
     * @return
     */
    private String getfolderPath(String parentName, String fileName, int index, int length) {
        // 没有指定解压方式时解压到压缩包所在的文件夹
        String parentPath = parentName == null ? "encrypt/" : "encrypt/" + parentName + File.separator;
        // Later checks override earlier ones. With isEncrypt set, "a1.zip" under parent "b"
        // unpacks to "encrypt/b/a1". isToc sends every file to "encrypt/b/tocs/". isMix sends only
        // the last file there, leaving earlier files with the isEncrypt or default target.
        String folderPath = parentPath;
        if (isEncrypt) {
            folderPath = parentPath + fileName.replace(".zip", "");
        }
        if (isToc) {
            folderPath = parentPath + "tocs/";
        }
        if (isMix && index + 1 == length) {
            folderPath = parentPath + "tocs/";
        }
        return folderPath;
    }
}
