/*
 * Opens the system image picker as soon as it starts, copies the chosen image into the upload
 * folder under the question ID and uploads it with the test and question IDs. On a "200" reply it
 * returns the "info" object to the caller as the "json" extra with RESULT_OK. Every other outcome
 * finishes without setting a result here, so the caller sees the default cancelled result.
 */
package com.vellaza.activity.section;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.util.DownloadUtils;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.des.DES;
import com.vellaza.db.service.bean.user.UserTestAnswer;
import com.vellaza.volley.VellaZaRequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课本内容 为测试题选择图片并上传，上传结果以"json"返回给页面
 * 
 */
public class BookSectionUploadPictureActivity extends BaseActivity {

	// 选择图片请求码
	private static final int SELECT_PICTURE = 1;

	// 图片所属的题目
	private UserTestAnswer item = null;

	// 加载提示框
	private LoadingDialogUtil loadingDialog = null;

	/**
	 * 图片上传回调
	 */
	private RequestCallBack<String> uploadCallBack = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			loadingDialog.dismiss();
			try {
				JSONObject response = new JSONObject(responseInfo.result);
				// Any other code shows code_msg and still finishes below.
				if ("200".equals(response.getString("code"))) {
					// 页面的loadingImg按questionID显示imageUrl
					Intent data = new Intent();
					data.putExtra("json", response.getJSONObject("info").toString());
					setResult(RESULT_OK, data);
					Log.d("保存答题结果", "图片上传成功" + responseInfo.result);
				} else {
					Toast.makeText(BookSectionUploadPictureActivity.this, response.getString("code_msg"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached after success, a server error code and a parse failure alike, so the screen
			// closes after every reply.
			finish();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			loadingDialog.dismiss();
			Toast.makeText(BookSectionUploadPictureActivity.this, "图片上传失败,请重试.", Toast.LENGTH_SHORT).show();
			// Finishes without a result, so the caller sees a cancellation.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initEvents();
		// A restored instance skips the picker so that recreation does not open it a second time.
		if (savedInstanceState == null) {
			// 进入即选择图片
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, SELECT_PICTURE);
		}
	}

	protected void initViews() {
		setTitle("上传图片");
		// Required, because uploadPicture reads the test and question IDs from it.
		item = (UserTestAnswer) getIntent().getSerializableExtra("item");
	}

	protected void initEvents() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != SELECT_PICTURE) {
			return;
		}
		// A cancelled picker or missing data ends the activity without an upload.
		if (resultCode == RESULT_OK && data != null) {
			uploadPicture(data.getData());
		} else {
			// 没有选择图片
			finish();
		}
	}

	/**
	 * 复制选择的图片到上传目录后上传
	 * 
	 * @param uri
	 */
	private void uploadPicture(Uri uri) {
		File folder = new File(PathUtils.ROOT_PATH_UPLOAD);
		folder.mkdirs();
		// The file is named after the question ID, so a later upload for the same question
		// overwrites the earlier copy.
		File file = new File(folder, item.getQuestionID() + PathUtils.PICTURE_FILE_SUFFIX);
		try {
			// 复制后关闭两个流
			DES.doCopy(getContentResolver().openInputStream(uri), new FileOutputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "图片读取失败,请重新选择.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		RequestParams params = new RequestParams();
		params.addBodyParameter("testID", item.getTestID());
		params.addBodyParameter("questionID", item.getQuestionID());
		params.addBodyParameter("file", file);
		// Shown only after the copy succeeds, so a read failure never shows the dialog.
		loadingDialog = LoadingDialogUtil.createSquareDialog(this, "正在上传...");
		loadingDialog.show();
		new DownloadUtils(this).upload(params, VellaZaRequestQueue.getUrlFromResources(this, R.string.upload_picture_api),
				uploadCallBack);
	}
}
