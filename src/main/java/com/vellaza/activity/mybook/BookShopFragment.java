/*
 * Shows the cloud bookshelf list, fetched from a server API with the site ID as a query parameter.
 * onActivityCreated looks up the views, wires the retry button and starts the first load. Each
 * load outcome shows one of three views: the list when rows come back, an empty view for zero
 * rows, and a failure view for no connection, an error response, a non-"200" code or malformed
 * JSON. Pull-to-refresh posts a delayed message whose handler reloads and stops the spinner.
 * Tapping a row opens the detail screen with that row's BookStore.
 */
package com.vellaza.activity.mybook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vellaza.R;
import com.vellaza.activity.base.BaseFragment;
import com.vellaza.activity.bookdetail.BookDetailActivity;
import com.vellaza.activity.mybook.adapter.MyBookStoreViewAdapter;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.service.bean.book.BookStore;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云书架片段
 * 
 * @classname BookShopFragment
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class BookShopFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * 刷新标识
	 */
	private final static int REFRESH_COMPLETE = 0X110;
	
	/**
	 * 书籍列表适配器
	 */
	private MyBookStoreViewAdapter listItemAdapter = null;

	/**
	 * 加载失败容器
	 */
	private LinearLayout connectionFailView = null;
	
	/**
	 * 无书籍画面
	 */
	private LinearLayout emptyView = null;
	
	/**
	 * 列表书籍列表
	 */
	private ArrayList<BookStore> listItem = null;
	
	/**
	 * 列表
	 */
	private ListView listView = null;

	/**
	 * 刷新布局
	 */
	private SwipeRefreshLayout mSwipeLayout = null;
	
	/**
	 * 处理消息返回线程
	 */
	private Handler mHandler = new Handler() {
		// Runs on the main thread after the refresh delay set in onRefresh.
		@Override
		public void handleMessage(Message msg) {
			// The spinner is turned off right after the reload call is made, not when its response
			// arrives.
			switch (msg.what) {
			case REFRESH_COMPLETE:
				// 加载请求
				loadBookData();
				// 停止刷新
				mSwipeLayout.setRefreshing(false);
				break;
			}
		}
	};
	
	/**
	 * 页面初始化
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views inside this layout are looked up later through the activity in initView, once
		// the fragment's view has been attached.
		return inflater.inflate(R.layout.my_book_store, container, false);
	}
	
	/**
	 * 页面OnCreate事件
	 */
	@SuppressWarnings("null")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initView must come before loadBookData, because the offline branch and both listeners
		// change the visibility of the views it looks up.
		super.onActivityCreated(savedInstanceState);
		// 初始化组件
		initView();
		// 添加事件
		addEvent();
		// 从服务器上获取书籍列表
		loadBookData();
	}

	/**
	 * 初始化组件
	 */
	@SuppressWarnings("unused")
	private void initView() {
		// 刷新布局
		mSwipeLayout = (SwipeRefreshLayout) getActivity().findViewById(
				R.id.my_book_store_swipe);
		// Pull gestures call this fragment's onRefresh.
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(android.R.color.holo_green_dark,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// 加载失败容器
		connectionFailView = (LinearLayout) getActivity().findViewById(
				R.id.connection_fail);
		// 无书籍画面
		emptyView = (LinearLayout) getActivity().findViewById(
				R.id.my_book_shop_empty);
		// 列表
		listView = (ListView) getActivity().findViewById(R.id.my_book_store_list);
	}
	
	/**
	 * 添加事件
	 */
	private void addEvent() {
		// 重新加载按钮
		Button reflashButton = (Button) getActivity().findViewById(R.id.connection_reflash);
		// The retry button lives in the failure view and is the only way back from it besides
		// pull-to-refresh.
		reflashButton.setOnClickListener(listener);
	}

	/**
	 * OnClickListener
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.connection_reflash:
				// 刷新
				refresh();
				break;
			}
		}
	};
	
	/**
	 * 加载书籍列表
	 */
	private void loadBookData() {
		// 加载书籍列表URL
		String url = getActivity().getResources().getString(R.string.book_store_list_api);
		// 拼接站点ID参数
		url += "?siteID=" + VellaZaUtils.getSiteID(getActivity());
		
		// The same success and error listeners are shared by every load, including refreshes.
		HttpConnectionUtils connection = new HttpConnectionUtils(getActivity(), booklistSucListener, errorListener);
		if(connection.isConnect()){
			// For example, with site ID 12 the request goes to the configured list API followed by
			// "?siteID=12".
			connection.get(url);
		}
		else{
			// With no connection no request is sent and the failure view is shown at once.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			connectionFailView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 加载网络失败Listener
	 */
	private HttpErrListener errorListener = new HttpErrListener(getActivity()) {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Also called directly from the success listener when the response JSON cannot be
			// read, so both failures look the same.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			connectionFailView.setVisibility(View.VISIBLE);
			super.onErrorResponse(error);
		}
	};

	/**
	 * 加载书籍列表成功Listener
	 */
	private HttpSucListener<JSONObject> booklistSucListener = new HttpSucListener<JSONObject>(getActivity()) {
		@Override
		public void onResponse(JSONObject response) {
			// The base listener runs first, before the response is inspected.
			super.onResponse(response);

			// The code must arrive as the string "200"; any other value shows the failure view.
			try {
				// code：响应码，rows：返回数据
				String code = (String) response.get("code");
				// 即响应码为“200” 表示请求成功，执行以下逻辑 否则提示用户
				if ("200".equals(code)) {
					JSONArray items = response.getJSONArray("rows");
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<BookStore>>() {
					}.getType();
					// Gson maps each element of "rows" to a BookStore, and the list is replaced on
					// every successful load.
					listItem = gson.fromJson(items.toString(), type);
					if (listItem.size() > 0) {
						connectionFailView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						// A fresh adapter is built for each load, so the list always shows the
						// latest rows.
						listItemAdapter = new MyBookStoreViewAdapter(
								getActivity(), listItem);
						listView.setAdapter(listItemAdapter);
						listView.setVerticalScrollBarEnabled(false);
						listView.setOnItemClickListener(new ItemClickListener());
					} else {
						// A successful reply with zero rows shows the empty view rather than the
						// failure view.
						connectionFailView.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				} else {
					// 用户提示加载失败提示组件显示
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					connectionFailView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				// 返回数据不完整：与请求失败一样显示加载失败
				e.printStackTrace();
				// Wrapping the JSONException in a VolleyError sends a missing "code" or "rows"
				// through the normal failure path.
				errorListener.onErrorResponse(new VolleyError(e));
			}
		}
	};

	/**
	 * 条目点击事件
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row comes from the adapter, so the position matches the list currently shown.
			BookStore store = (BookStore) parent.getItemAtPosition(position);

			Intent intent = new Intent(getActivity(),
					BookDetailActivity.class);
			Bundle mBundle = new Bundle();
			// BookDetailActivity receives the BookStore under the key "bookdetail".
			mBundle.putSerializable("bookdetail", store);
			intent.putExtras(mBundle);
			startActivity(intent);

			// 页面切换动画
			getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		}

	}

	/**
	 * 读取单条字段
	 * 
	 * @param position
	 * @return
	 */
	public Object readItem(int position) {
		// listItemAdapter stays null until a load returns at least one row.
		return listItemAdapter.getItem(position);
	}

	/**
	 * 重载刷新事件
	 */
	@Override
	public void onRefresh() {
		// The reload runs 2000 ms after the pull, through mHandler.
		mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
	}
	
	/**
	 * 离开时取消还没执行的下拉刷新
	 */
	@Override
	public void onDestroy() {
		// Dropping the pending message stops the handler from reloading and touching views after
		// the fragment is destroyed.
		mHandler.removeMessages(REFRESH_COMPLETE);
		super.onDestroy();
	}
	
	/**
	 * 统计页面开始
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Page statistics use the simple class name, and each start is paired with the end in
		// onPause.
		MobclickAgent.onPageStart(getClass().getSimpleName()); // 统计页面
	}

	/**
	 * 统计页面结束
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName()); 

	}
}
