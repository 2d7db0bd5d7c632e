package com.zensavia.readingclub.activity.readedbook;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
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
 * 导出读过的书：书目发送到填写的邮箱
 */
public class ExportReadedBookActivity extends BaseBackActivity {
	private EditText etEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_books);
		setTitle("导出读过的书");
		etEmail = (EditText) findViewById(R.id.etEmail);
		String account = MyApplication.getApplication().sp.getString("account", "");
		if (account.contains("@")) {
			etEmail.setText(account);
		}
		findViewById(R.id.tvOK).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvOK:
			exportReadedBook();
			break;
		}
	}

	private void exportReadedBook() {
		final String email = etEmail.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			CustomToast.show(this, R.drawable.toast_worning, "请输入邮箱。");
			return;
		}
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		hideSoftInput(etEmail);
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("email", email);
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://www.readingclub.example:83/Reading.svc/exportReadedBook";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (("" + resultMap.get("M")).equals("1001")) {
								CustomToast.showRightToast(activity, "已导出，请查收邮件");
								finish();
							} else {
								CustomToast.showWorningToast(activity, "导出失败");
							}
						}
					}

					@Override
					public void onStart() {
						if (activity != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null) {
							dialog.dismiss();
						}
					}
				});
	}
}
