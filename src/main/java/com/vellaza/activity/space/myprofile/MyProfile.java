/*
 * Shows a user's head image, name, phone and mood, taken from the User passed in the launching
 * intent under "user". Nothing on the screen is clickable, so initEvents is left empty.
 */
package com.vellaza.activity.space.myprofile;

import android.os.Bundle;
import android.view.GestureDetector;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.db.service.bean.user.User;

/**
 * @ClassName: MyProfile
 * @Description: 我的资料：头像、姓名、手机号和心情
 * 
 */
public class MyProfile extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, onGestureListener);
		setContentView(R.layout.my_profile);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		setTitle("我的资料");
		// 个人空间传来的用户，没有登录用户时为空
		User user = (User) getIntent().getSerializableExtra("user");
		// Without a user every view keeps its layout default. The phone is passed to the image
		// loader together with the URL, and the head is requested at 200 by 200.
		if (user != null) {
			ImageLoadUtil image = new ImageLoadUtil(this);
			image.loadUserImageByVolley((ImageView) findViewById(R.id.my_profile_head), user.getImageUrl(),
					user.getPhone(), 200, 200);
			((TextView) findViewById(R.id.my_profile_name)).setText(user.getUserName());
			((TextView) findViewById(R.id.my_profile_phone)).setText(user.getPhone());
			((TextView) findViewById(R.id.my_profile_mood)).setText(user.getMood());
		}
	}

	@Override
	protected void initEvents() {

	}
}
