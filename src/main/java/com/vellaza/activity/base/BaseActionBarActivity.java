/*
 * Base for action-bar screens: onCreate installs the action bar with a back icon and registers the
 * activity with TouchActivityManagerUtil. A static flag, VellaZaApplication.isActive, tracks
 * whether the app is in the foreground. onResume sets it, broadcasts an update action and records
 * "0001", and onStop clears it and records "0002" once no app process is foreground. The back key,
 * the home item and a rightward fling all finish the screen with the same slide animation. Flings
 * work only after a subclass assigns gestureDetector, built on onGestureListener.
 */
package com.vellaza.activity.base;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.vellaza.R;
import com.vellaza.activity.application.VellaZaApplication;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.VellaZaUtils;

import java.util.List;

/**
 * @Title: BaseActionBarActivity.java
 * @Description: 所有实现Action Bar Activitiy的基类，实现向右滑动“返回上一页”
 */
@SuppressLint("NewApi")
public abstract class BaseActionBarActivity extends ActionBarActivity{
	
	/**
	 * Passed to doResult from onFling, and only RIGHT has an effect.
	 */
	final int RIGHT = 0;
	final int LEFT = 1;
	
	protected ActionBar actionBar;
    protected GestureDetector gestureDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		//添加该activity到栈中
		TouchActivityManagerUtil.getInstance().addActivity(this.getClass().getSimpleName(), this);
	}
	
	 @Override
	 protected void onResume() {
	  super.onResume();
	  
	  // isActive is shared by every activity, so moving between screens keeps it true. Only the
	  // first resume after the app went to the background sends the broadcast and records "0001".
	  if (!VellaZaApplication.isActive) {
			   VellaZaApplication.isActive = true;
			   
			   //发送广播通知更新
			   Log.d("应用监听", "应用进入前台了, 发广播更新数据了~");
			   Intent it = new Intent("update.book.update.broadcast.action");
			   sendBroadcast(it);
			   //记录事件，进入应用
			   VellaZaUtils.saveUserOperation(this,"0001","");
			   
		  }
	 }

	  @Override
	 protected void onStop() {
		  super.onStop();
		  
		  // onStop runs whenever any activity leaves the screen. The process-importance check
		  // keeps the flag true when another screen of this app takes over.
		  if (!isAppOnForeground()) {
			   Log.d("应用监听", "应用进入后台了");
			   VellaZaApplication.isActive = false;
			   //记录事件
			   VellaZaUtils.saveUserOperation(this,"0002","");
		  }
	 }
	
	/**
	 * @Title: onKeyDown
	 * @Description: 点击非手势返回键，与上面切换效果保持同步
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean isback;
		// Back is always consumed and handled by back(), so it matches the animation of a right
		// fling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
    		back();
    		isback=true;
    	}else{
    		isback=super.onKeyDown(keyCode, event);
    	}
    	return isback;
	}

	/**
	 * @Title: onTouchEvent
	 * @Description: 实现手势
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// gestureDetector is never assigned in this class. Once a subclass sets it, every touch
		// goes to the detector instead of the default handler.
		if(gestureDetector==null){
			return super.onTouchEvent(event);
		}else{
			return gestureDetector.onTouchEvent(event);
		}
	}


	protected GestureDetector.OnGestureListener onGestureListener=new GestureDetector.SimpleOnGestureListener() {
        @Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        	boolean result=false;
        	if(e1==null||e2 == null){
        		result=false;
        	}else{
        		// Only the sign of the horizontal distance counts, and velocity and vertical
        		// distance are ignored. For example, a press at x=100 released at x=400 gives 300,
        		// so back() runs. Missing events return false.
        		float x = e2.getX() - e1.getX();  
            	if(x > 0){//向右滑动
            		doResult(RIGHT);
            	}else if(x < 0){//向左滑动
            		doResult(LEFT);
            	}
            	result=true;
        	}
        	return result;
        }
        
        @Override 
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		    // Scrolls are not consumed.
		    return false;
		}
	};
               
    @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// finish() here uses the same animation as back(), and the item is still passed to
			// super afterward.
			finish();
			overridePendingTransition(R.anim.back_to_left_in,
					R.anim.back_to_right_out);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
               
	/**
	 * @Title: initActionBar
	 * @Description: 初始化
	 */
	protected void initActionBar(){
		// The result is used without a check, so the theme must supply a framework action bar.
		// hideActiconBar and showActionBar use this field and work only after onCreate has run
		// this method.
		actionBar=getActionBar(); 
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.top_navigation_back_button_style);
	}
	
	/**
	 * @Title: hideActiconBar
	 * @Description: 隐藏
	 */
	protected void hideActiconBar(){
		actionBar.hide();
	}
	
	/**
	 * @Title: showActionBar
	 * @Description: 显示
	 */
	protected void showActionBar(){
		actionBar.show();
	}
	
	/**
	 * @Title: initViews
	 * @Description: 初始化控件
	 */
	protected abstract void initViews();
	
	/**
	 * @Title: initEvents
	 * @Description: 初始化事件
	 */
	protected abstract void initEvents();

	private void doResult(int action) {
		switch (action) {
		case RIGHT:
			back();
			break;
		case LEFT:
			break;
		}
	}

	private void back(){
		finish();
		overridePendingTransition(R.anim.back_to_left_in,R.anim.back_to_right_out);
	}
	
	/**
	 * @Title: isAppOnForeground
	 * @Description: 判断应用是否在前台
	 * @return boolean 
	 */
	private boolean isAppOnForeground() {   
	        // Returns a list of application processes that are running on the device   
	                
	        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);  
	                
	        String packageName = getApplicationContext().getPackageName();   
	                
	        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();   
	                
	        // A null process list is treated as background.
	        if (appProcesses == null)  
	                
	            return false;   
	                
	        // A process counts only if its name equals the package name and its importance is
	        // IMPORTANCE_FOREGROUND.
	        for (RunningAppProcessInfo appProcess : appProcesses) {   
	                    
	            // The name of the process that this object is associated with.   
	                    
	            if (appProcess.processName.equals(packageName)   
	                    
	                   && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {   
	                    
	                return true;   
	                        
	            }   
	                
	        }   
	                
	        return false;   
	}
	
	/**
	 * @Title: getTopActivity
	 * @Description: 获取顶层activity名称
	 * @return String 
	 */
	private String getTopActivity(Activity context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested, so index 0 holds the top activity.
        List<RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        if (runningTaskInfos != null){
        	Log.d("应用监听", "应用被激活了: " + runningTaskInfos.get(0).topActivity.getClassName());
            return (runningTaskInfos.get(0).topActivity.getClassName());
        }
        else
            return null;
    }

}
