/*
 * Shows whether QQ, Sina Weibo and WeChat accounts are bound to the signed-in user, and lets each
 * row bind or unbind. The starting states arrive as intent extras from launch. A tap on an unbound
 * row starts the parent's third-party login, whose result arrives in bindThirdLogin. A tap on a
 * bound row calls UnbindThirdAccount directly. When the server confirms either request,
 * setThirdBindView flips the in-memory flag and the screen sets RESULT_OK so the calling screen
 * can refresh.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.ThreadLoginActivity;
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
 * 第三方账号绑定
 * 
 */
public class ThirdAccountBindActivity extends ThreadLoginActivity {

	/**
	 * A flag of 1 means bound and any other value means unbound; the result returns to act under
	 * MyConfig.REQUESTCODE.
	 */
	public static void launch(Activity act, int qqBindFlag, int sinaWeiboBindFlag, int weixinBindFlag) {
		Intent intent = new Intent(act, ThirdAccountBindActivity.class);
		intent.putExtra("qqBindFlag", qqBindFlag);
		intent.putExtra("sinaWeiboBindFlag", sinaWeiboBindFlag);
		intent.putExtra("weixinBindFlag", weixinBindFlag);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	private int qqBindFlag = 0;// 0表示未绑定 1表示已绑定
	private int sinaWeiboBindFlag = 0;// 0表示未绑定 1表示已绑定
	private int weixinBindFlag = 0;// 0表示未绑定 1表示已绑定
	private TextView tvWechat, tvQQ, tvSina;
	/**
	 * Holds the live instance from onCreate until onDestroy, so other code can reach it while it
	 * exists; otherwise it is null.
	 */
	public static ThirdAccountBindActivity thirdAccountBindActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_accountbind);
		setTitle("第三方账号绑定");
		thirdAccountBindActivity = this;
		pageType = 2;
		Intent intent = getIntent();
		// Without an intent there are no flags to show, so the screen closes instead of showing
		// default states.
		if (intent == null) {
			finish();
		} else {
			qqBindFlag = intent.getIntExtra("qqBindFlag", 0);
			sinaWeiboBindFlag = intent.getIntExtra("sinaWeiboBindFlag", 0);
			weixinBindFlag = intent.getIntExtra("weixinBindFlag", 0);
			tvWechat = (TextView) findViewById(R.id.tvWechat);
			tvWechat.setText(weixinBindFlag == 1 ? "已绑定" : "未绑定");
			tvQQ = (TextView) findViewById(R.id.tvQQ);
			tvQQ.setText(qqBindFlag == 1 ? "已绑定" : "未绑定");
			tvSina = (TextView) findViewById(R.id.tvSina);
			tvSina.setText(sinaWeiboBindFlag == 1 ? "已绑定" : "未绑定");
			findViewById(R.id.vWechat).setOnClickListener(this);
			findViewById(R.id.vQQ).setOnClickListener(this);
			findViewById(R.id.vSina).setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		thirdAccountBindActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The stored flag decides the action: a bound platform is unbound at once, while an
		// unbound one goes through the third-party login first and is bound afterwards in
		// bindThirdLogin.
		switch (v.getId()) {
		case R.id.vWechat:// 微信
			if (weixinBindFlag == 1)
				UnbindThirdAccount(TYPE_WECHAT);
			else
				loginByThread(TYPE_WECHAT);
			break;

		case R.id.vQQ:// QQ
			if (qqBindFlag == 1)
				UnbindThirdAccount(TYPE_QZONE);
			else
				loginByThread(TYPE_QZONE);
			break;
		case R.id.vSina:// 新浪
			if (sinaWeiboBindFlag == 1)
				UnbindThirdAccount(TYPE_SINA);
			else
				loginByThread(TYPE_SINA);
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the flag rather than setting it, so it must run exactly once per server-confirmed
	 * change; a type matching none of the three constants changes nothing.
	 */
	private void setThirdBindView(int type) {

		if (type == TYPE_WECHAT) {
			weixinBindFlag = weixinBindFlag == 1 ? 0 : 1;
			tvWechat.setText(weixinBindFlag == 1 ? "已绑定" : "未绑定");
		} else if (type == TYPE_SINA) {
			sinaWeiboBindFlag = sinaWeiboBindFlag == 1 ? 0 : 1;
			tvSina.setText(sinaWeiboBindFlag == 1 ? "已绑定" : "未绑定");
		} else if (type == TYPE_QZONE) {
			qqBindFlag = qqBindFlag == 1 ? 0 : 1;
			tvQQ.setText(qqBindFlag == 1 ? "已绑定" : "未绑定");
		}
	}

	@Override
	public void bindThirdLogin(final int type, String thirdId, String unionId) {
		// J carries the data object as a JSON string rather than as a nested object, and C is
		// always sent as 0.
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("thirdType", type);
		dataObject.addProperty("thirdId", thirdId);
		dataObject.addProperty("uniqueId", unionId);
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);

		String url = "http://app-server.example:83/UserService.svc/BindThirdAccount";
		final Dialog dialog = Const.createAnimationDailog(this);

		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Each callback returns early when the inherited activity field is null, which
				// skips all dialog and toast work.
				if (activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> reqMap = JsonUtil.jsonToMap(responseInfo.result);
				// If the body does not parse into a map, the dialog is already closed and no
				// message appears.
				if (reqMap != null) {
					// String concatenation turns a missing key into the text null, so an absent M
					// or J falls through to a failure toast.
					String resultCode = "" + reqMap.get("M");
					String j = "" + reqMap.get("J");
					// Binding succeeds only when M is 1001 and J is 0; a J of 1 means the
					// third-party account already belongs to another user.
					if (resultCode.equals("1001")) {
						if (j.equals("0")) {
							Intent intent = new Intent();
							intent.putExtra("createselfintroduce", true);
							// RESULT_OK with the createselfintroduce extra is what the launching
							// screen receives once this screen finishes.
							ThirdAccountBindActivity.this.setResult(RESULT_OK, intent);
							CustomToast.showWorningToast(activity, "绑定成功");
							setThirdBindView(type);
						} else if (j.equals("1")) {
							CustomToast.showWorningToast(activity, "已绑定到另一个账号");
						} else {
							CustomToast.showWorningToast(activity, "绑定失败");
						}
					} else {
						CustomToast.showWorningToast(activity, "绑定失败！");
					}
				}

			}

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
				CustomToast.showWorningToast(activity, "绑定失败！");
			}
		});

	}

	/**
	 * 解绑第三方账号 1 QQ 2 新浪 3 微信
	 * 
	 * @param type
	 */
	private void UnbindThirdAccount(final int type) {
		// The user id and platform type go in the path; the GET sends only an empty JSON object as
		// its body.
		String url = "http://app-server.example:83/UserService.svc/UnbindThirdAccount/" + MainActivity.userId + "/" + type;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> reqMap = JsonUtil.jsonToMap(responseInfo.result);
						if (reqMap != null) {
							// Unbinding succeeds when M is 1001 and J is 1, the opposite of the
							// bind reply's 0; every other parsed reply, including a missing key,
							// reaches the single failure toast below.
							if (("" + reqMap.get("M")).equals("1001")) {
								String data = "" + reqMap.get("J");
								if ("1".equals(data)) {
									Intent intent = new Intent();
									intent.putExtra("createselfintroduce", true);
									ThirdAccountBindActivity.this.setResult(RESULT_OK, intent);
									CustomToast.showWorningToast(activity, "解绑成功！");
									setThirdBindView(type);
									// Returning here stops the failure toast from also showing
									// after a success.
									return;
								}
							}
							CustomToast.showWorningToast(activity, "解绑失败！");
						}

					}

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
						CustomToast.showWorningToast(activity, "解绑失败！");
					}
				});
	}

}
