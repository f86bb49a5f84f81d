/*
 * Launch screen that chooses where the app goes. It reads two preference files: one says whether a
 * login history exists, the other whether this is the first launch and whether the player files
 * for the current player edition were unpacked. If they were not, an UnzipFileTask gets the
 * progress label and mHandler, and routing waits for a GO_SKIP message, which records the unpacked
 * flag. Routing then posts, after three seconds, the guide on first launch, the home screen plus a
 * background auto-login when a history exists, or the logged-out screen otherwise.
 */
package com.vellaza.activity.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.vellaza.R;
import com.vellaza.activity.MainActivity;
import com.vellaza.activity.guide.GuideActivity;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.UnzipFileTask;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.service.bean.user.User;
import com.vellaza.db.service.user.UserService;
import com.vellaza.volley.VellaZaRequestQueue;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Touch Study 启动页，该界面主要用于初始化数据和验证用户登录状态
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class VellaZaActivity extends Activity {

    // 延迟3秒
    private final static long SPLASH_DELAY_MILLIS = 3000;

    // Message codes handled by mHandler. GO_SKIP is never posted in this class; apart from this
    // class, only the UnzipFileTask holds mHandler.
    private final static int GO_HOME = 1000;
    private final static int GO_GUIDE = 1001;
    private final static int GO_LOGIN = 1002;
    private final static int GO_SKIP = 1004;


    // userPref holds HAS_HISTORY, USER_NAME, PASSWORD and PLAYER_VERSION; firstPref holds
    // isFirstIn and one unpacked flag per player edition string.
    private SharedPreferences userPref;
    private SharedPreferences firstPref;

    // 播放器是否已解压，是否第一次进入
    private boolean isBasePlayerUnzip = false;
    // Defaults to true when the key is absent; this class reads it but never writes it.
    private boolean isFirstIn = false;

    // 用于检测是否有记录用户名和密码
    private boolean autoLogin = false;
    private String userName;
    private String password;

    // 更新基本播放器时使用
    private TextView progressValue = null;

    // 更新基本播放器完成
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
                case GO_LOGIN:
                    goLogin();
                    break;
                case GO_SKIP:
                    // The unpacked flag is committed before routing, so the next launch goes
                    // straight to skipPage.
                    playerUnzipOver();
                    skipPage();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    // 用户信息处理
    private HttpSucListener<JSONObject> loginSucListener = new HttpSucListener<JSONObject>(
            this) {

        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);
            try {
                // getString throws JSONException when code is missing, and the catch below then
                // ends the handler without saving anything.
                String code = response.getString("code");
                // 如果是登录成功，不仅需要记录下成功的标志，还需要在数据库中记录用户信息
                if ("200".equals(code)) {
                    JSONObject obj = response.getJSONObject("info");
                    Gson gson = new Gson();
                    User user = gson.fromJson(obj.toString(), User.class);
                    // 保存用户信息
                    saveUserInfo(user);
                    // 标识用户已经登录
                    TouchActivityManagerUtil.signLoginMark(VellaZaActivity.this);
                } else if ("3120".equals(code)) {
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };
    // 错误监听器，不做处理
    private HttpErrListener errListener = new HttpErrListener(this) {
        // Errors are ignored, so a failed auto-login does not stop the delayed GO_HOME already
        // posted by skipPage.
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touch_study);

        initViews();
        initAppDate();
    }


    private void initViews() {
        RelativeLayout view = (RelativeLayout) findViewById(R.id.touch_study_bg);
        VellaZaUtils.setBackgroundResource(this, view, R.drawable.icon_splash_screen);
        progressValue = (TextView) findViewById(R.id.touch_study_progressvalue);
    }

    private void initAppDate() {
        userPref = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // False when no history was ever written, which sends a non-first launch to the logged-out
        // screen.
        autoLogin = userPref.getBoolean("HAS_HISTORY", false);

        firstPref = getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        isFirstIn = firstPref.getBoolean("isFirstIn", true);
        // 获取当前播放器版本标记，如果没有记录，则代表需要重新解压播放器文件
        isBasePlayerUnzip = firstPref.getBoolean(VellaZaUtils.playerInitEdition(this), false);

        // Because the flag key is the edition string itself, a new edition string reads as false
        // and forces the files to be unpacked again.
        unZipPlayer();
    }

    /**
     * 解压播放器和播放器资源文件
     */
    private void unZipPlayer() {

        if (!isBasePlayerUnzip) {
            // 如果没有解压播放器，则在这里进行解压缩操作
            UnzipFileTask task = new UnzipFileTask(this, progressValue, mHandler);
            // No routing is posted on this path; it resumes only when GO_SKIP reaches mHandler.
            task.execute();
        } else {
            // 如果已经解压缩了播放器，则直接跳转页面
            skipPage();
        }
    }

    /**
     * 根据基本播放器是否解压来决定页面调转
     */
    private void skipPage() {
        // 如果解压缩完成，且是第 1 次打开APP，则进入引导页
        if (isFirstIn) {
            // The guide opens 3000 ms later, whatever the login history says.
            mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
            // 如果解压缩完成，且不是第一次进入，且不需要自动登录，则进入未登录状态
        } else {
            // The login request and GO_HOME start together, and the home screen does not wait for
            // the response; it opens after 3000 ms whether or not login has finished or succeeded.
            if (autoLogin) {
                // 有登录记录，则先执行一次自动登录
                userAutoLogin();
                // 延迟进入主页面
                mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
            } else {
                mHandler.sendEmptyMessageDelayed(GO_LOGIN, SPLASH_DELAY_MILLIS);
            }
        }
    }

    /**
     * 用户自动登录
     */
    private void userAutoLogin() {
        // 使用记录的用户名和密码进行登录
        userName = userPref.getString("USER_NAME", "");
        // Missing entries become empty strings and are sent as they are.
        password = userPref.getString("PASSWORD", "");
        Map<String, String> params = new HashMap<>();
        params.put("phone", userName);
        params.put("password", password);
        String url = VellaZaRequestQueue.getUrlFromResources(this, R.string.login_api);
        // The site ID goes in the query string, while phone and password go in the JSON body.
        url += "?siteID=" + VellaZaUtils.getSiteID(this);
        HttpConnectionUtils connectionUtils = new HttpConnectionUtils(this, loginSucListener,
                errListener);
        // Without a connection no request is made, but the delayed GO_HOME still fires.
        if (connectionUtils.isConnect()) {
            connectionUtils.post(url, new JSONObject(params));
        }
    }

    /**
     * 保存用户信息
     */
    private void saveUserInfo(User user) {
        UserService userService = new UserService(this);
        userService.saveUser(user);
    }

    /**
     * 进入主页面
     */
    private void goHome() {
        Intent intent = new Intent(VellaZaActivity.this, MainActivity.class);
        // Finishing afterwards removes the launch screen, so going back does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 进入新手导引页面
     */
    private void goGuide() {
        Intent intent = new Intent(VellaZaActivity.this, GuideActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 进入未登录状态
     */
    private void goLogin() {
        Intent intent = new Intent(VellaZaActivity.this, UnLoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 该方法被执行代表着播放器文件已经解压缩完毕，记录此信息
     */
    private void playerUnzipOver() {
        SharedPreferences.Editor editor = firstPref.edit();
        // 按播放器版本保存是否解压缩过的标记
        editor.putBoolean(VellaZaUtils.playerInitEdition(this), true);
        // commit writes synchronously, so the flag is stored before skipPage schedules navigation.
        editor.commit();
        savePlayerVersion();
    }

    /**
     * 保存当前使用的播放器版本
     */
    private void savePlayerVersion() {
        SharedPreferences.Editor editor = userPref.edit();
        // Stores the same edition string used as the unpacked-flag key, but in userPref under a
        // fixed key.
        editor.putString("PLAYER_VERSION", VellaZaUtils.playerInitEdition(this));
        editor.commit();
    }

    @Override
    protected void onResume() {
        // Starts the analytics session for this screen; it is paired with the onPause call below.
        super.onResume();
        // 友盟
        MobclickAgent.onResume(this);
    }


    /**
     * 移动分析统计
     */
    @Override
    protected void onPause() {
        // Ends the analytics session opened in onResume.
        super.onPause();
        // 友盟
        MobclickAgent.onPause(this);
    }
}
