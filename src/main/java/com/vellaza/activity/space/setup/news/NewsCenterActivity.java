/*
 * Fetches the user's messages once when the screen opens and lists each one with its title,
 * content and date. onCreate calls loadNews only after initViews, because the listeners write into
 * listView. loadNews creates and shows the loading dialog, and both listeners dismiss it. When no
 * adapter is set or rows is empty, the list shows its empty view.
 */
package com.vellaza.activity.space.setup.news;

import android.os.Bundle;
import android.view.GestureDetector;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.volley.VellaZaRequestQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: NewsCenterActivity
 * @Description: 消息中心：用户的消息（标题、内容、时间），没有消息时显示空页面
 * 
 */
public class NewsCenterActivity extends BaseActivity {

	// 消息列表
	private ListView listView = null;

	// 加载提示框
	private LoadingDialogUtil loadingDialog = null;

	/**
	 * 消息列表监听
	 */
	private HttpSucListener<JSONObject> sucListener = new HttpSucListener<JSONObject>(this) {
		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			// The dialog is non-null because loadNews created it before sending the request.
			loadingDialog.dismiss();
			try {
				String code = response.getString("code");
				if ("200".equals(code)) {
					// Every row needs title, content and createDate. A missing key throws, which
					// ends the loop before setAdapter runs, so the list keeps its empty view.
					JSONArray rows = response.getJSONArray("rows");
					List<Map<String, String>> items = new ArrayList<Map<String, String>>();
					for (int i = 0; i < rows.length(); i++) {
						JSONObject row = rows.getJSONObject(i);
						Map<String, String> item = new HashMap<String, String>();
						item.put("title", row.getString("title"));
						item.put("content", row.getString("content"));
						item.put("createDate", row.getString("createDate"));
						items.add(item);
					}
					// The three keys map in order to the three TextViews of news_item.
					listView.setAdapter(new SimpleAdapter(NewsCenterActivity.this, items, R.layout.news_item,
							new String[] { "title", "content", "createDate" },
							new int[] { R.id.news_item_title, R.id.news_item_content, R.id.news_item_date }));
				} else {
					// Any other code only toasts code_msg and leaves the list as it was.
					Toast.makeText(NewsCenterActivity.this, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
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
			// The dialog is dismissed before the base listener reports the error.
			loadingDialog.dismiss();
			super.onErrorResponse(error);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, onGestureListener);
		setContentView(R.layout.news_center);
		initViews();
		initEvents();
		loadNews();
	}

	@Override
	protected void initViews() {
		setTitle("消息中心");
		listView = (ListView) findViewById(R.id.news_center_list);
		listView.setEmptyView(findViewById(R.id.news_center_empty));
	}

	@Override
	protected void initEvents() {

	}

	/**
	 * 加载消息
	 */
	private void loadNews() {
		HttpConnectionUtils connection = new HttpConnectionUtils(this, sucListener, errListener);
		if (connection.isConnect()) {
			loadingDialog = LoadingDialogUtil.createSquareDialog(this, "正在加载...");
			loadingDialog.show();
			connection.get(VellaZaRequestQueue.getUrlFromResources(this, R.string.news_list_api));
		} else {
			Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}
}
