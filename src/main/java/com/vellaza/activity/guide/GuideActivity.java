/*
 * Shows the first-run guide. Tapping start sets the "isFirstIn" preference to false and opens the
 * logged-out screen, then finishes the guide so Back cannot return to it.
 */
package com.vellaza.activity.guide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.login.UnLoginActivity;

/**
 * @ClassName: GuideActivity
 * @Description: 第一次进入应用时的引导页，点击开始后记录已引导过，进入未登录界面
 * 
 */
public class GuideActivity extends BaseActivity {

	// 开始使用按钮
	private Button start = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		hideActiconBar();
		// initViews must run first, because initEvents dereferences the button that initViews
		// finds.
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		start = (Button) findViewById(R.id.guide_start);
	}

	@Override
	protected void initEvents() {
		start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 记录已经进入过，启动页不再跳转到引导页
				SharedPreferences.Editor editor = getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit();
				editor.putBoolean("isFirstIn", false);
				// commit writes synchronously, so the flag is stored before the next screen
				// starts.
				editor.commit();

				Intent intent = new Intent(GuideActivity.this, UnLoginActivity.class);
				startActivity(intent);
				// Called right after startActivity so the slide animation applies to this
				// transition.
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		});
	}
}
