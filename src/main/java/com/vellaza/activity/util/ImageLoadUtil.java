/*
 * Shows and stores book covers and user avatars. Each load method chooses by what it has: with no
 * URL and no name it shows a default picture, with only a URL it fetches from the server through
 * Volley, and with a local name it reads a file already on disk. The save methods fetch through
 * the shared Volley queue and write the bitmap as JPEG under the book or head folder. They return
 * the target path at once, before the write happens. Book images come from their own picture
 * server address, and the constructor picks live or test addresses from the application's flag.
 */
package com.vellaza.activity.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.vellaza.R;
import com.vellaza.activity.application.VellaZaApplication;
import com.vellaza.volley.VellaZaRequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类，用于特定界面的图片显示
 */
public class ImageLoadUtil {

	/**
	 * 图片的存储格式 .JPEG
	 */
	public static final String IMAGE_SUFFIX = ".JPEG";

	/**
	 * 请求图标
	 */
	public static final int BOOK_TYPE = 1;

	/**
	 * 请求头像
	 */
	public static final int HEAD_TYPE = 2;

	private Activity activity;

	private String serverURL;

	private String bookPicServerURL;

	/**
	 * Both addresses are first read from resources and then re-set by the test-server flag when
	 * the application context is a VellaZaApplication; otherwise the first values stand. In that
	 * branch serverURL is read with getString directly rather than through getUrlFromResources.
	 */
	public ImageLoadUtil(Activity activity) {
		this.activity = activity;
		this.serverURL = VellaZaRequestQueue.getUrlFromResources(activity,
				R.string.server_id);
		this.bookPicServerURL = VellaZaRequestQueue.getUrlFromResources(activity,
				R.string.book_pic_server_id);

		Context applicationContext = activity.getApplicationContext();
		if (applicationContext instanceof VellaZaApplication) {
			VellaZaApplication application = (VellaZaApplication) applicationContext;
			if (application.isTempTestServer()) {// 切换到测试服务器,
				serverURL = activity.getResources().getString(
						R.string.test_server_id);
				bookPicServerURL = VellaZaRequestQueue.getUrlFromResources(
						activity, R.string.test_book_pic_server_id);
			} else {
				serverURL = activity.getResources().getString(
						R.string.server_id);
				bookPicServerURL = VellaZaRequestQueue.getUrlFromResources(
						activity, R.string.book_pic_server_id);
			}
		}

	}

	/**
	 * 主要用于个人头像的显示
	 * 
	 * @param imageView
	 * @param iamgeUrl
	 * @param iamgeName
	 * @param width
	 * @param height
	 */
	public void loadUserImageByVolley(ImageView imageView, String iamgeUrl,
			String iamgeName, int width, int height) {

		// 既无地址也无图片默认新建的
		if (iamgeUrl == null && iamgeName == null) {
			imageView.setBackgroundResource(R.drawable.user_default_img);
			return;
		}

		// 数据库中图片为空并且之前也没下载过图片
		if (iamgeName == null) {
			// With only a URL the avatar is fetched and shown, using the default avatar while
			// loading and the error avatar on failure; nothing is written to disk on this path.
			loadImageByVolley(imageView, iamgeUrl, width, height,
					R.drawable.user_default_img, R.drawable.user_default_error,
					HEAD_TYPE);
		} else {
			// Avatars live at HEAD_PATH + name + ".JPEG", the same path that saveHeadImage
			// returns, so a saved avatar is found here by its name alone.
			File file = new File(PathUtils.HEAD_PATH + iamgeName + IMAGE_SUFFIX);
			// 数据库中有地址信息，并且本地已经下载了图片
			if (file.exists()) {
				Bitmap readBitMap = VellaZaUtils.readBitMap(this.activity,
						PathUtils.HEAD_PATH + iamgeName + IMAGE_SUFFIX);
				imageView.setImageBitmap(readBitMap);
			} else {
				// 数据表中有地址信息，但是本地没有下载图片
				VellaZaUtils.setBackgroundResource(this.activity, imageView,
						R.drawable.user_default_img);
			}
		}

	}

