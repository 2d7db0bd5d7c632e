/*
 * Shows the login form and the registration form as two pages of a ViewFlipper. Both account paths
 * validate input, hash the password with MD5 and call sendAccount. sendAccount posts the data
 * wrapped in J with C 0 and reads the reply's M status, where a non-zero "a" in J is the user id.
 * onSignedIn stores the user, then sends new registrations, or users with noChild 1, to the
 * add-child step. Other users get RESULT_OK with successLogin when started for result, or go to
 * the main screen. loginActivity holds the live instance.
 */
package com.zensavia.readingclub.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabmy.UseragreementActivity;
import com.zensavia.readingclub.fragment.MyFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 * 登录：账号密码登录、第三方登录、注册新账号
 */
public class LoginActivity extends ThreadLoginActivity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to that instance.
	 */
	public static LoginActivity loginActivity;

	private ViewFlipper mViewFlipper;
	private EditText etAccount, etPassword, etRegAccount, etRegName, etRegPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		loginActivity = this;
		setTitle("登录");
		// 从应用内打开（未登录时的操作）才可返回
		findViewById(R.id.title_left).setVisibility(getCallingActivity() != null ? View.VISIBLE : View.INVISIBLE);

		mViewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		etAccount = (EditText) findViewById(R.id.etAccount);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etRegAccount = (EditText) findViewById(R.id.etRegAccount);
		etRegName = (EditText) findViewById(R.id.etRegName);
		etRegPassword = (EditText) findViewById(R.id.etRegPassword);

		findViewById(R.id.tvLogin).setOnClickListener(this);
		findViewById(R.id.tvToRegister).setOnClickListener(this);
		findViewById(R.id.tvWechat).setOnClickListener(this);
		findViewById(R.id.tvQQ).setOnClickListener(this);
		findViewById(R.id.tvSina).setOnClickListener(this);
		findViewById(R.id.tvRegister).setOnClickListener(this);
		findViewById(R.id.tvAgreement).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvLogin:
			hideSoftInput(etAccount);
			login();
			break;
		case R.id.tvToRegister:
			// The registration page always shows the back button, even when this is the root
			// screen, because Back returns to page 0.
			setTitle("注册");
			findViewById(R.id.title_left).setVisibility(View.VISIBLE);
			mViewFlipper.setDisplayedChild(1);
			break;
		case R.id.tvWechat:
			loginByThread(TYPE_WECHAT);
			break;
		case R.id.tvQQ:
			loginByThread(TYPE_QZONE);
			break;
		case R.id.tvSina:
			loginByThread(TYPE_SINA);
			break;
		case R.id.tvRegister:
			hideSoftInput(etRegAccount);
			register();
			break;
		case R.id.tvAgreement:
			launch(this, UseragreementActivity.class);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the registration page restores page 0, its title and the onCreate rule for the
		// back button. Only page 0 lets Back leave the screen.
		if (mViewFlipper.getDisplayedChild() != 0) {
			setTitle("登录");
			findViewById(R.id.title_left).setVisibility(getCallingActivity() != null ? View.VISIBLE : View.INVISIBLE);
			mViewFlipper.setDisplayedChild(0);
		} else {
			super.onBackPressed();
		}
	}

	private void login() {
		String account = etAccount.getText().toString().trim();
		// The password is not trimmed, and login only checks that it is non-empty.
		String pwd = etPassword.getText().toString();
		if (TextUtils.isEmpty(account)) {
			CustomToast.showErrorToast(this, "请输入邮箱或手机号");
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			CustomToast.showErrorToast(this, "请输入密码");
			return;
		}
		JsonObject json = new JsonObject();
		// Both login and registration send source 1.
		json.addProperty("source", 1);
		json.addProperty("Account", account);
		json.addProperty("Password", Const.getMD5Str(pwd));
		sendAccount("http://www.readingclub.example:83/UserService.svc/Login", json, false);
	}

	private void register() {
		String account = etRegAccount.getText().toString().trim();
		String name = etRegName.getText().toString().trim();
		String pwd = etRegPassword.getText().toString();
		if (TextUtils.isEmpty(account)) {
			CustomToast.showErrorToast(this, "请输入邮箱或手机号");
			return;
		}
		if (TextUtils.isEmpty(name)) {
			CustomToast.showErrorToast(this, "请输入用户名");
			return;
		}
		// Registration's length bounds are inclusive: 6 to 12 characters pass.
		if (pwd.length() < 6 || pwd.length() > 12) {
			CustomToast.showErrorToast(this, "密码须为6-12位字符");
			return;
		}
		JsonObject json = new JsonObject();
		json.addProperty("source", 1);
		json.addProperty("Account", account);
		json.addProperty("UserName", name);
		json.addProperty("Password", Const.getMD5Str(pwd));
		sendAccount("http://www.readingclub.example:83/UserService.svc/registerUser2", json, true);
	}

	/**
	 * 登录或注册，成功时的回复与三方登录相同：a 为用户ID
	 */
	private void sendAccount(String url, JsonObject json, final boolean isRegister) {
		JsonObject jO = new JsonObject();
		jO.addProperty("J", json.toString());
		// Unlike the bind requests, no U field is sent.
		jO.addProperty("C", 0);
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jO.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (activity == null)
							return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						dialog.dismiss();
						CustomToast.showWorningToast(activity, "网络不给力，请稍后再试");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
						// A reply that is not valid JSON closes the dialog and shows nothing.
						if (map == null)
							return;
						// A missing M becomes "null" and falls through to the generic failure
						// toast.
						String status = "" + map.get("M");
						if ("1001".equals(status)) {
							Map<String, Object> userInfo = JsonUtil.jsonToMap("" + map.get("J"));
							// A missing or zero "a" counts as not signed in; for registration this
							// is shown as an account that is already registered.
							if (userInfo != null && JsonUtil.getItemInt(userInfo, "a") != 0) {
								onSignedIn(userInfo, isRegister);
							} else {
								CustomToast.showWorningToast(activity, isRegister ? "该账号已注册" : "登录失败，请重试");
							}
						} else if ("10021".equals(status)) {
							CustomToast.showErrorToast(activity, "密码不正确");
						} else if ("10061".equals(status)) {
							CustomToast.showErrorToast(activity, "用户不存在");
						} else if ("10062".equals(status)) {
							CustomToast.showWorningToast(activity, "这个用户名别人已经使用，请换一个");
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				});
	}

	private void onSignedIn(Map<String, Object> userInfo, boolean isRegister) {
		// The numeric id becomes a decimal string, so a = 1024 gives "1024".
		MainActivity.userId = "" + JsonUtil.getItemInt(userInfo, "a"); // 存储当前登录用户ID
		MyApplication.getApplication().setUserinfo(userInfo);
		MyApplication.mUserInfo = null;
		MyFragment.sendUserinfoChang(this, false);

		// Registration always goes to the add-child step, whatever noChild says.
		if (isRegister || JsonUtil.getItemInt(userInfo, "noChild") == 1) {
			launch(this, RegisterNextTwoActivity.class);
			finish();
		} else {
			// Clearing NOCHILD makes LauncherActivity open the main screen on the next start.
			MainActivity.updateNoChildFlag();
			if (getCallingActivity() != null) { // 应用内登录，返回原页面
				Intent intent = new Intent();
				intent.putExtra("successLogin", true);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				toMain();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The check keeps a newer LoginActivity's reference from being wiped when an older
		// instance is destroyed later.
		if (loginActivity == this) {
			loginActivity = null;
		}
		super.onDestroy();
	}
}
