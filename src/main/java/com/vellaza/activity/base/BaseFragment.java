/*
 * Gives fragments a refresh that logs in again with the stored credentials and, when a reply
 * arrives, recreates the host activity so its screens reload.
 */
package com.vellaza.activity.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.vellaza.R;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.volley.VellaZaRequestQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Title: BaseFragment.java
 * @Description: 所有的Fragment的基类,支持用户自动登录
 */
@SuppressLint("NewApi") 
public class BaseFragment extends Fragment{

	
	/**
	 * @Title: refresh
	 * @Description: 自动登录后刷新界面数据
	 * @return void 
	 */
	public void refresh(){
		//使用记录的登录用户密码登录
		autoLogin(sucListener);
	}
	
	/**
	 * Credentials come from the "userInfo" preferences, and each is an empty string when absent.
	 * No error listener is passed, and when offline a toast is shown instead of sending the
	 * request.
	 */
	private void autoLogin(HttpSucListener<JSONObject> sucListener) {
		SharedPreferences sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String userName=sp.getString("USER_NAME", "");
		String password=sp.getString("PASSWORD", "");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", userName);
		params.put("password", password);
		String url = VellaZaRequestQueue.getUrlFromResources(getActivity(), R.string.login_api);
		HttpConnectionUtils connection = new HttpConnectionUtils(getActivity(),
				sucListener, null);
		if (connection.isConnect()) {
		    connection.post(url, new JSONObject(params));
		}else{
			Toast.makeText(getActivity(), R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * @Title: sucListener
	 * @Description: 登录成功事件监听
	 */
	private HttpSucListener<JSONObject> sucListener=new HttpSucListener<JSONObject>(getActivity()){
		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			// 请求未返回时界面已离开则不再重建
			if (BaseFragment.this.getActivity() != null) {
				// Recreation happens on any reply, with no code check, and it rebuilds every
				// fragment of the host activity, not only this one.
				BaseFragment.this.getActivity().recreate();
			}
		}
	};
	
	
	
}
