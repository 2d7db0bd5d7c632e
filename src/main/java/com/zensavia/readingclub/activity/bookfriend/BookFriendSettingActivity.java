/*
 * Shows one reading group's settings and sends each change to the server as soon as it is made.
 * The creator flag comes from creatorUserId in the group JSON passed at launch, and decides which
 * controls are shown and whether the exit action dissolves or leaves the group. getSetting loads
 * the two flags into the checkboxes, and send runs it again whenever a change fails so the boxes
 * follow the server's values. Leaving or finishing an edit returns RESULT_OK with "exit" or
 * "isedit" and closes the screen.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 书友会设置。创建者可编辑资料、停止招募、解散；成员可设消息免打扰、退出。
 * 返回 "isedit"（资料已改）或 "exit"（已退出或解散）。
 */
public class BookFriendSettingActivity extends BaseBackActivity {

	private int pkId;
	/**
	 * Raw group JSON from the launcher; read for the creator id and handed on unchanged to the
	 * edit screen.
	 */
	private String groupInfo;
	private boolean isCreator;
	private CheckBox cbNotRecruit, cbNoDisturb;
	private Dialog dialog;

	public static void launch(Activity act, int pkId, String groupInfo) {
		Intent intent = new Intent(act, BookFriendSettingActivity.class);
		intent.putExtra("pkId", pkId);
		intent.putExtra("groupInfo", groupInfo);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookfriend_settings);
		setTitle("书友会设置");
		// -1 when no group id was passed.
		pkId = getIntent().getIntExtra("pkId", -1);
		groupInfo = getIntent().getStringExtra("groupInfo");
		isCreator = MainActivity.isLocalUser(JsonUtil.getItemInt(JsonUtil.jsonToMap(groupInfo), "creatorUserId"));

		cbNotRecruit = (CheckBox) findViewById(R.id.cbNotRecruit);
		cbNoDisturb = (CheckBox) findViewById(R.id.cbNoDisturb);
		// Only the creator sees the edit entry and the stop-recruiting box; members see
		// do-not-disturb and leave.
		findViewById(R.id.tvEdit).setVisibility(isCreator ? View.VISIBLE : View.GONE);
		cbNotRecruit.setVisibility(isCreator ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.tvExit)).setText(isCreator ? "解散书友会" : "退出书友会");
		findViewById(R.id.tvEdit).setOnClickListener(this);
		cbNotRecruit.setOnClickListener(this);
		cbNoDisturb.setOnClickListener(this);
		findViewById(R.id.tvExit).setOnClickListener(this);
		getSetting();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvEdit:
			PublicBookFriendActivity.launchForResult(this, groupInfo);
			break;
		case R.id.cbNotRecruit:
			// A CheckBox click fires after it toggles, so isChecked is already the new state;
			// checked sends 1, unchecked 0.
			send("setBookFriendGroupNotRecruitmentFlag/" + pkId + "/" + (cbNotRecruit.isChecked() ? 1 : 0), false);
			break;
		case R.id.cbNoDisturb:
			send("setBookFriendGroupMessageDoNotDisturbFlag/" + MainActivity.userId + "/" + pkId + "/"
					+ (cbNoDisturb.isChecked() ? 1 : 0), false);
			break;
		case R.id.tvExit:
			// Any confirm dialog still open is dismissed before a new one is made.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = createYesNoDialog(this, "确定", "取消", isCreator ? "确定解散这个书友会吗？" : "确定退出这个书友会吗？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// The creator dissolves by group id alone; a member leaves with
								// own user id and group id.
								send(isCreator ? "dismissBookFriendGroup/" + pkId
										: "exitBookFriendGroup/" + MainActivity.userId + "/" + pkId, true);
							}
						}
					});
			dialog.show();
			break;
		default:
			break;
		}
	}

	/** getBookFriendGroupSetting/用户/书友会：notRecruitmentFlag、messageDoNotDisturbFlag */
	private void getSetting() {
		String url = "http://www.readingclub.example:83/Reading.svc/getBookFriendGroupSetting/" + MainActivity.userId + "/" + pkId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// A missing reply or an M other than "1001" leaves the boxes as they are.
						if (resultMap == null || !("" + resultMap.get("M")).equals("1001")) {
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						if (datas != null && datas.size() > 0) {
							// Only the first row is read; a flag of 1 checks the box, any other
							// value clears it.
							cbNotRecruit.setChecked(JsonUtil.getItemInt(datas.get(0), "notRecruitmentFlag") == 1);
							cbNoDisturb.setChecked(JsonUtil.getItemInt(datas.get(0), "messageDoNotDisturbFlag") == 1);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	/** 发送一项设置；J 为 "1" 表示成功，exit 为真时关闭书友会页面 */
	private void send(String path, final boolean exit) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			// The change is not sent; getSetting is asked to reload the stored flags for the
			// boxes.
			getSetting();
			return;
		}
		String url = "http://www.readingclub.example:83/Reading.svc/" + path;
		// One loading dialog per request, shown in onStart and dismissed in onSuccess and
		// onFailure while the activity reference is set.
		final Dialog loading = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (activity != null)
							loading.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						loading.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						// Success needs both M "1001" and J "1"; for a flag change nothing more
						// happens, since the box already shows the new state.
						if (("" + resultMap.get("M")).equals("1001") && ("" + resultMap.get("J")).equals("1")) {
							if (exit) {
								Intent intent = new Intent();
								intent.putExtra("exit", true);
								setResult(RESULT_OK, intent);
								finish();
							}
						} else {
							CustomToast.showWorningToast(activity, "操作失败");
							// Any other reply warns and reloads the flags, so the box the user
							// just toggled follows the server again.
							getSetting();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						loading.dismiss();
						getSetting();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful edit from the create screen is passed up as "isedit", and this screen
		// closes.
		if (resultCode == RESULT_OK && requestCode == MyConfig.REQUEST_PUBLISHBOOKLISTCODE) {
			Intent intent = new Intent();
			intent.putExtra("isedit", true);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
