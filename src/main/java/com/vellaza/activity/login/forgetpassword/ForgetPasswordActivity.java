/*
 * Takes a phone number and a new password, rejects blank input with a shake and a toast, and
 * otherwise posts the phone and the MD5 digest of the password to the reset API. The loading
 * dialog appears only after the network check passes, and both the success and error listeners
 * dismiss it. A "200" code finishes back to the login screen, while any other code shows the
 * server's code_msg and keeps the form open.
 */
package com.vellaza.activity.login.forgetpassword;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.MD5Util;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.volley.VellaZaRequestQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ForgetPasswordActivity
 * @Description: 找回密码：输入手机号和新密码重置，成功后回到登录页
 * 
 */
public class ForgetPasswordActivity extends BaseActivity {

	// 手机号（账号）
	private EditText phoneView;
	// 新密码
	private EditText passwordView;

	// 输入为空时的抖动动画
	private Animation anim = null;

	// 加载提示框
	private LoadingDialogUtil loadingDialog = null;

	/**
	 * 重置按钮监听
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String phone = phoneView.getText().toString();
			String password = passwordView.getText().toString();

			// Phone is checked before password, so when both are blank only the phone field
			// shakes.
			if (VellaZaUtils.isNull(phone)) {
				phoneView.startAnimation(anim);
				Toast.makeText(getApplicationContext(), "用户账号不能为空.", Toast.LENGTH_SHORT).show();
			} else if (VellaZaUtils.isNull(password)) {
				passwordView.startAnimation(anim);
				Toast.makeText(getApplicationContext(), "密码不能为空.", Toast.LENGTH_SHORT).show();
			} else {
				resetPassword(phone, password);
			}
		}
	};

	/**
	 * 重置密码监听
	 */
	private HttpSucListener<JSONObject> sucListener = new HttpSucListener<JSONObject>(this) {
		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			// The dialog was created and shown before the request was posted, so it exists by the
			// time a response arrives.
			loadingDialog.dismiss();
			try {
				String code = response.getString("code");
				if ("200".equals(code)) {
					Toast.makeText(ForgetPasswordActivity.this, "密码已重置,请用新密码登录.", Toast.LENGTH_SHORT).show();
					// 回到登录页
					finish();
					overridePendingTransition(R.anim.back_to_left_in, R.anim.back_to_right_out);
				} else {
					// Any code other than "200" leaves the user on this screen to correct the
					// input.
					Toast.makeText(ForgetPasswordActivity.this, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 请求失败：关闭提示框后提示原因
	 */
	private HttpErrListener errListener = new HttpErrListener(this) {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Dismissed first, so the dialog closes on every failure before the parent handler
			// reports it.
			loadingDialog.dismiss();
			super.onErrorResponse(error);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		gestureDetector = new GestureDetector(this, onGestureListener);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		setTitle("找回密码");
		phoneView = (EditText) findViewById(R.id.forget_password_phone);
		passwordView = (EditText) findViewById(R.id.forget_password_new);
		// Loaded once and reused by both fields' shake.
		anim = AnimationUtils.loadAnimation(this, R.anim.shake);
	}

	@Override
	protected void initEvents() {
		Button submit = (Button) findViewById(R.id.forget_password_submit);
		submit.setOnClickListener(listener);
	}

	/**
	 * 提交重置，参数为 phone 和 MD5 后的新 password
	 */
	private void resetPassword(String phone, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		// Only the MD5 digest is put in the request, so the typed password is never sent.
		params.put("password", new MD5Util().GetMD5Code(password));

		HttpConnectionUtils connection = new HttpConnectionUtils(this, sucListener, errListener);
		if (connection.isConnect()) {
			// Reused across attempts, so repeated taps never create a second dialog.
			if (loadingDialog == null) {
				loadingDialog = LoadingDialogUtil.createSquareDialog(this, "正在提交...");
			}
			loadingDialog.show();
			connection.post(VellaZaRequestQueue.getUrlFromResources(this, R.string.forget_password_api),
					new JSONObject(params));
		} else {
			// When offline, no dialog is shown and nothing is posted.
			Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}
}
