/*
 * Hosts four tab fragments declared in the layout and, on creation, starts background work: a
 * version check, a download of reading-progress records, an upload of unsynced learning data and
 * one upload per stored test answer. The bottom RadioGroup drives switchFragment, which hides all
 * four fragments and shows the one whose button was checked. switchContent and onActivityResult
 * let other screens pick a tab by passing a button id. Network replies reach listener fields that
 * turn JSON "info" or "rows" into beans with Gson and pass them to UpdateManager or
 * BookDataService. The "userInfo" preferences hold the user name and login mark, and "first_pref"
 * holds the last sync time.
 */
package com.vellaza.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.space.setup.update.UpdateManager;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.service.bean.AppInfo;
import com.vellaza.db.service.bean.record.BookLearningInfo;
import com.vellaza.db.service.bean.record.BookLearningRecord;
import com.vellaza.db.service.bean.user.UserTestAnswer;
import com.vellaza.db.service.sync.SyncDataService;
import com.vellaza.db.service.user.SyncUserTestService;
import com.vellaza.service.BookDataService;
import com.vellaza.service.BookSectionTestService;
import com.vellaza.volley.VellaZaRequestQueue;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: MainActivity.java
 * @Description: 主页容器
 */
public class MainActivity extends BaseActivity {
    /**用户名*/
	private String userName;
	
	/**
	 * 保存用户登录信息
	 */
	private SharedPreferences sp; 

	/**
	 * 记录是否是第一次使用
	 */
	private SharedPreferences firstPref;

	/**
	 * Fragment管理
	 */
	private FragmentManager fragmentManager;
	/**
	 * Replaced on every switch, because a FragmentTransaction can be committed only once.
	 */
	private FragmentTransaction fragmentTransaction;
	/**
	 * Slots 0 to 3 pair with rbOne to rbFour, and switchFragment relies on that order.
	 */
	private Fragment[] mFragments;

	/**
	 * 底部状态切换radiogroup
	 */
	private RadioGroup bottomRg;

	/**
	 * 我的图书
	 */
	private RadioButton rbOne;
	
	/**
	 * 书店首页
	 */
	private RadioButton rbTwo;
	
	/**
	 * 图书更新
	 */
	private RadioButton rbThree;
	
	/**
	 * 个人中心
	 */
	private RadioButton rbFour;

