/*
 * Shows the user's cloud book list and reloads it on request. onCreate sets the layout, then
 * initViews finds the three panels (list, empty, connection failed), reads the user name and local
 * books, and initEvents wires the buttons. Only then does loadMyBookList send a GET request. The
 * success listener parses "rows" into CloudBook items and the error listener handles failures; on
 * each path exactly one panel ends up visible. Pull-to-refresh waits through a delayed handler
 * message before reloading, and onDestroy cancels any reload still pending.
 */
package com.vellaza.activity.space.cloudstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vellaza.R;
import com.vellaza.activity.MainActivity;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.CloudBook;
import com.vellaza.db.service.user.UserBookService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "InlinedApi", "NewApi" })
public class CloudBookStoreActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
	private SharedPreferences sp;
	
	private UserBookService userbookService  ;
	
	// Local books for this user, loaded once in initViews and passed to every adapter along with
	// the cloud items.
	private List<Book> books = null;
	//刷新图标
	private SwipeRefreshLayout mSwipeLayout = null;
	
	private static final int REFRESH_COMPLETE = 0X110;
 
    // 刷新handler
	private Handler   mHandler = new Handler() {
        @SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case REFRESH_COMPLETE: 
            	
            	loadMyBookList();
            	
                // The spinner stops as soon as the request is sent; the loading dialog shows
                // progress from then on.
                mSwipeLayout.setRefreshing(false);
                break;
            default:
                break;
            }
        };
    };
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, onGestureListener);
		setContentView(R.layout.my_book_cloud_store); 
		initViews();
        initEvents();
        // Must come after initViews, which sets the list, panels and userName that the request and
        // listeners use.
        loadMyBookList();
	} 
	
	@Override
	protected void onResume()
	{
		Drawable d = getResources().getDrawable(R.drawable.top_navigation_bg); //资源文件
		// Puts the action bar background back to full opacity (255) each time the screen returns
		// to the front.
		d.setAlpha(255);//透明度0~255
		actionBar.setBackgroundDrawable(d);  
		super.onResume();
	} 
    @Override
	protected void initViews() {
    	
    	mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.my_book_cloud_swipe);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(android.R.color.holo_green_dark, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    	
        list = (ListView) findViewById(R.id.my_book_cloud_store_list); 
        emptyView = (LinearLayout)findViewById(R.id.my_book_empty); 
        connectionFailView = (LinearLayout)findViewById(R.id.connection_fail);
        
        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        
        userName = sp.getString("USER_NAME","");
        
		userbookService = new UserBookService(CloudBookStoreActivity.this);
		
		books = userbookService.listUserBook(userName);
		 
		// Title: "My library".
		setTitle("我的书库");			
	}
    
    @Override
	protected void initEvents() {	
    	
    	// The empty panel's shop button and the fail panel's reload button share one listener.
    	Button shopButton = (Button) findViewById(R.id.my_book_empty_add_shop_button);	
		
    	shopButton.setOnClickListener(listener);
    	 
        Button reflashButton = (Button) findViewById(R.id.connection_reflash);
		
		reflashButton.setOnClickListener(listener);
	}
    
	/**
     * 加载书籍
     */
    private void loadMyBookList(){ 
    	String url = getResources().getString(R.string.my_book_list_api);
		// For a site ID of 12 the request goes to the configured API URL plus "?siteID=12".
		url += "?siteID=" + VellaZaUtils.getSiteID(this);
    	
		HttpConnectionUtils connection = new HttpConnectionUtils(CloudBookStoreActivity.this, booklistSucListener, errorListener);		
		if(connection.isConnect())
		{
			// The dialog is created on first use and reused by later reloads; a request is only
			// sent once it exists, so both listeners can dismiss it.
			if(progressDialog == null)
			{
				progressDialog = LoadingDialogUtil.createSquareDialog(this, "正在加载...");
			}
			progressDialog.show();					
			connection.get(url);
		}else
		{
			// With no connection no request is sent and the fail panel is shown right away.
			list.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			connectionFailView.setVisibility(View.VISIBLE);
		}
    }
	  
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
	 			case R.id.my_book_empty_add_shop_button:
	 				Activity    activity = TouchActivityManagerUtil.getInstance().getActivity("MainActivity");
	 				((MainActivity) activity).switchContent(R.id.rbTwo);
	 				finish();
					break;  
				case R.id.connection_reflash: 
					refresh();
					break;
			} 
		}
	};
	
	/**
	 * 加载进度框
	 */
	private LoadingDialogUtil progressDialog = null;
	
	private LinearLayout emptyView = null;
	
	private LinearLayout connectionFailView = null;
	
	private ListView list = null;
	
	private String userName = null;	
	
	/**
	 * 数据加载失败
	 */
	private HttpErrListener errorListener = new HttpErrListener(CloudBookStoreActivity.this)
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			// Hides the list and empty panels so only the fail panel shows.
			progressDialog.dismiss();
			list.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			connectionFailView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * 书籍列表请求监听类
	 */
	private HttpSucListener<JSONObject> booklistSucListener = new HttpSucListener<JSONObject>(CloudBookStoreActivity.this)
 	{
		@SuppressWarnings("unchecked")
		@Override
		public void onResponse(JSONObject response)
		{
			// The base listener handles the response first.
			super.onResponse(response);		
			try
			{ 		
				String code = (String)response.get("code");
				
				// The code is compared as the string "200"; any other code shows the fail panel.
				if("200".equals(code))
				{			
					JSONArray items = response.getJSONArray("rows");
					
					Gson gson =new Gson();
			    	// The TypeToken keeps the generic type so Gson builds CloudBook objects, not
			    	// maps.
			    	Type type = new TypeToken<ArrayList<CloudBook>>(){}.getType();
			    	List<CloudBook> bookitems = gson.fromJson(items.toString(), type); 
			    	
			    	if(bookitems.size() > 0)
					{
						// A new adapter is built on each load from the cloud items, the local
						// books and the user name.
						list.setAdapter(new MyCloudBookAdapter(CloudBookStoreActivity.this, bookitems, books, userName));									
						connectionFailView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);					
					} 
					else					
					{
						list.setVisibility(View.GONE);
						connectionFailView.setVisibility(View.GONE);
						// Zero rows shows the empty panel with its add-from-cloud button hidden,
						// leaving the shop button.
						emptyView.findViewById(R.id.my_book_empty_add_cloud_button).setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);					
					}	
				}  
				else
				{ 					
					list.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					connectionFailView.setVisibility(View.VISIBLE);
				}
				// Dismissed only after a panel is chosen; on a JSONException the catch dismisses
				// it through errorListener.
				progressDialog.dismiss();
			}
			catch (JSONException e)
			{
				// 返回数据不完整：与请求失败一样关闭加载框，显示加载失败
				e.printStackTrace();
				errorListener.onErrorResponse(new VolleyError(e));
			} 
		}
	};

	@Override
	public void onRefresh() {
		// The reload runs 2000 ms after the pull, through REFRESH_COMPLETE.
		mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
	}
	
	/**
	 * 离开时取消还没执行的下拉刷新
	 */
	@Override
	protected void onDestroy() {
		// Drops a pending reload so it never runs after the views are gone.
		mHandler.removeMessages(REFRESH_COMPLETE);
		super.onDestroy();
	}
}
