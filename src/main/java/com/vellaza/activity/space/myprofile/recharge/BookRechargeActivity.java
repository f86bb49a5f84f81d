/*
 * Takes a coin count from an input field, posts it as {"money": n} to the recharge API, and shows
 * the returned payment status both in a text view and as a toast. The pay button's listener checks
 * the input, then recharge checks connectivity, shows the shared loading dialog and sends the
 * request. sucListener and errListener both dismiss that dialog. showResult matches the status
 * against the PathUtils.RECHARGE_* constants.
 */
package com.vellaza.activity.space.myprofile.recharge;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.PathUtils;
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
 * @ClassName: BookRechargeActivity
 * @Description: 学币充值：输入学币数后支付，按支付结果码（PathUtils.RECHARGE_*）提示结果
 * 
 */
public class BookRechargeActivity extends BaseActivity {

	// 充值学币数
	private EditText moneyView;
	// 支付结果
	private TextView resultView;

	// 输入为空时的抖动动画
	private Animation anim = null;

	// 加载提示框
	private LoadingDialogUtil loadingDialog = null;

	/**
	 * 支付按钮监听
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String money = moneyView.getText().toString();
			// isNull runs first, so parseInt never sees a blank string. Blank input, "0" or "00"
			// shakes the field and toasts instead of sending anything.
			if (VellaZaUtils.isNull(money) || Integer.parseInt(money) == 0) {
				moneyView.startAnimation(anim);
				Toast.makeText(getApplicationContext(), "请输入充值学币数.", Toast.LENGTH_SHORT).show();
			} else {
				recharge(Integer.parseInt(money));
			}
		}
	};

	/**
	 * 支付结果监听
	 */
	private HttpSucListener<JSONObject> sucListener = new HttpSucListener<JSONObject>(this) {
		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			// The dialog is non-null because recharge created and showed it before posting.
			loadingDialog.dismiss();
			try {
				String code = response.getString("code");
				// Only code "200" carries info.resultStatus. Other codes show code_msg, and a
				// JSONException is only logged, leaving the screen unchanged.
				if ("200".equals(code)) {
					showResult(response.getJSONObject("info").getInt("resultStatus"));
				} else {
					Toast.makeText(BookRechargeActivity.this, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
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
			// The dialog is dismissed before the base listener reports the error, so it is already
			// gone when the report appears.
			loadingDialog.dismiss();
			super.onErrorResponse(error);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_recharge);
		gestureDetector = new GestureDetector(this, onGestureListener);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		setTitle("充值");
		moneyView = (EditText) findViewById(R.id.recharge_money);
		resultView = (TextView) findViewById(R.id.recharge_result);
		anim = AnimationUtils.loadAnimation(this, R.anim.shake);
	}

	@Override
	protected void initEvents() {
		Button pay = (Button) findViewById(R.id.recharge_pay);
		pay.setOnClickListener(listener);
	}

	/**
	 * 提交充值
	 * 
	 * @param money
	 *            学币数
	 */
	private void recharge(int money) {
		// Building the JSONObject from this map gives a body such as {"money":50}.
		Map<String, Integer> params = new HashMap<String, Integer>();
		params.put("money", money);

		HttpConnectionUtils connection = new HttpConnectionUtils(this, sucListener, errListener);
		// Without a connection nothing is sent and no dialog is shown, so neither listener fires.
		if (connection.isConnect()) {
			// The dialog is created once and reused on later taps.
			if (loadingDialog == null) {
				loadingDialog = LoadingDialogUtil.createSquareDialog(this, "正在支付...");
			}
			loadingDialog.show();
			connection.post(VellaZaRequestQueue.getUrlFromResources(this, R.string.recharge_api),
					new JSONObject(params));
		} else {
			Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 按支付结果码提示用户
	 * 
	 * @param status
	 */
	private void showResult(int status) {
		String result;
		// Because these are switch case labels, the RECHARGE_* values must be compile-time int
		// constants. Any status not listed, for example one the server adds later, gets the
		// "result unknown, check the balance later" message.
		switch (status) {
		case PathUtils.RECHARGE_SUC:
			result = "充值成功.";
			break;
		case PathUtils.RECHARGE_WAITING:
			result = "支付结果确认中.";
			break;
		case PathUtils.RECHARGE_CANCLE:
			result = "已取消支付.";
			break;
		case PathUtils.RECHARGE_CONNECTION_FAIL:
			result = "网络连接出错,请重试.";
			break;
		case PathUtils.RECHARGE_FAIL:
			result = "支付失败,学币未到账.";
			break;
		default:
			result = "支付结果未知,请稍后查看余额.";
			break;
		}
		resultView.setText(result);
		showShortToast(result);
	}
}
