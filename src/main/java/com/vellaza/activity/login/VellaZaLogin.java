/*
 * Login screen that sends a phone number and an MD5-hashed password to the site's login endpoint
 * through a shared connection helper. A success reply is parsed with Gson into a User, which is
 * stored locally. The hashed password is written to the "userInfo" preferences, a login mark is
 * set and the main screen opens. The form is pre-filled either from intent extras, which also
 * triggers login at once, or from the last remembered user. A popup list of stored users lets the
 * maintainer pick or delete an entry. Deleting the remembered user also clears its preference
 * keys.
 */
package com.vellaza.activity.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.vellaza.R;
import com.vellaza.activity.MainActivity;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.login.forgetpassword.ForgetPasswordActivity;
import com.vellaza.activity.login.register.RegisterActivity;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.MD5Util;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.service.bean.user.User;
import com.vellaza.db.service.user.UserService;
import com.vellaza.volley.VellaZaRequestQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: VellaZaLogin
 * @Description: 用户登陆界面
 * 
 */
@SuppressLint("NewApi")
public class VellaZaLogin extends BaseActivity {

    // 用户名显示控件
    private EditText userNameView;

    // 保存的用户显示姓名
    private TextView displayNameView;
    // 用户密码显示控件
    private EditText passwordView;

    // 注册按钮
    private TextView registerView;

    /**
     * Head image; reset to the default picture whenever the form is cleared or a picked user is
     * missing.
     */
    private ImageView imageView;

    // 输入为空时的抖动动画
    private Animation anim = null;

    // 加载提示框
    private LoadingDialogUtil loadingDialog = null;
    // 存储用户名,密码,用户编号
    private SharedPreferences sp;
    // 存放用户信息
    private UserService userService = null;

    // 界面内容
    // 用户名
    private String userName;
    // 密码
    private String password;
    // 历史用户下拉框
    private PopupWindow popView;
    /**
     * Rebuilt by every initPopView call, together with popView.
     */
    private UserDropDownAdapter dropDownAdapter;

