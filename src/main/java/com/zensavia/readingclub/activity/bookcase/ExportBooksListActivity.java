/*
 * Asks the server to mail the user's book list to an email address typed on the page. onCreate
 * pre-fills the address from the stored account when that account contains "@". The right title
 * button hides the keyboard and runs exportBooks. isReaded chooses both the title and the
 * endpoint; it returns false here, and a subclass can override it to export read books instead.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.DialogRequestCallBack;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.http.client.HttpRequest;


/**
 * 导出书单：把书房的全部图书（或 isReaded 时读过的书）导出成表格发到邮箱
 */
public class ExportBooksListActivity extends BaseBackActivity {

	private EditText etEmail;

	/** 导出读过的书时为 true */
	protected boolean isReaded() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_books);
		setTitle(isReaded() ? "导出读过的书" : "导出书单");
		etEmail = (EditText) findViewById(R.id.etEdit);
		// 绑定过的邮箱
		String account = MyApplication.getApplication().sp.getString("account", "");
		// Only an account containing "@" is filled in; any other stored account leaves the field
		// empty.
		if (account.contains("@")) {
			etEmail.setText(account);
		}
		findViewById(R.id.title_right_tv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_right_tv) {
			hideSoftInput(etEmail);
			exportBooks();
		}
	}

	private void exportBooks() {
		String email = etEmail.getText().toString().trim();
		// After trimming, an empty address stops with a toast before the network check.
		if (TextUtils.isEmpty(email)) {
			CustomToast.show(this, R.drawable.toast_worning, "请输入邮箱。");
			return;
		}
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("email", email);
		// The body is nested: J holds the inner object as a JSON string and C is 0, e.g.
		// {"J":"{\"userId\":…,\"email\":…}","C":0}.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		// 读过的书与书房全部图书用各自的导出方法
		String url = isReaded()
				? "http://www.readingclub.example:83/Reading.svc/exportReadedBook"
				: "http://www.readingclub.example:83/Reading.svc/exportBook";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new DialogRequestCallBack(this, "导出失败", true) {

					@Override
					protected void onDone(String data) {
						CustomToast.showRightToast(activity, "书单已发到邮箱，请查收");
						// Closes only on success; failures are reported by DialogRequestCallBack
						// with "导出失败".
						finish();
					}
				});
	}
}
