/*
 * Entry screen shown before sign-in. It loads a background image chosen by the current site ID and
 * shows the register button only on public sites. Its two buttons open the login or registration
 * screen with a slide transition. Pressing back twice within two seconds notifies analytics,
 * closes every tracked activity and ends the process.
 */
package com.vellaza.activity.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.login.register.RegisterActivity;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * @ClassName: UnLoginActivity
 * @Description: 用户没有登录前的界面
 * 
 */
@SuppressLint("NewApi")
public class UnLoginActivity extends BaseActivity {

    // 退出时间
    private long exitTime = 0;
    // 注册按钮
    private Button register = null;
    // 登陆按钮
    private Button login = null;

    /**
     * 点击事件监听
     */
    private OnClickListener listener = new OnClickListener() {

	@Override
	public void onClick(View v) {
	    // Dispatch is by view id, so one listener serves both buttons; any other id falls through
	    // to the default and does nothing.
	    int id = v.getId();
	    switch (id) {
	    case R.id.unlogin_login_botton:
		// 跳转到登陆页
		Intent intent = new Intent(UnLoginActivity.this, VellaZaLogin.class);
		startActivity(intent);
		// Must follow startActivity directly so the slide animation applies to this launch instead
		// of the default one.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		break;
	    case R.id.unlogin_login_register:
		// 注册
		Intent forgetInent = new Intent(UnLoginActivity.this, RegisterActivity.class);
		startActivity(forgetInent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		break;

	    default:
		break;
	    }
	}
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.unlogin);
	hideActiconBar();
	initViews();
	initEvents();

    }

    @Override
    protected void initViews() {

	RelativeLayout view = (RelativeLayout) findViewById(R.id.unlogin_bg);

	// 加载对应基地的背景图片
	int resId = VellaZaUtils.getDrawableResoureByName(this, VellaZaUtils.getSiteID(this) + "_unlogin_bg");
	// The drawable name is the site ID plus a fixed suffix, e.g. site ID "abc" looks up
	// "abc_unlogin_bg", so each site can ship its own background.
	VellaZaUtils.setBackgroundResource(this, view, resId);

	login = (Button) findViewById(R.id.unlogin_login_botton);
	register = (Button) findViewById(R.id.unlogin_login_register);
	// 公开站点显示用户注册
	if (VellaZaUtils.IsSitePublic(this)) {
	    // Only ever made visible here; on non-public sites the button keeps whatever visibility
	    // the layout gives it.
	    register.setVisibility(View.VISIBLE);
	}
    }

    @Override
    protected void initEvents() {
	// 登陆
	login.setOnClickListener(listener);
	// 注册
	register.setOnClickListener(listener);

    }

    /* 连续按两次返回键就退出 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
	    // Worked case: the first press at time t finds t minus 0 above 2000, shows the toast and
	    // stores t. A second press at t+1500 gives 1500, not above 2000, so the app exits. A press
	    // at t+2500 instead restarts the window.
	    if (System.currentTimeMillis() - exitTime > 2000) {
		showShortToast("再按一次退出程序");
		exitTime = System.currentTimeMillis();
	    } else {
		// Analytics is notified first because nothing after System.exit runs.
		MobclickAgent.onKillProcess(this); // 结束进程前通知统计组件
		TouchActivityManagerUtil.getInstance().closeAll();
		System.exit(0);
	    }
	    // Returning true consumes the back press, so the default handler never finishes this
	    // activity on the first press.
	    return true;
	}
	// Every other key, and back key-up events, get the default handling.
	return super.onKeyDown(keyCode, event);
    }

}
