/*
 * Sends JSON requests to the app server through a shared Volley queue, making sure a login has
 * happened first. A caller builds an instance with a context and optional success and error
 * listeners, then calls get, post, put or delete. Each of these stores the method, full URL and
 * body through create, then runs execute. execute either queues the request at once or first
 * starts an automatic login whose callbacks queue the stored request afterwards, so the fields set
 * by create must not change until that login returns. The isConnect, isWifiConnected and
 * isMobileConnected helpers only query the system connectivity service and need just the context.
 */
package com.vellaza.activity.util.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.vellaza.R;
import com.vellaza.activity.application.VellaZaApplication;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.volley.VellaZaJsonObjectRequest;
import com.vellaza.volley.VellaZaRequestQueue;

import org.json.JSONObject;

/**
 * http请求公共类
 */
public class HttpConnectionUtils {
    
    public static final String TAG = HttpConnectionUtils.class.getSimpleName();
    
    // 服务器地址
    private String serviceURL = null;
    
    private Context context;
    
    /**
     * Full request URL: serviceURL with the path passed to create appended.
     */
    private String url;
    
    private HttpSucListener<JSONObject> sucListener;
    
    private HttpErrListener errListener;
    
    private JSONObject param;
    
    private int method;
    
    /**
     * constructors
     *
     * @param context
     */
    public HttpConnectionUtils(Context context) {
        this.context = context;
    }
    
    /**
     * constructors
     *
     * @param context
     * @param sucListener
     * @param errListener
     */
    public HttpConnectionUtils(Context context, HttpSucListener<JSONObject> sucListener,
        HttpErrListener errListener) {
        this.context = context;
        // Missing listeners are replaced by default HttpSucListener and HttpErrListener instances,
        // so executeInstance and loginErrListener can call them without null checks.
        this.sucListener = sucListener == null ? new HttpSucListener<JSONObject>(context) : sucListener;
        this.errListener = errListener == null ? new HttpErrListener(context) : errListener;
        Context applicationContext = context.getApplicationContext();
        // The production server address is the default. It is replaced by the test server address
        // only when the application object is a VellaZaApplication whose isTempTestServer is true.
        // The single-argument constructor skips all of this and leaves serviceURL null, so that
        // form sets up only what the connectivity helpers use.
        serviceURL = context.getResources().getString(R.string.server_id);
        if (applicationContext instanceof VellaZaApplication) {
            VellaZaApplication tsApplication = (VellaZaApplication)applicationContext;
            if (tsApplication.isTempTestServer()) {
                serviceURL = context.getResources().getString(R.string.test_server_id);
            }
            else {
                serviceURL = context.getResources().getString(R.string.server_id);
            }
        }
    }
    
    /**
     * get请求
     *
     * @param url
     */
    public void get(String url) {
        create(Request.Method.GET, url, null);
        execute();
    }
    
    /**
     * post请求
     *
     * @param url
     * @param params
     */
    public void post(String url, JSONObject params) {
        create(Request.Method.POST, url, params);
        execute();
    }
    
    /**
     * put请求
     *
     * @param url
     * @param params
     */
    public void put(String url, JSONObject params) {
        create(Request.Method.PUT, url, params);
        execute();
    }
    
    /**
     * delete请求
     *
     * @param url
     */
    public void delete(String url) {
        create(Request.Method.DELETE, url, null);
        execute();
    }
    
    /**
     * 创建请求
     *
     * @param method
     * @param url
     * @param param
     */
    public void create(int method, String url, JSONObject param) {
        // 参数可能含手机号和密码，不写入日志
        Log.d(TAG, "method:" + method + " ,url:" + url);
        this.method = method;
        // Paths are joined as plain strings: with serviceURL S and url "user/login", the request
        // goes to S + "user/login", so any separator has to come from one side or the other.
        this.url = serviceURL + url;
        this.param = param;
    }
    
    private void execute() {
        // The request is sent straight away only when a login is recorded and the connection is
        // not flagged as overdue; otherwise the stored request waits for the auto-login callbacks
        // below.
        if (TouchActivityManagerUtil.hasLogin(context)
            && !TouchActivityManagerUtil.isConnectionOverdueRequest()) {
            executeInstance();
        }
        else {
            TouchActivityManagerUtil.signLoginMark(context);
            // 自动登录失败时撤销登录标识，再交给本次请求的errListener
            TouchActivityManagerUtil.autoLogin(context, loginSucListener, loginErrListener);
        }
    }
    
    private void executeInstance() {
        VellaZaJsonObjectRequest request =
            new VellaZaJsonObjectRequest(context, method, url, param, sucListener, errListener);
        VellaZaRequestQueue.getInstance(context).addToRequestQueue(request);
    }
    
    private HttpSucListener<JSONObject> loginSucListener = new HttpSucListener<JSONObject>(context) {
        @Override
        public void onResponse(JSONObject obj) {
            // 自动登录失败时撤销登录标识，下次请求重新登录
            if (!"200".equals(obj.optString("code"))) {
                context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("LOGIN_MARK", "no").commit();
            }
            // The original request is sent even when the login code was not "200"; its own
            // listeners then receive whatever the server returns.
            executeInstance();
        }
    };
    
    private HttpErrListener loginErrListener = new HttpErrListener(context) {
        @Override
        public void onErrorResponse(VolleyError error) {
            // 自动登录请求失败（如连不上后台）时同样撤销登录标识
            context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("LOGIN_MARK", "no").commit();
            // On this path the original request is never queued; its error listener receives the
            // login error instead.
            errListener.onErrorResponse(error);
        }
    };
    
    public boolean isConnect() {
        try {
            // Returns true only when an active network exists, reports connected and is in state
            // CONNECTED; a missing service or any exception gives false.
            ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.v("error", e.toString());
        }
        return false;
    }
    
    public boolean isWifiConnected() {
        if (context != null) {
            ConnectivityManager mConnectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // isAvailable reports whether Wi-Fi could be used, not whether it is connected now; a
            // null context or no Wi-Fi network info gives false.
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isAvailable();
            }
        }
        return false;
    }
    
    public boolean isMobileConnected() {
        if (context != null) {
            ConnectivityManager mConnectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Same availability check as isWifiConnected, applied to the mobile data network.
            NetworkInfo mMobileNetworkInfo =
                mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
