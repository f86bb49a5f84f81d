/*
 * Validates phone and password, then posts the phone and the MD5 password to the register API with
 * the site ID added as a query parameter. On a "200" code it opens the login screen with loginType
 * "auto" and the entered credentials. The click listener keeps phone and password in fields
 * because the success listener reads them later to build that intent. The loading dialog is
 * created once, shown for each request and dismissed by both listeners.
 */
package com.vellaza.activity.login.register;

import android.content.Intent;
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
import com.vellaza.activity.login.VellaZaLogin;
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
 * @ClassName: RegisterActivity
 * @Description: 用户注册界面，注册成功后到登录页自动登录
 * 
 */
public class RegisterActivity extends BaseActivity {

	// 手机号（账号）
	private EditText phoneView;
	// 密码
	private EditText passwordView;

	// 输入为空时的抖动动画
	private Animation anim = null;

	// 加载提示框
	private LoadingDialogUtil loadingDialog = null;

	/**
	 * Written on each click before register runs, so the success listener sees the values entered
	 * when the user submitted.
	 */
	private String phone;
	private String password;

	/**
	 * 注册按钮监听
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			phone = phoneView.getText().toString();
			password = passwordView.getText().toString();

			// Phone is checked first, so when both are blank only the phone field shakes.
			if (VellaZaUtils.isNull(phone)) {
				// 账号为空则抖动
				phoneView.startAnimation(anim);
				Toast.makeText(getApplicationContext(), "用户账号不能为空.", Toast.LENGTH_SHORT).show();
			} else if (VellaZaUtils.isNull(password)) {
				passwordView.startAnimation(anim);
				Toast.makeText(getApplicationContext(), "密码不能为空.", Toast.LENGTH_SHORT).show();
			} else {
				register();
			}
		}
	};

	/**
	 * 注册监听
	 */
	private HttpSucListener<JSONObject> sucListener = new HttpSucListener<JSONObject>(this) {
		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			loadingDialog.dismiss();
			try {
				String code = response.getString("code");
				if ("200".equals(code)) {
					// 到登录页用注册的账号密码自动登录
					Intent intent = new Intent(RegisterActivity.this, VellaZaLogin.class);
					// The typed password is passed here, not its MD5 digest.
					intent.putExtra("loginType", "auto");
					intent.putExtra("userName", phone);
					intent.putExtra("password", password);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					// Finishing removes the register screen from the back stack once the login
					// screen takes over.
					finish();
				} else {
					Toast.makeText(RegisterActivity.this, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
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
			// Dismissed before the parent handler runs, so the dialog closes on every failure.
			loadingDialog.dismiss();
			super.onErrorResponse(error);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		gestureDetector = new GestureDetector(this, onGestureListener);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		setTitle("注册");
		phoneView = (EditText) findViewById(R.id.register_phone);
		passwordView = (EditText) findViewById(R.id.register_password);
		anim = AnimationUtils.loadAnimation(this, R.anim.shake);
	}

	@Override
	protected void initEvents() {
		Button submit = (Button) findViewById(R.id.register_submit);
		submit.setOnClickListener(listener);
	}

	/**
	 * 提交注册，参数为 phone 和 MD5 后的 password
	 */
	private void register() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("password", new MD5Util().GetMD5Code(password));

		HttpConnectionUtils connection = new HttpConnectionUtils(this, sucListener, errListener);
		if (connection.isConnect()) {
			// Created on the first attempt that has a connection, then reused.
			if (loadingDialog == null) {
				loadingDialog = LoadingDialogUtil.createSquareDialog(this, "正在注册...");
			}
			loadingDialog.show();

			String url = VellaZaRequestQueue.getUrlFromResources(this, R.string.register_api);
			// "?" is appended directly, so the resource url must have no query of its own: for
			// example U becomes U?siteID= followed by the site ID.
			url += "?siteID=" + VellaZaUtils.getSiteID(this);
			connection.post(url, new JSONObject(params));
		} else {
			// When offline, nothing is posted and no dialog appears.
			Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}
}
