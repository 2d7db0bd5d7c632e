/*
 * Binds a phone number to the signed-in account. For type 1 it also sets a password in the same
 * request. The user first asks the server for a verification code, then saves the phone, the code
 * and, for type 1, the MD5 of the password. Both requests go through send, and its isBind flag
 * chooses how the reply is read. A successful bind, or a bindemail result from the email screen,
 * ends in finishBound, which returns RESULT_OK and closes the screen.
 */
package com.zensavia.readingclub.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.tabmy.BindEmailActivity;
import com.zensavia.readingclub.config.MyConfig;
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
 * 绑定手机号：type 1 为还没有密码的账号（三方登录），同时设置密码
 */
public class BindPoneNumActivity extends BaseBackActivity {

	/**
	 * Read once from the "type" extra. A value of 1 shows the password field and email link and
	 * calls setPhoneNumberAndPassword; any other value, including the default 0, binds the phone
	 * only.
	 */
	private int mType;
	private EditText etPhone, etCode, etPwd;

	public static void launch(Activity act, int type) {
		Intent intent = new Intent(act, BindPoneNumActivity.class);
		intent.putExtra("type", type);
		// Started for result with MyConfig.REQUESTCODE so the caller receives the RESULT_OK that
		// finishBound sets.
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phonenum);
		setTitle("绑定手机号");
		mType = getIntent().getIntExtra("type", 0);

		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText(R.string.save);
		tvRight.setOnClickListener(this);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etCode = (EditText) findViewById(R.id.etCode);
		etPwd = (EditText) findViewById(R.id.etPwd);
		// The password field and email link exist only for type 1. For other types, bind still
		// reads pwd but never checks or sends it.
		etPwd.setVisibility(mType == 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.tvBindEmail).setVisibility(mType == 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.tvBindEmail).setOnClickListener(this);
		findViewById(R.id.tvGetCode).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvGetCode:
			// A code request needs only a non-empty trimmed phone number; its format is not
			// checked here.
			if (TextUtils.isEmpty(etPhone.getText().toString().trim())) {
				CustomToast.showErrorToast(this, "请输入手机号");
				return;
			}
			JsonObject codeData = new JsonObject();
			codeData.addProperty("phoneNumber", etPhone.getText().toString().trim());
			// With isBind false, the reply only toasts whether the code was sent, and the screen
			// stays open.
			send("GeneVerifyCode", codeData, false);
			break;
		case R.id.title_right_tv:
			// Hides the keyboard first so it does not cover the validation toasts.
			hideSoftInput(etPhone);
			bind();
			break;
		case R.id.tvBindEmail:
			BindEmailActivity.launch(this);
			break;
		}
	}

	private void bind() {
		String phone = etPhone.getText().toString().trim();
		String code = etCode.getText().toString().trim();
		// The password is not trimmed, so spaces count toward its length.
		String pwd = etPwd.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			CustomToast.showErrorToast(this, "请输入手机号");
			return;
		}
		if (TextUtils.isEmpty(code)) {
			CustomToast.showErrorToast(this, "请输入验证码");
			return;
		}
		// The bounds are inclusive: 6 and 12 characters pass, 5 and 13 are rejected. The check
		// applies only to type 1.
		if (mType == 1 && (pwd.length() < 6 || pwd.length() > 12)) {
			CustomToast.showErrorToast(this, "密码须为6-12位字符");
			return;
		}
		JsonObject dataj = new JsonObject();
		dataj.addProperty("userId", MainActivity.userId);
		dataj.addProperty("phoneNumber", phone);
		dataj.addProperty("verifyCode", code);
		if (mType == 1) {
			// Only the digest from Const.getMD5Str is sent, not the typed password.
			dataj.addProperty("password", Const.getMD5Str(pwd));
		}
		send(mType == 1 ? "setPhoneNumberAndPassword" : "setPhoneNumber", dataj, true);
	}

	private void send(String method, JsonObject dataj, final boolean isBind) {
		JsonObject sendObj = new JsonObject();
		// The request data goes as a JSON string inside "J", so it is encoded twice. It is sent
		// with C 0 and U set to the current user id.
		sendObj.addProperty("J", dataj.toString());
		sendObj.addProperty("C", 0);
		sendObj.addProperty("U", MainActivity.userId);
		String url = "http://www.readingclub.example:83/UserService.svc/" + method;
		// Each request gets its own dialog, shown in onStart and dismissed on success or failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, sendObj.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// Success means M equals "1001". The "" + concatenation turns a missing M
						// into "null", which fails the test instead of throwing.
						boolean ok = resultMap != null && "1001".equals("" + resultMap.get("M"));
						if (!isBind) {
							if (ok)
								CustomToast.showRightToast(activity, "验证码已发送");
							else
								CustomToast.showWorningToast(activity, "验证码发送失败");
						} else if (ok && "1".equals("" + resultMap.get("J"))) {
							CustomToast.showRightToast(activity, "已绑定！");
							finishBound();
						} else {
							CustomToast.showWorningToast(activity, "验证码不正确或手机号已被使用");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure only closes the dialog; no message is shown.
						if (activity != null)
							dialog.dismiss();
					}
				});
	}

	/** 账号设置页收到后重新获取用户信息 */
	private void finishBound() {
		Intent intent = new Intent();
		intent.putExtra("createselfintroduce", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result counts only when it is RESULT_OK, carries MyConfig.REQUESTCODE and has
		// bindemail true. Binding an email then closes this screen the same way binding a phone
		// does.
		if (resultCode == RESULT_OK && requestCode == MyConfig.REQUESTCODE && data != null
				&& data.getBooleanExtra("bindemail", false)) {
			finishBound();
		}
	}
}