	// 记录用户首次点击返回键的时间
	private long exitTime = 0; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		hideActiconBar();
		// initViews must run before the sync calls below because they read userName and firstPref.
		// initFragment must run before any tab change because the radio listener uses mFragments.
		initViews();
		initEvents();
		initFragment();
		//检测新app版本
		checkAppVersion();
        //更新基础数据
        updateBaseScheduleData();
        //同步数据
        syncLearningData();
        //同步答案数据
        syncTestData();
	}
  
	protected void initViews() {
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		firstPref = getSharedPreferences("first_pref", Context.MODE_PRIVATE);
		// Empty when no user name is stored, and the sync calls still run with that empty value.
		userName = sp.getString("USER_NAME", "");
	}

	protected void initEvents() {
	}

	/**
	 * 初始化Fragment
	 */
	private void initFragment() {
		// Each slot holds a fragment from the inflated layout, so the four fragment ids must exist
		// in activity_main.
		mFragments = new Fragment[4];
		fragmentManager = getSupportFragmentManager();
		mFragments[0] = fragmentManager
				.findFragmentById(R.id.fragement_mybook);
		mFragments[1] = fragmentManager
				.findFragmentById(R.id.fragement_bookshop);
		mFragments[2] = fragmentManager
				.findFragmentById(R.id.fragement_bookupdate);
		mFragments[3] = fragmentManager
				.findFragmentById(R.id.fragement_person_space);

		// Hiding all four and showing the first in one transaction means two tabs are never
		// visible together. Plain commit() is used because onCreate runs before the state is
		// saved.
		fragmentTransaction = fragmentManager.beginTransaction()
				.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2])
				.hide(mFragments[3]);

		// 默认显示第一个Fragment
		fragmentTransaction.show(mFragments[0]).commit();

		// Called last because its listener calls switchFragment, which needs fragmentManager and
		// mFragments already set.
		setFragmentIndicator();
	}

	/**
	 * 切换/显示底部栏
	 */
	private void setFragmentIndicator() {
		// 底部标识
		bottomRg = (RadioGroup) findViewById(R.id.bottomRg);
		rbOne = (RadioButton) findViewById(R.id.rbOne);
		rbTwo = (RadioButton) findViewById(R.id.rbTwo);
		rbThree = (RadioButton) findViewById(R.id.rbThree);
		rbFour = (RadioButton) findViewById(R.id.rbFour);

		bottomRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 切换（隐藏/显示）Fragment
				switchFragment(checkedId);
			}

		});
	}

	/**
     * 切换Fragment
     */
	private void switchFragment(int checkedId) {
		// For example, checking rbThree gives hide(0..3).show(2). An id that matches no case
		// leaves this transaction uncommitted, so the visible tab does not change.
		fragmentTransaction = fragmentManager.beginTransaction()
				.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2])
				.hide(mFragments[3]);

		switch (checkedId) {

		case R.id.rbOne:
			// commitAllowingStateLoss avoids an IllegalStateException when a switch arrives after
			// the state was saved, as it can from onActivityResult.
			fragmentTransaction.show(mFragments[0]).commitAllowingStateLoss();
			break;

		case R.id.rbTwo:
			fragmentTransaction.show(mFragments[1]).commitAllowingStateLoss();
			break;

		case R.id.rbThree:
			fragmentTransaction.show(mFragments[2]).commitAllowingStateLoss();
			break;
		case R.id.rbFour:
			fragmentTransaction.show(mFragments[3]).commitAllowingStateLoss();
			break;
		}
	}
	
	@SuppressLint("Recycle")
	public void switchContent(int mId) {
		// When the button was not already checked, checking it in onPageChanged fires the group
		// listener, which calls switchFragment again with the same id and shows the same fragment.
		switchFragment(mId);
		onPageChanged(mId);
	}
	
	private void onPageChanged(int position) {
		switch (position) {
		case R.id.rbOne:
			rbOne.setChecked(true);
			break;
		case R.id.rbTwo:
			rbTwo.setChecked(true);
			break;
		case R.id.rbThree:
			rbThree.setChecked(true);
			break;
		case R.id.rbFour:
			rbFour.setChecked(true);
			break;
		// Any id that is not a tab button falls back to checking the first tab's button.
		default:
			rbOne.setChecked(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is read as a tab button id, and resultCode and data are ignored. For
		// example, a screen started with R.id.rbTwo as its request code returns to the second tab,
		// while any other code checks rbOne.
		switchContent(requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/***************************************检测、下载版本*****************************************************/
	/**
	 * @Title: checkAppVersion
	 * @Description: 检测最新版本
	 * @return void 
	 */
	private void checkAppVersion(){
		String url=VellaZaRequestQueue.getUrlFromResources(this, R.string.check_version_api);
		// The request is sent only when isConnect() is true. Offline the check is skipped until
		// the next launch.
		url = url + "?os=android&siteID=" + VellaZaUtils.getSiteID(this);
		HttpConnectionUtils connection = new HttpConnectionUtils(this,
				versionsucListener, errListener);
		if (connection.isConnect()) {
			connection.get(url);
		}
	}
	
	private HttpSucListener<JSONObject> versionsucListener=new HttpSucListener<JSONObject>(this){
		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			try {
				// A missing "code" throws JSONException, which is caught below. getString coerces
				// a numeric 200 to "200", so both forms pass the check.
				String code=response.getString("code");
				if("200".equals(code)){
					JSONObject obj=response.getJSONObject("info");
					Gson gson=new Gson();
					AppInfo app=gson.fromJson(obj.toString(), AppInfo.class);
					comparisionVersion(app);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			}
		}
	};
	
	private void comparisionVersion(AppInfo app){
		UpdateManager manager=new UpdateManager(this);
		manager.checkUpdate(app);
	}
	/****************************************下载数据有关方法************************************/
	/**
	 * @Title: updateBaseScheduleData
	 * @Description: 更新基础数据
	 * @return void 
	 */
	private void updateBaseScheduleData(){
        String url=VellaZaRequestQueue.getUrlFromResources(this, R.string.update_schedule_data_api);
        HttpConnectionUtils connection = new HttpConnectionUtils(this,
				sucScheduleListener, errListener);
		if (connection.isConnect()) {
			connection.get(url);
		}
	}
	
	/**
	 * Shared by all three requests, and it ignores failures. A failed upload therefore leaves
	 * SYNC_TIME unchanged, so it is tried again on a later launch once the interval check passes.
	 */
	private HttpErrListener errListener=new HttpErrListener(this){
 		@Override
 		public void onErrorResponse(VolleyError error) {
 		}
 	};
 	
	/**
     * @Title: sucScheduleListener 
     * @Description: 成功之后返回数据
     */
	private HttpSucListener<JSONObject> sucScheduleListener=new HttpSucListener<JSONObject>(this){
		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			try {
				String code=response.getString("code");
				if("200".equals(code)){
					JSONArray obj=response.getJSONArray("rows");
					Gson gson=new Gson();
					// TypeToken keeps the element type that erasure would drop. Asking for
					// ArrayList makes Gson return an ArrayList, which is what lets
					// parseScheduleData cast the list to Serializable.
					Type type = new TypeToken<ArrayList<BookLearningRecord>>(){}.getType();  
					List<BookLearningRecord> items=gson.fromJson(obj.toString(), type);
					parseScheduleData(items);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
     * @Title: parseScheduleData
     * @Description: 解析进度数据
     */
    protected void parseScheduleData(List<BookLearningRecord> items){
     	   Intent intent=new Intent(this,BookDataService.class);
     	   // handleType tells the service which job to run: "compareData" for downloaded progress
     	   // here, and "updateData" for upload replies in updateSyncData.
     	   intent.putExtra("handleType", "compareData");
     	   intent.putExtra("items",(Serializable)items);
     	   startService(intent);
    }
	
	
	/****************************************上传学习数据*****************************************/
	/**
	 * @Title: syncLearningData
	 * @Description: 同步本地数据
	 * @return void 
	 */
	private void syncLearningData(){
		 // Defaults to 0 when no sync has ever succeeded, so the first launch always passes the
		 // interval check.
		 long lastTime=firstPref.getLong("SYNC_TIME", 0);
         //更新书本学习时长接口
         String url=VellaZaRequestQueue.getUrlFromResources(this, R.string.save_read_duration_api);
         HttpConnectionUtils connection = new HttpConnectionUtils(this,
       			sucSaveListener, errListener);
       	 Long temp=System.currentTimeMillis();
       	 // Elapsed milliseconds are divided by 1000, so getLearningSyncTime is compared in
       	 // seconds. For example, a last sync 600000 ms ago gives 600, and the upload happens only
       	 // if the setting is below 600.
       	 if (connection.isConnect() && (temp-lastTime)/1000 > VellaZaUtils.getLearningSyncTime(this)) {
    		 SyncDataService syncService=new SyncDataService(this);
    		 // The data collected for the current user is posted as a single JSON body.
    		 JSONObject obj=syncService.listSyncData(userName);
       		 connection.post(url,obj);
       	 }
	}
	
	/**
     * @Title: sucSaveListener 
     * @Description: 成功之后返回数据
     */
	private HttpSucListener<JSONObject> sucSaveListener=new HttpSucListener<JSONObject>(this){
		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			try {
				String code=response.getString("code");
				if("200".equals(code)){
					JSONArray obj=response.getJSONArray("rows");
					Gson gson=new Gson();
					Type type = new TypeToken<ArrayList<BookLearningInfo>>(){}.getType();  
					List<BookLearningInfo> items=gson.fromJson(obj.toString(), type);
					//每一条更新状态
					updateSyncData(items);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * @Title: updateSyncData
	 * @Description: 更新同步标识
	 * @return void 
	 */
	private void updateSyncData(List<BookLearningInfo> items){
         	   Intent intent=new Intent(this,BookDataService.class);
         	   intent.putExtra("handleType", "updateData");
         	   intent.putExtra("userName", userName);
         	   intent.putExtra("items",(Serializable)items);
         	   startService(intent);
         	   
         	   // SYNC_TIME advances only after a 200 reply, so the interval counts from the last
         	   // successful upload, not the last attempt.
         	   SharedPreferences.Editor editor = firstPref.edit();
    		   editor.putLong("SYNC_TIME",System.currentTimeMillis());
    		   editor.commit(); 
    }
	
	/**********************************同步答题成绩********************************************/
	private void syncTestData(){
		SyncUserTestService syncService=new SyncUserTestService(this);
		List<UserTestAnswer> items=syncService.listTestAnswer(userName);
		// A null or empty list starts no service.
		if(items!=null&&items.size()>0){
			for(UserTestAnswer item:items){
				// Each answer gets its own service start and its own Bundle holding a single
				// UserTestAnswer.
				Intent intent=new Intent(this,BookSectionTestService.class);
				intent.putExtra("userName", userName);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("item", item);
				intent.putExtras(mBundle);
				startService(intent);
			}
		}
	}
	
	private void updateLoginMark(){
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("LOGIN_MARK", "no"); 
		// commit() writes synchronously. This matters because onKeyDown calls this method just
		// before System.exit(0), which would lose a write still pending from apply().
		editor.commit();
	}
	
	public void signUpdateTip(boolean isUpdate){
		Resources res=getResources();
		Drawable top;
		if(isUpdate){//显示新图标提示
			top = res.getDrawable(R.drawable.bg_checkbox_bookupdate_tip);
		}else{
			top = res.getDrawable(R.drawable.bg_checkbox_bookupdate);
		}
		// setCompoundDrawables draws with the drawable's own bounds, so without this the icon
		// would have zero size. Only the third tab's top icon changes.
		top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
		rbThree.setCompoundDrawables(null, top, null, null);
	}
	
	/**
	 * @Title: onKeyDown
	 * @Description: 两次点击退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
		{
			// exitTime starts at 0, so the first press always shows the toast. For example, a
			// press at 10000 ms stores 10000, and a second press at 11500 gives a gap of 1500,
			// which is not over 2000, so the app exits.
			if ((System.currentTimeMillis() - exitTime) > 2000)
			{
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else
			{
			    //通知统计进程即将结束
				MobclickAgent.onKillProcess(this);   
				//记录事件
				VellaZaUtils.saveUserOperation(this, "0002", "");
				//重置登陆状态
				updateLoginMark();
				//关闭所有的Activity
				TouchActivityManagerUtil.getInstance().closeAll();
				// Analytics, the "0002" event and the login mark are all handled before every
				// activity closes and the process ends.
				System.exit(0);
			}
			
			// Every back key-down is consumed here, while key-ups and other keys go to super.
			return true;
		}
		// 其他按键（音量等）照常处理
		return super.onKeyDown(keyCode, event);
	}
	
}