	/**
	 * 主要用户书本封面的显示
	 * 
	 * @param icon
	 *            显示封面的image控件
	 * @param imagePath
	 *            服务器图片地址
	 * @param imageName
	 *            图片名称
	 * @param width
	 *            压缩宽度
	 * @param height
	 *            压缩高度
	 */
	public void loadBookImageByVolley(ImageView icon, String imagePath,
			String imageName, int width, int height) {

		// 既无地址也无图片默认新建的
		if (imagePath == null && imageName == null) {
			icon.setBackgroundResource(R.drawable.book_default);
			return;
		}

		// 数据库中图片为空并且之前也没下载过图片
		if (imageName == null) {
			loadImageByVolley(icon, imagePath, width, height,
					R.drawable.book_default, R.drawable.book_default_err,
					BOOK_TYPE);
		} else {
			// Covers are read from BOOK_PATH_ENCRYPT + name with no suffix added; a null result
			// shows the default cover.
			Bitmap readBitMap = VellaZaUtils.readBitMap(this.activity,
					PathUtils.BOOK_PATH_ENCRYPT + imageName);
			// 数据库中有地址信息，并且本地已经下载了图片
			if (readBitMap == null) {
				icon.setBackgroundResource(R.drawable.book_default);
			} else {
				// Scales to exactly width x height, so the picture is stretched if its aspect
				// ratio differs.
				readBitMap = Bitmap.createScaledBitmap(readBitMap, width,
						height, true);
				icon.setImageBitmap(readBitMap);
			}
		}
	}

	/**
	 * 保存头像信息
	 * 
	 * @param iamgeName
	 *            本地图片名称
	 * @param url
	 *            请求地址
	 * @param width
	 *            压缩宽度
	 * @param height
	 *            压缩高度
	 * @return 文件保存地址
	 */
	public String saveHeadImage(String iamgeName, String url, int width,
			int height) {
		saveImage(null, iamgeName, url, width, height, HEAD_TYPE);

		// The path is returned at once, while the file is written later in the Volley callback, so
		// it may not exist yet when the caller first reads it.
		return PathUtils.HEAD_PATH + iamgeName + IMAGE_SUFFIX;
	}

	/**
	 * 保存书本图片信息
	 * 
	 * @param bookName
	 *            书本目录名称
	 * @param iamgeName
	 *            图片名字
	 * @param url
	 *            请求地址
	 * @param width
	 *            压缩宽度
	 * @param height
	 *            压缩高度
	 * @return 文件保存地址
	 */
	public String saveBookImage(String bookName, String iamgeName, String url,
			int width, int height) {
		saveImage(bookName, iamgeName, url, width, height, BOOK_TYPE);

		// Matches the path that createImage builds for BOOK_TYPE: BOOK_PATH, then the book folder,
		// then name + ".JPEG".
		return PathUtils.BOOK_PATH + bookName + "/" + iamgeName + IMAGE_SUFFIX;
	}

