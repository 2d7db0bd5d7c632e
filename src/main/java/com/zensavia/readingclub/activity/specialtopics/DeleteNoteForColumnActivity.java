/*
 * Lists the notes in one of the current user's columns, page by page, and lets the adapter tick
 * some of them. After a confirm dialog, it posts the ticked ids to take those notes out of the
 * column. The column id comes from the launching Intent and is used by both the listing GET and
 * the removal POST. Each page asks from the adapter's current count with a page size of 10, and
 * bottom loading stays on only while a full page comes back. After a successful removal, the open
 * column page, if there is one, is asked to refresh and this page closes.
 */
package com.zensavia.readingclub.activity.specialtopics;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.DeleteNoteForColumnAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 移除日志: the notes of one of the user's columns, to tick and take out of it.
 */
public class DeleteNoteForColumnActivity extends BottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static DeleteNoteForColumnActivity deleteNoteForColumnActivity;
	private DeleteNoteForColumnAdapter mAdapter;
	private TextView tvRight;
	/**
	 * Column id from the "columnId" extra; stays 0 when the extra is missing, because onCreate
	 * passes the field itself as the default.
	 */
	private int mColumnId = 0;
	private Dialog dialog;

	public static void launch(Activity act, int columnId) {
		Intent intent = new Intent(act, DeleteNoteForColumnActivity.class);
		intent.putExtra("columnId", columnId);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_batch_delete);
		deleteNoteForColumnActivity = this;
		mColumnId = getIntent().getIntExtra("columnId", mColumnId);
		setTitle("移除日志");
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);
		// Starts with nothing ticked, so the title button reads "移除" and is disabled.
		setRigthNav(0);
		mAdapter = new DeleteNoteForColumnAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		// First page request; the adapter is still empty at this point, so the offset in the URL
		// is its count of 0.
		queryExperienceInPersonalColumn();
	}

	@Override
	protected void onDestroy() {
		deleteNoteForColumnActivity = null;
		super.onDestroy();
	}

	/** Shows how many notes are ticked; nothing can be removed while none is. */
	public void setRigthNav(int count) {
		tvRight.setText(count > 0 ? String.format("移除(%d)", count) : "移除");
		tvRight.setEnabled(count > 0);
	}

	@Override
	public void onClick(View v) {
		// Ticked notes are the keys of the adapter's mMaps. With none ticked, the click opens no
		// dialog, which repeats the guard set by setRigthNav.
		if (v.getId() == R.id.title_right_tv && mAdapter.mMaps.size() > 0) {
			dialog = createYesNoDialog(this, "移除", "取消", "确定要从专题中移除选中的日志么？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// Only the positive button starts the removal; the other button just closes
					// the dialog.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						removeExperienceFromPersonalColumn();
					}
				}
			});
			dialog.show();
		}
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryExperienceInPersonalColumn();
	}

	private void queryExperienceInPersonalColumn() {
		// Path segments are user id, column id, a fixed 2, offset and page size. Example: with 20
		// notes already listed, the path ends in "/2/20/10".
		String url = "http://api.example:83/Reading.svc/queryExperienceInPersonalColumn/" + MainActivity.userId + "/"
				+ mColumnId + "/2/" + mAdapter.getCount() + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A response that arrives after the inherited activity reference is null
						// is dropped without touching the list.
						if (activity == null)
							return;
						// The load state ends before parsing, so an unusable body still takes the
						// list out of loading.
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// A body that does not parse returns without any toast.
						if (resultMap == null)
							return;
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						// "J" holds Base64 text of gzip data; it is decoded, inflated as UTF-8 and
						// parsed into a list of rows.
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						if (datas != null) {
							mAdapter.setData(datas);
							// A short page ends bottom loading: 7 rows turn it off, while 10 keep
							// it on for the next offset.
							mLoadListView.hasMoreLoad(datas.size() >= 10);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// Failure only ends the load state; no message is shown here.
						endLoad(false);
					}
				});
	}

	private void removeExperienceFromPersonalColumn() {
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("columnId", mColumnId);
		// The ticked ids are joined with commas in the key set's order. Example: keys 12 and 40
		// become "12,40".
		dataObject.addProperty("experienceIds",
				StringUtil.arrayJoinedByString(new ArrayList<Integer>(mAdapter.mMaps.keySet()), ","));
		JsonObject jsonObject = new JsonObject();
		// The data object travels as a JSON string inside "J", next to a "C" of 0.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		// The loading dialog is shown from onStart and dismissed on success or failure.
		final Dialog loading = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST,
				"http://api.example:83/Reading.svc/removeExperienceFromPersonalColumn", jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						loading.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else if (!("" + resultMap.get("J")).equals("1")) {
							CustomToast.showWorningToast(activity, "操作失败！");
						} else {
							// When the column page is open, it is asked to refresh before this
							// page closes.
							if (SinglePersonalColumnActivity.singlePersonalColumnActivity != null) {
								SinglePersonalColumnActivity.singlePersonalColumnActivity.onRefreshOne();
							}
							finish();
						}
					}

					@Override
					public void onStart() {
						if (activity != null)
							loading.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							loading.dismiss();
					}
				});
	}
}