    /**
     * 点击事件监听
     */
    private OnClickListener listener = new OnClickListener() {
	@Override
	public void onClick(View v) {
	    // One listener serves the dropdown, submit, forgot-password and register views, keyed by
	    // view id.
	    int objId = v.getId();
	    switch (objId) {
	    // 下拉列表
	    case R.id.login_dropdown_button:
		// popView is built lazily on the first tap with stored users, and later taps only toggle
		// it.
		if (popView != null) {
		    // 控制显示
		    if (!popView.isShowing()) {
			popView.showAsDropDown(userNameView);
		    } else {
			popView.dismiss();
		    }

		} else {

		    // 显示用户列表选择框
		    List<User> userlist = userService.listUser();
		    // With no stored users no popup is built and popView stays null, so the next tap
		    // queries the database again.
		    if (userlist.size() > 0) {
			initPopView(userlist);
			if (!popView.isShowing()) {
			    popView.showAsDropDown(userNameView);
			} else {
			    popView.dismiss();
			}
		    } else {
			Toast.makeText(VellaZaLogin.this, "无登录记录", Toast.LENGTH_LONG).show();
		    }
		}
		break;
	    // 登陆按钮
	    case R.id.login_submit:
		// 短时间内不可重复点击
		if (TouchActivityManagerUtil.isFastDoubleClick()) {
		    // Taps arriving too soon after the previous one are dropped, so a double tap cannot
		    // send two login requests.
		    break;
		}
		userName = userNameView.getText().toString();
		password = passwordView.getText().toString();

		// The user name is checked first, so when both fields are empty only the user-name field
		// shakes and only its toast shows.
		if (VellaZaUtils.isNull(userName)) {
		    // 用户账号为空则抖动
		    userNameView.startAnimation(anim);
		    Toast.makeText(getApplicationContext(), "用户账号不能为空.", Toast.LENGTH_SHORT).show();

		} else if (VellaZaUtils.isNull(password)) {
		    passwordView.startAnimation(anim);
		    Toast.makeText(getApplicationContext(), "密码不能为空.", Toast.LENGTH_SHORT).show();
		} else {
		    // The plain text goes in; userLogin does the hashing.
		    userLogin(userName, password);
		}
		break;
	    // 忘记密码
	    case R.id.login_forgetpassword:
		Intent forgetIntent = new Intent(VellaZaLogin.this, ForgetPasswordActivity.class);
		startActivity(forgetIntent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		break;

	    // 注册按钮
	    case R.id.login_register:
		Intent registerInent = new Intent(VellaZaLogin.this, RegisterActivity.class);
		startActivity(registerInent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		break;
	    default:
		break;

	    }
	}
    };
    /**
     * 登录监听
     */
    private HttpSucListener<JSONObject> sucListener = new HttpSucListener<JSONObject>(this) {
	@Override
	public void onResponse(JSONObject response) {
	    // The base listener handles the response first; the code below then reads fields from the
	    // same JSONObject.
	    super.onResponse(response);
	    try {
		String code = response.getString("code");
		// The code is compared as a string, so a reply carrying "200" takes the success path.
		if ("200".equals(code)) {
		    JSONObject obj = response.getJSONObject("info");
		    Gson gson = new Gson();
		    // Gson maps the "info" object onto User by field name.
		    User user = gson.fromJson(obj.toString(), User.class);
		    // 保存用户信息
		    saveUserInfo(user);
		    // 登录成功后保存密码到本地
		    saveUserPassword(userName, new MD5Util().GetMD5Code(passwordView.getText().toString()));
		    // 设置登录标识
		    TouchActivityManagerUtil.signLoginMark(VellaZaLogin.this);
		    // 存储当前用户的行为操作记录
		    VellaZaUtils.saveUserOperation(VellaZaLogin.this, userName, "0004", userName);
		    // Before navigating, the success path stores the user and saves the MD5 of the
		    // password field's current text. It also sets the login mark and records the
		    // operation, passing "0004" and the user name as given.
		    Intent intent = new Intent(VellaZaLogin.this, MainActivity.class);
		    // CLEAR_TOP drops any activities above an existing MainActivity in the task instead of
		    // stacking a new copy over them.
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
		    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		    // 关闭当前窗口
		    finish();
		} else if ("3102".equals(code)) {
		    Toast.makeText(VellaZaLogin.this, "用户账号不存在,请重新输入.", Toast.LENGTH_SHORT).show();
		} else if ("3103".equals(code)) {
		    Toast.makeText(VellaZaLogin.this, "密码输入错误,请重新输入.", Toast.LENGTH_SHORT).show();
		} else if ("3120".equals(code)) {
		    showShortToast("权限不足.");
		} else {
		    // Any code not handled above shows the server's own "code_msg" text.
		    Toast.makeText(VellaZaLogin.this, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
		}
		// Placed after the whole if-chain, so the dialog closes for success and for every error
		// code alike.
		loadingDialog.dismiss();
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
    };

    /**
     * 登录请求失败：关闭加载框并提示
     */
    private HttpErrListener errListener = new HttpErrListener(this) {
	@Override
	public void onErrorResponse(VolleyError error) {
	    // Closes the loading dialog before the base class handles the network error.
	    loadingDialog.dismiss();
	    super.onErrorResponse(error);
	}
    };

    @SuppressLint({ "NewApi", "WorldReadableFiles" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.login);
	// The detector is assigned to a field that this class does not declare, using a gesture
	// listener that it also does not declare.
	gestureDetector = new GestureDetector(this, onGestureListener);
	initViews();
	// Must run after initViews, because it binds listeners to registerView, which initViews looks
	// up.
	initEvents();
    }

    @Override
    protected void initViews() {
	setTitle("登录");
	// The same "userInfo" file is written by saveUserPassword and cleared by the delete handler in
	// the dropdown.
	sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	userService = new UserService(this);

	imageView = (ImageView) findViewById(R.id.login_head_sculpture);
	displayNameView = (TextView) findViewById(R.id.login_userdisplayname);
	userNameView = (EditText) findViewById(R.id.login_username);
	passwordView = (EditText) findViewById(R.id.login_password);
	registerView = (TextView) findViewById(R.id.login_register);

	anim = AnimationUtils.loadAnimation(this, R.anim.shake);

	// 从注册页面直接跳转
	if ("auto".equals(getIntent().getStringExtra("loginType"))) {
	    // 登陆信息
	    userName = getIntent().getStringExtra("userName");
	    // Auto-login path: the fields are filled from the extras and login starts at once. This
	    // branch never touches register visibility.
	    String password = getIntent().getStringExtra("password");
	    userNameView.setText(userName);
	    passwordView.setText(password);

	    userLogin(userName, password);
	} else {
	    // An empty string is returned when no user has been remembered, and in that case the
	    // database lookup is skipped.
	    String savedUserName = sp.getString("USER_NAME", "");
	    User u = null;
	    // 从本地数据读取保存的用户
	    if (savedUserName != "") {
		u = userService.getUser(savedUserName);
	    }
	    // 选择最后一次登陆信息
	    if (u != null) {
		ImageLoadUtil image = new ImageLoadUtil(VellaZaLogin.this);
		// The avatar is requested at 200 by 200 and keyed by the user's phone.
		image.loadUserImageByVolley((ImageView) findViewById(R.id.login_head_sculpture), u.getImageUrl(),
		        u.getPhone(), 200, 200);

		displayNameView.setText(u.getUserName());
		// The user-name field is filled with the phone rather than the display name, because
		// userLogin posts this field as "phone".
		userNameView.setText(u.getPhone());
	    }

	    // 公开站点显示用户注册
	    if (VellaZaUtils.IsSitePublic(this)) {
		registerView.setVisibility(View.VISIBLE);
	    }
	}
    }

    @Override
    protected void initEvents() {
	// 注册按钮绑定监听
	registerView.setOnClickListener(listener);
	TextView forgetpassword = (TextView) findViewById(R.id.login_forgetpassword);
	forgetpassword.setOnClickListener(listener);

	// 登录按钮绑定监听
	Button submit = (Button) findViewById(R.id.login_submit);
	submit.setOnClickListener(listener);

	ImageButton mDropDown = (ImageButton) findViewById(R.id.login_dropdown_button);
	mDropDown.setOnClickListener(listener);

    }

    /**
     * 
     * @Title: userLogin
     * @Description: 用户登录<br>
     *               通过账号密码登录, 参数为 phone 和 MD5 后的 password
     * 
     * @param userName
     * @param password
     */
    public void userLogin(String userName, String password) {
	// Hashing happens here, so callers always pass the plain password, both from the form and from
	// the auto-login extras.
	MD5Util md5Util = new MD5Util();
	String passwordStr = md5Util.GetMD5Code(password);

	Map<String, String> params = new HashMap<String, String>();
	params.put("phone", userName);
	params.put("password", passwordStr);
	// 登陆返回结果
	HttpConnectionUtils connection = new HttpConnectionUtils(this, sucListener, errListener);

	// When offline, only a toast shows; no dialog opens and no request is sent.
	if (connection.isConnect()) {
	    // The dialog is created once and reused by later attempts; both response listeners dismiss
	    // it.
	    if (loadingDialog == null) {
		loadingDialog = LoadingDialogUtil.createSquareDialog(this, "正在登录...");
	    }
	    loadingDialog.show();

	    // 用户登录验证
	    String url = VellaZaRequestQueue.getUrlFromResources(this, R.string.login_api);
	    // The site ID is appended as a query parameter, e.g. the login_api string followed by
	    // "?siteID=" and the ID.
	    url += "?siteID=" + VellaZaUtils.getSiteID(this);
	    // The body is a JSON object holding the two entries "phone" and "password".
	    connection.post(url, new JSONObject(params));
	} else {
	    // 提示网络问题
	    Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * @Title: saveUserInfo
     * @Description: 保存用户信息到本地
     * @param user
     */
    private void saveUserInfo(User user) {
	// 存储到本地
	UserService userService = new UserService(this);
	// A fresh UserService is used here rather than the field.
	userService.saveUser(user);
    }

    /**
     * 保存密码到本地
     * 
     * @param userName
     * @param password
     */
    private void saveUserPassword(String userName, String password) {
	// Only PASSWORD is written here; the other keys that the delete handler clears are not set in
	// this class.
	SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

	SharedPreferences.Editor editor = sp.edit();
	editor.putString("PASSWORD", password);
	// commit writes synchronously, so the value is stored before MainActivity starts.
	editor.commit();

    }

    /**
     * 
     * @Title: initPopView
     * @Description: 加载下来框 <br>
     *               list:<br>
     *               name:用户名 <br>
     *               drawable:显示图像
     * 
     * 
     * @param usernames
     */
    private void initPopView(List<User> usernames) {

	// Builds one row per stored user, with "name" holding the phone and every row showing the same
	// delete icon.
	List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	for (int i = 0; i < usernames.size(); i++) {
	    HashMap<String, Object> map = new HashMap<String, Object>();
	    map.put("name", usernames.get(i).getPhone());
	    map.put("drawable", R.drawable.xicon);
	    list.add(map);
	}
	// The from/to mapping is passed to the base adapter, but getView below binds the rows itself.
	dropDownAdapter = new UserDropDownAdapter(this, list, R.layout.dropdown_item, new String[] { "name", "drawable" },
	        new int[] { R.id.dropdown_textview, R.id.dropdown_delete });
	ListView listView = new ListView(this);
	listView.setAdapter(dropDownAdapter);
	// The width is taken from the user-name field when the popup is built. Passing true makes it
	// focusable, so outside taps dismiss it.
	popView = new PopupWindow(listView, userNameView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
	popView.setFocusable(true);
	popView.setOutsideTouchable(true);
	popView.setBackgroundDrawable(getResources().getDrawable(R.color.white));
    }

    /**
     * @ClassName: UserDropDownAdapter
     * @Description: 下拉用户列表
     * 
     */
    class UserDropDownAdapter extends SimpleAdapter {

	/**
	 * The adapter keeps its own reference to the list, which getCount and getItem read.
	 */
	private List<HashMap<String, Object>> data;

	public UserDropDownAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from,
	        int[] to) {
	    super(context, data, resource, from, to);
	    this.data = data;
	}

	@Override
	public int getCount() {
	    return data.size();
	}

	@Override
	public Object getItem(int position) {
	    return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    ViewHolder holder;
	    // Rows are inflated once and then recycled; the ViewHolder stored in the tag avoids
	    // repeated findViewById calls.
	    if (convertView == null) {
		holder = new ViewHolder();
		convertView = LayoutInflater.from(VellaZaLogin.this).inflate(R.layout.dropdown_item, null);
		holder.btn = (ImageButton) convertView.findViewById(R.id.dropdown_delete);
		holder.tv = (TextView) convertView.findViewById(R.id.dropdown_textview);
		convertView.setTag(holder);
	    } else {
		holder = (ViewHolder) convertView.getTag();
	    }
	    HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
	    if (item != null) {
		final String username = item.get("name").toString();
		holder.tv.setText(username);
		// Tapping a name reloads that user from the database and fills the form. If the user is
		// gone, the form is reset to the defaults instead.
		holder.tv.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// 添加用户名及信息至输入框
			User user = userService.getUser(username);
			if (user != null) {
			    userNameView.setText(username);
			    displayNameView.setText(user.getUserName());
			    ImageLoadUtil image = new ImageLoadUtil(VellaZaLogin.this);
			    image.loadUserImageByVolley(
			            (ImageView) VellaZaLogin.this.findViewById(R.id.login_head_sculpture),
			            user.getImageUrl(), user.getPhone(), 200, 200);
			} else {
			    userNameView.setHint(R.string.login_username_remind);
			    displayNameView.setText(R.string.login_userdisplayname);
			    imageView.setImageResource(R.drawable.user_default_img);
			}
			// 消失
			popView.dismiss();
		    }
		});

		holder.btn.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// Same double-tap guard as the submit button, so one delete tap cannot remove two
			// rows.
			if (TouchActivityManagerUtil.isFastDoubleClick()) {
			    return;
			}
			// 删除用户
			User user = new User();
			user.setPhone(username);
			userService.delete(user);

			// 用户密码信息
			if (username.equals(sp.getString("USER_NAME", ""))) {
			    SharedPreferences.Editor editor = sp.edit();
			    editor.remove("USER_ID");
			    editor.remove("USER_NAME");
			    editor.remove("PASSWORD");
			    editor.remove("DISPLAY_NAME");
			    editor.remove("IMAGE_URL");
			    editor.remove("HAS_HISTORY");
			    editor.remove("LOCATION");
			    editor.remove("ROLE_ID");
			    editor.remove("ROLE_NAME");
			    editor.commit();
			}
			// 重新初始化弹出菜单
			List<User> userlist = userService.listUser();

			// If users remain, the popup is rebuilt from the fresh list and shown again. Otherwise
			// the form is cleared and popView is set to null, so the next dropdown tap falls back
			// to the empty-history toast.
			if (userlist.size() > 0) {
			    popView.dismiss();
			    initPopView(userlist);
			    popView.showAsDropDown(userNameView);
			} else {
			    userNameView.setText(null);
			    displayNameView.setText(R.string.login_userdisplayname);
			    imageView.setImageResource(R.drawable.user_default_img);
			    // 消除
			    popView.dismiss();
			    popView = null;
			}
		    }
		});
	    }
	    return convertView;
	}
    }

    /**
     * Caches the delete button and text view of a recycled row.
     */
    public final class ViewHolder {
	private ImageButton btn;
	private TextView tv;
    }
}
