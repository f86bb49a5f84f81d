/*
 * Shows the signed-in user's personal space: avatar, display name, mood, a background picked by
 * weekday, and rows that open other screens. onActivityCreated runs initViews, which reads the
 * user name from the "userInfo" preferences and finds the views. It then runs initEvent to attach
 * one shared click listener, and initUserInfo to load the User from the local store and fill the
 * views. That User is shared state: the click listener sends it to the profile screens, and the
 * broadcast receiver either swaps in a new avatar bitmap or reloads it. Analytics page tracking
 * starts in onResume and ends in onPause.
 */
package com.vellaza.activity.space;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellaza.R;
import com.vellaza.activity.space.analyse.LearningAnalyseActivity;
import com.vellaza.activity.space.cloudstore.CloudBookStoreActivity;
import com.vellaza.activity.space.myprofile.MyProfile;
import com.vellaza.activity.space.myprofile.profilesetup.Profile;
import com.vellaza.activity.space.setup.Setup;
import com.vellaza.activity.space.setup.news.NewsCenterActivity;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.service.bean.user.User;
import com.vellaza.db.service.user.UserService;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class PersonSpace extends Fragment
{
	private SharedPreferences sp;
	/**
	 * Read from the USER_NAME preference; an empty string is passed on to the user lookup as is.
	 */
	private String userName = null;
	private ImageView headSculptureView = null;
	private TextView displayName = null;
	private TextView mood = null;
	/**
	 * Set by initUserInfo and left null when the lookup finds nothing, so the profile screens can
	 * then receive a null "user" extra.
	 */
	private User user = null;
	/**
	 * A new receiver is created on every attach, so it always matches the one unregistered in
	 * onDetach.
	 */
	private ReceiveBroadCast receiveBroadCast;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.person_space, container, false);
	}
	 	 
	/**
	 * initViews must run first: it reads userName and finds headSculptureView, and both initEvent
	 * and initUserInfo use them.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews(); 		
		initEvent(); 
		initUserInfo();
	} 	
	
	@Override
	public void onAttach(Activity activity) {
		// Broadcasts with this action refresh the head image. The receiver is registered on the
		// host activity and is unregistered from it in onDetach.
		receiveBroadCast = new ReceiveBroadCast();  
        IntentFilter filter = new IntentFilter("update.user.broadcast.action");  
        activity.registerReceiver(receiveBroadCast, filter);
		super.onAttach(activity);
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews() {   
		// The same private "userInfo" file that CloudBookStoreActivity reads for USER_NAME.
		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);  
		
		userName = sp.getString("USER_NAME", "");
		
		// These lookups search the whole activity window, while initEvent searches only this
		// fragment's own view.
		headSculptureView = (ImageView)getActivity().findViewById(R.id.person_space_head_sculpture); 
		displayName = (TextView)getActivity().findViewById(R.id.person_space_user_displayname);
		mood = (TextView)getActivity().findViewById(R.id.person_space_user_mood);
		LinearLayout bgview = (LinearLayout)getActivity().findViewById(R.id.person_space_bg);
		// DAY_OF_WEEK runs from Sunday to Saturday, so a Monday shows ps_bg_2. The default branch is
		// never reached.
		int weekId = getDay(new Date());
		switch (weekId) {
		case Calendar.SUNDAY:
			VellaZaUtils.setBackgroundResource(getActivity(), bgview, R.drawable.ps_bg_1);
			break;
		case Calendar.MONDAY:
			VellaZaUtils.setBackgroundResource(getActivity(), bgview, R.drawable.ps_bg_2);
			break;
		case Calendar.TUESDAY:
			VellaZaUtils.setBackgroundResource(getActivity(), bgview, R.drawable.ps_bg_3);
			break;
		case Calendar.WEDNESDAY:
			VellaZaUtils.setBackgroundResource(getActivity(), bgview, R.drawable.ps_bg_4);
			break;
		case Calendar.THURSDAY:
			VellaZaUtils.setBackgroundResource(getActivity(), bgview, R.drawable.ps_bg_5);
			break;
		case Calendar.FRIDAY:
			VellaZaUtils.setBackgroundResource(getActivity(), bgview, R.drawable.ps_bg_6);
			break;
		case Calendar.SATURDAY:
			VellaZaUtils.setBackgroundResource(getActivity(), bgview, R.drawable.ps_bg_7);
			break;
		default:
			break;
		}
	}
	/**
	 * 初始化事件
	 */
	private void initEvent() {   
		// A row id missing from the layout would make the setOnClickListener call below throw, so
		// every row here must exist in person_space.
		RelativeLayout cloudStore = (RelativeLayout)getView().findViewById( R.id.person_space_book_store_row); 
		cloudStore.setOnClickListener(listener);
		RelativeLayout analyse = (RelativeLayout)getView().findViewById( R.id.person_space_learning_analyse_row);
		analyse.setOnClickListener(listener);
		RelativeLayout news = (RelativeLayout)getView().findViewById( R.id.person_space_mynews_row);
		news.setOnClickListener(listener);
		RelativeLayout profile = (RelativeLayout)getView().findViewById( R.id.person_space_profile_row);
		profile.setOnClickListener(listener);
		RelativeLayout setup = (RelativeLayout)getView().findViewById( R.id.person_space_setup_row);
		setup.setOnClickListener(listener);
		
		// The avatar shares the row listener but opens Profile rather than MyProfile.
		headSculptureView.setOnClickListener(listener);
	}
	/**
	 * 获取当前日期是本周几
	 */
	private int getDay(Date dt){
        // Uses the device's default time zone and locale, so the weekday follows local time.
        Calendar cal = Calendar.getInstance();  
	    cal.setTime(dt);  
	    return cal.get(Calendar.DAY_OF_WEEK);
	}
	/**
	 * 初始化用户信息
	 */
	private void initUserInfo()
	{
		// A new service is made on every call because the broadcast receiver also calls this
		// method after setup.
		UserService userService = new UserService(this.getActivity());
		user = userService.getUser(userName);
		if(user != null)
		{
			if(user.getImageUrl() != null)
			{
				// Requests a 140 by 140 image and also passes the user's phone to the loader.
				ImageLoadUtil image = new ImageLoadUtil(this.getActivity());
				image.loadUserImageByVolley(headSculptureView, user.getImageUrl(), user.getPhone() , 140, 140);
			}
			else
			{
				// Without an image URL, the default picture is set as the view's background, not
				// as its image.
				headSculptureView.setBackgroundResource(R.drawable.user_default_img);
			}
			displayName.setText(user.getUserName());
			// A null or empty mood becomes "", which clears text left over from an earlier fill.
			mood.setText((user.getMood() != null && user.getMood().length() != 0) ? user.getMood() : "");
		}
	} 
		
	/**
	 * One listener serves all six views and picks the target screen by view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.person_space_book_store_row: 
					Intent intent = new Intent(getActivity(), CloudBookStoreActivity.class);				
					startActivity(intent);
					// Called right after startActivity so the new screen slides in from the right
					// and this one slides out left.
					getActivity().overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
					break;
				case R.id.person_space_learning_analyse_row: 
					Intent intentAnalyse = new Intent(getActivity(), LearningAnalyseActivity.class);										
					startActivity(intentAnalyse);
					getActivity().overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
					break;
				case R.id.person_space_mynews_row: 
					Intent intentNews = new Intent(getActivity(), NewsCenterActivity.class);										
					startActivity(intentNews);
					getActivity().overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
					break;
				case R.id.person_space_profile_row: 
					Intent profileIntent = new Intent(getActivity(), MyProfile.class);
					Bundle mBundle =new Bundle();              
		            // The profile screen gets the User under the key "user", so User must be
		            // Serializable.
		            mBundle.putSerializable("user", user); 
		            profileIntent.putExtras(mBundle); 
					startActivity(profileIntent);	
					getActivity().overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
					break;
				case R.id.person_space_setup_row:
					Intent setup = new Intent(getActivity(), Setup.class);
					startActivity(setup);
					getActivity().overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
					break;
				// The avatar path passes the same "user" extra but sets no custom transition, so
				// the default animation plays.
				case R.id.person_space_head_sculpture: 
					Intent headSculptureIntent = new Intent(getActivity(), Profile.class);
					Bundle mHeadSculptureBundle =new Bundle();              
		            mHeadSculptureBundle.putSerializable("user", user); 
		            headSculptureIntent.putExtras(mHeadSculptureBundle); 
					startActivity(headSculptureIntent);	
					break;
			}
		}
	};
	
	/**
	 * A non-static inner class, so it can reach headSculptureView and initUserInfo on this
	 * fragment.
	 */
	class ReceiveBroadCast extends BroadcastReceiver {              
        @Override  
        public void onReceive(Context context, Intent intent) { 
        	// With a "bitmap" extra the new avatar is shown directly; without one the user is
        	// reloaded from the store by the name read in initViews.
        	Bitmap photo = intent.getParcelableExtra("bitmap");
        	if(photo != null)
        	{
        		headSculptureView.setImageBitmap(photo);
        	}
        	else
        	{
        		initUserInfo();
        	}  	
        } 
	}             
	
	@Override
	public void onDetach() {
		// Unregisters from the activity it was registered on in onAttach; without this the
		// receiver would outlive the fragment.
		getActivity().unregisterReceiver(receiveBroadCast);
		super.onDetach();
	} 
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The page key is the simple class name, and onPageEnd in onPause must use the same key to
		// close the page.
		MobclickAgent.onPageStart(this.getClass().getSimpleName()); //统计页面
	}
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
	}
}
