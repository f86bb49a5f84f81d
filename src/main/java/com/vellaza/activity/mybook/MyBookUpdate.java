/*
 * Asks the server which books on the user's shelf and whether the base player have updates. It
 * posts each book with its stored version plus the player version, then shows the returned rows,
 * toggles the empty view and sets the update tip on the hosting MainActivity. A receiver
 * registered on attach and removed on detach repeats the query whenever the update broadcast
 * arrives.
 */
package com.vellaza.activity.mybook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vellaza.R;
import com.vellaza.activity.MainActivity;
import com.vellaza.activity.mybook.adapter.MyBookUpdateViewAdapter;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.update.UpdateItems;
import com.vellaza.db.service.user.UserBookService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书更新：向服务器查询书架上哪些书有新版本、基础播放器是否有新版本，逐本更新
 */
public class MyBookUpdate extends Fragment {
	private String userName = null;
	private ListView listView = null;
	private View emptyView = null;
	private ReceiveBroadCast receiveBroadCast;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view itself.
		return inflater.inflate(R.layout.my_book_update, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		userName = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("USER_NAME", "");
		listView = (ListView) getView().findViewById(R.id.my_book_update_list);
		emptyView = getView().findViewById(R.id.my_book_update_empty);
		// Runs here rather than in onCreateView because it needs both getView() and the host
		// activity.
		loadUpdateData();
	}

	@Override
	public void onAttach(Activity activity) {
		// 应用回到前台时再查询一次
		receiveBroadCast = new ReceiveBroadCast();
		// Registered on the host activity so it lives from attach to detach.
		activity.registerReceiver(receiveBroadCast, new IntentFilter("update.book.update.broadcast.action"));
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Unregistered before super.onDetach, pairing with the registration in onAttach.
		getActivity().unregisterReceiver(receiveBroadCast);
		super.onDetach();
	}

	/**
	 * 提交书架上每本书的版本和播放器版本，查询更新
	 */
	private void loadUpdateData() {
		SharedPreferences sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		UserBookService ubService = new UserBookService(getActivity());
		JSONObject params = new JSONObject();
		try {
			JSONArray rows = new JSONArray();
			for (Book item : ubService.listUserBook(userName)) {
				UserBook ub = ubService.queryUserBook(userName, item.getDomainID());
				JSONObject row = new JSONObject();
				row.put("bookID", item.getDomainID());
				// For example, a user with two books sends a rows array of two objects, each
				// holding bookID and version.
				row.put("version", ub.getVersion());
				rows.put(row);
			}
			// Falls back to the initial player edition when no player version has been stored.
			params.put("playerVersion", sp.getString("PLAYER_VERSION", VellaZaUtils.playerInitEdition(getActivity())));
			params.put("rows", rows);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = getActivity().getResources().getString(R.string.book_update_api);
		HttpConnectionUtils connection = new HttpConnectionUtils(getActivity(), sucListener, null);
		// Without a connection nothing is sent and the list keeps its previous content.
		if (connection.isConnect()) {
			connection.post(url, params);
		}
	}

	private HttpSucListener<JSONObject> sucListener = new HttpSucListener<JSONObject>(getActivity()) {
		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			try {
				String code = response.getString("code");
				if ("200".equals(code)) {
					Type type = new TypeToken<ArrayList<UpdateItems>>() {
					}.getType();
					// The TypeToken keeps the element type UpdateItems, which Gson needs to build
					// typed items from the rows array.
					List<UpdateItems> items = new Gson().fromJson(response.getJSONArray("rows").toString(), type);
					// A missing playerUP counts as no player update.
					boolean playerUP = response.optBoolean("playerUP", false);
					listView.setAdapter(new MyBookUpdateViewAdapter(getActivity(), items, userName, playerUP));
					emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
					// 底部“更新”标签显示有新版本的提示
					((MainActivity) getActivity()).signUpdateTip(items.size() > 0 || playerUP);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private class ReceiveBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadUpdateData();
		}
	}
}
