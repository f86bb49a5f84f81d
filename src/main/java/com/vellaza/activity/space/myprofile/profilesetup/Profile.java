/*
 * Lets the user pick an image, scales it to a square head, writes it as JPEG into the upload
 * folder and uploads it. Only when the server answers code "200" does saveHead move that file to
 * the head path, store the returned URL and broadcast the new bitmap. The head and uploadFile
 * fields carry the picked image from uploadHead to saveHead, so saveHead depends on uploadHead
 * having run for the same pick. The User comes from the intent under "user", and its phone names
 * both files.
 */
package com.vellaza.activity.space.myprofile.profilesetup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.util.BroadCastUtils;
import com.vellaza.activity.util.DownloadUtils;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.db.service.bean.user.User;
import com.vellaza.db.service.user.UserService;
import com.vellaza.volley.VellaZaRequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: Profile
 * @Description: 头像设置：选择图片上传，成功后保存为本地头像并通知个人空间更新
 * 
 */
public class Profile extends BaseActivity {

	// 选择图片请求码
	private static final int SELECT_PICTURE = 1;

	// 头像大小
	private static final int HEAD_SIZE = 200;

	// 当前用户
	private User user = null;

	// 头像显示控件
	private ImageView headView = null;

	// 选择的头像
	private Bitmap head = null;

	// 待上传的头像文件
	private File uploadFile = null;

	// 加载提示框
	private LoadingDialogUtil loadingDialog = null;

	/**
	 * 头像上传回调
	 */
	private RequestCallBack<String> uploadCallBack = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// The dialog was created and shown in uploadHead before the request went out, so it is
			// non-null here; it is dismissed first so it closes whatever the response holds.
			loadingDialog.dismiss();
			try {
				JSONObject response = new JSONObject(responseInfo.result);
				// The code is compared as a string. Any other value shows the server's code_msg,
				// and a missing key or an unparsable body falls into the catch with a generic
				// failure toast.
				if ("200".equals(response.getString("code"))) {
					saveHead(response.getJSONObject("info").getString("imageUrl"));
				} else {
					Toast.makeText(Profile.this, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(Profile.this, "头像上传失败,请重试.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			loadingDialog.dismiss();
			Toast.makeText(Profile.this, "头像上传失败,请重试.", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, onGestureListener);
		setContentView(R.layout.profile);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		setTitle("头像设置");
		user = (User) getIntent().getSerializableExtra("user");
		headView = (ImageView) findViewById(R.id.profile_head);
		if (user != null) {
			ImageLoadUtil image = new ImageLoadUtil(this);
			image.loadUserImageByVolley(headView, user.getImageUrl(), user.getPhone(), HEAD_SIZE, HEAD_SIZE);
		}
	}

	@Override
	protected void initEvents() {
		Button select = (Button) findViewById(R.id.profile_select);
		select.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, SELECT_PICTURE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns a result other than RESULT_OK or null data, so nothing changes
		// and the current head stays.
		if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null) {
			uploadHead(data.getData());
		}
	}

	/**
	 * 把选择的图片缩放为头像大小，存为JPEG后上传
	 * 
	 * @param uri
	 */
	private void uploadHead(Uri uri) {
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			Bitmap picture = BitmapFactory.decodeStream(is);
			is.close();
			// The scaling ignores aspect ratio: a 400x300 picture becomes 200x200, so its width is
			// halved and its height cut to two thirds.
			head = Bitmap.createScaledBitmap(picture, HEAD_SIZE, HEAD_SIZE, true);
			// 先存到上传目录，上传成功后才作为头像
			File folder = new File(PathUtils.ROOT_PATH_UPLOAD);
			folder.mkdirs();
			// The file name is the phone plus the image suffix, so each pick overwrites the same
			// upload file for that user.
			uploadFile = new File(folder, user.getPhone() + ImageLoadUtil.IMAGE_SUFFIX);
			FileOutputStream fos = new FileOutputStream(uploadFile);
			head.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "图片读取失败,请重新选择.", Toast.LENGTH_SHORT).show();
			// Returning here skips both the preview and the upload when reading the picture or
			// writing the file fails.
			return;
		}
		// The preview is set before the server answers; if the upload then fails, the preview
		// stays while the stored image URL and the head file are left as they were.
		headView.setImageBitmap(head);

		RequestParams params = new RequestParams();
		params.addBodyParameter("file", uploadFile);
		// The dialog is created once and reused for later picks.
		if (loadingDialog == null) {
			loadingDialog = LoadingDialogUtil.createSquareDialog(this, "正在上传...");
		}
		loadingDialog.show();
		// The upload runs asynchronously, and its result comes back through uploadCallBack.
		new DownloadUtils(this).upload(params, VellaZaRequestQueue.getUrlFromResources(this, R.string.upload_head_api),
				uploadCallBack);
	}

	/**
	 * 上传成功：保存为本地头像，更新头像地址，通知个人空间显示新头像
	 * 
	 * @param imageUrl
	 *            服务器上的头像地址
	 */
	private void saveHead(String imageUrl) {
		File headFile = new File(PathUtils.HEAD_PATH + user.getPhone() + ImageLoadUtil.IMAGE_SUFFIX);
		// Parent folders are created and any old head is deleted so that renameTo has a free
		// target; renaming moves the already encoded JPEG instead of writing it a second time.
		headFile.getParentFile().mkdirs();
		headFile.delete();
		uploadFile.renameTo(headFile);

		// Both the in-memory user and the stored record get the new URL.
		user.setImageUrl(imageUrl);
		new UserService(this).updateImageUrl(user);

		Intent intent = new Intent(BroadCastUtils.updateuserinfo);
		// The scaled 200x200 bitmap travels in the broadcast, so receivers can show it without
		// reading the file.
		intent.putExtra("bitmap", head);
		sendBroadcast(intent);
		Toast.makeText(this, "头像已更新.", Toast.LENGTH_SHORT).show();
	}
}