	/**
	 * 下载可用图片并保存
	 * 
	 * @param bookName
	 * @param iamgeName
	 * @param uploadImageUrl
	 * @param type
	 *            0表示默认，1表示图书，2表示头像
	 */
	private void saveImage(final String bookName, final String iamgeName,
			final String uploadImageUrl, int width, int height, final int type) {
		// 创建一个请求
		String imageServerURL = "";
		// Book images use bookPicServerURL and every other type uses serverURL; uploadImageUrl is
		// appended as given, with no leading "/" check.
		if (type == BOOK_TYPE) {
			imageServerURL = this.bookPicServerURL;
		} else {
			imageServerURL = this.serverURL;
		}
		// Volley decodes the response scaled to fit width by height in RGB_565; the error listener
		// is null, so a failed request writes nothing and reports nothing.
		ImageRequest imageRequest = new ImageRequest(
				imageServerURL + uploadImageUrl,

				// 请求成功回调监听
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {

						FileOutputStream fos = null;

						try {
							// 先判断是否存在sd卡
							if (HaveSdCardUtil.hasSdcard()) {
								// 创建Home
								createHomeDir(type);

								// 创建图片，并写入数据
								File newImage = createImage(type, bookName,
										iamgeName);

								// createImage has just deleted any old file and made an empty one,
								// so the stream writes a fresh image.
								fos = new FileOutputStream(newImage);
								// 把数据写入文件中
								response.compress(Bitmap.CompressFormat.JPEG,
										100, fos);

								fos.flush();
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// Closing again in finally covers the case where compress or flush
							// throws; a second close on a FileOutputStream that is already closed
							// has no effect.
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				},
				width,
				height,
				Bitmap.Config.RGB_565,
				null);
		// 将创建好的request添加到requestQueue中
		VellaZaRequestQueue.getInstance(this.activity).getRequestQueue()
				.add(imageRequest);
	}

	/**
	 * 主动拉去服务器信息进行显示
	 * 
	 * @param imageView
	 *            显示图片的image控件
	 * @param iamgePath
	 *            服务器请求图片地址
	 * @param width
	 *            压缩个宽度大小
	 * @param height
	 *            压缩个高度大小
	 * @param defalutImageId
	 *            下载中显示图片
	 * @param errorImageId
	 *            错误显示图片
	 * @param type
	 *            1表示图书，2表示头像
	 */
	private void loadImageByVolley(ImageView imageView, String iamgePath,
			int width, int height, int defalutImageId, int errorImageId, int type) {
		RequestQueue requestQueue = VellaZaRequestQueue.getInstance(
				this.activity).getRequestQueue();
		// 创建ImageLoader对象，传入不做缓存的ImageCache对象
		ImageLoader iamgeLoader = new ImageLoader(requestQueue,
				new ImageLoader.ImageCache() {
					@Override
					public Bitmap getBitmap(String iamgeUrl) {
						return null;
					}

					@Override
					public void putBitmap(String iamgeUrl, Bitmap bitmap) {
					}
				});
		// 加载图片时的提示和错误图片的设置
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
				defalutImageId, errorImageId);

		// 防止前面不带"/",导致出错
		if (!iamgePath.startsWith(File.separator)) {
			iamgePath = File.separator + iamgePath;
		}

		String imageServerURL = "";
		if (type == BOOK_TYPE) {
			imageServerURL = this.bookPicServerURL;
		} else {
			imageServerURL = this.serverURL;
		}
		// 传入要请求的地址和图片大小
		// 如果想要获取原始大小的地址的话，宽度和高度都传入0就可以了
		// 如果只想把图片的宽度压缩到100，而高度不变，那么可以将width指定为100，height指定为0就可以了
		iamgeLoader.get(imageServerURL + iamgePath, listener, width,
				height);
	}

	/**
	 * 创建图片对应目录
	 * 
	 * @param type
	 *            0表示默认，1表示图书，2表示头像
	 */
	private void createHomeDir(int type) {

		File file = null;
		// Any type other than BOOK_TYPE or HEAD_TYPE leaves file null, and then no folder is
		// created.
		switch (type) {
		case BOOK_TYPE:
			file = new File(PathUtils.BOOK_PATH);
			break;
		case HEAD_TYPE:
			file = new File(PathUtils.HEAD_PATH);
			break;
		default:
			break;
		}
		// 判断目录是否存在
		if (file != null && !file.exists()) {
			// 创建目录
			file.mkdirs();
		}
	}

	/**
	 * 创建图片文件
	 * 
	 * @param type
	 *            0表示默认，1表示图书，2表示头像
	 * @param bookName
	 *            当type=1时bookName有效
	 * @param iamgeName
	 *            图片名字
	 */
	private File createImage(int type, String bookName, String iamgeName) {

		File file = null;
		switch (type) {
		case BOOK_TYPE:
			file = new File(PathUtils.BOOK_PATH + bookName + "/" + iamgeName
					+ IMAGE_SUFFIX);
			break;
		case HEAD_TYPE:
			file = new File(PathUtils.HEAD_PATH + iamgeName + IMAGE_SUFFIX);
			break;
		default:
			break;
		}
		// 判断图片是否存在
		if (file != null && file.exists()) {
			// 图片存在删除原有图片
			file.delete();
		}

		try {
			// 创建图片
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}
}
