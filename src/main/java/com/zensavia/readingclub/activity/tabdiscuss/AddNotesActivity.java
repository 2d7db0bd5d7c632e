/*
 * Lets the user pick one of their notes, either from those they published or those they collected.
 * Two check boxes switch between the two sources, and each switch restarts the list. Pages use the
 * adapter's count as offset and a size of 10, and a per-refresh sequence number drops answers that
 * belong to an earlier tab. Choosing a note through selectedNoteData returns it as JSON under
 * "noteinfo" with RESULT_OK and closes the page.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.AddNotesAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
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
 * 选择日志: one of the user's published or collected notes, handed back as "noteinfo".
 */
public class AddNotesActivity extends BottomLoadActivity {

	/** The running instance from onCreate until onDestroy, else null. */
	public static AddNotesActivity addNotesActivity = null;

	public static void launch(Activity act) {
		Intent intent = new Intent(act, AddNotesActivity.class);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	private CheckBox tvItem1, tvItem2;
	/** 1 published, 2 collected. */
	private int type = 1;
	private AddNotesAdapter mAdapter;
	/**
	 * Bumped by every onRefresh; queryNotes captures it so stale answers can be recognised.
	 */
	private int refreshSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addNotesActivity = this;
		setContentView(R.layout.activity_addbooklist);
		setTitle("选择日志");
		tvItem1 = (CheckBox) findViewById(R.id.tvItem1);
		tvItem1.setText("我发布的");
		tvItem2 = (CheckBox) findViewById(R.id.tvItem2);
		tvItem2.setText("我收藏的");
		tvItem1.setOnClickListener(this);
		tvItem2.setOnClickListener(this);
		tvItem1.setChecked(true);

		mAdapter = new AddNotesAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		// First load, for the published notes that type 1 selects.
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		addNotesActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvItem1:
		case R.id.tvItem2:
			int newType = v.getId() == R.id.tvItem1 ? 1 : 2;
			// Both boxes are set again because the click has already toggled the clicked one; this
			// keeps exactly one ticked.
			tvItem1.setChecked(newType == 1);
			tvItem2.setChecked(newType == 2);
			if (type != newType) {
				type = newType;
				onRefresh();
			}
			break;
		}
	}

	public void onRefresh() {
		refreshSeq++;
		mAdapter.clear();
		queryNotes();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryNotes();
	}

	/** 选择数据 */
	public void selectedNoteData(Map<String, Object> item) {
		// The item goes out as a JSON string and the page closes at once, so at most one note is
		// returned per opening.
		Intent data = new Intent();
		data.putExtra("noteinfo", JsonUtil.objectToJson(item));
		setResult(RESULT_OK, data);
		finish();
	}

	private void queryNotes() {
		final int seq = refreshSeq;
		// The type picks the endpoint, followed by user id, offset and page size. Example:
		// collected notes with 10 already listed ask ".../queryMyFavoriteExperience/<user>/10/10".
		String url = "http://api.example:83/Reading.svc/"
				+ (type == 1 ? "queryMyPublishExperience/" : "queryMyFavoriteExperience/") + MainActivity.userId + "/"
				+ mAdapter.getCount() + "/10";
		// The inherited activity reference is passed as the context here, not this.
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A response is ignored once the activity reference is null or a refresh
						// has happened since it was sent.
						if (activity == null || seq != refreshSeq)
							return;
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						// A null list leaves the adapter and bottom loading untouched; an empty
						// list reaches the adapter and turns bottom loading off.
						if (datas != null) {
							mAdapter.setData(datas);
							mLoadListView.hasMoreLoad(datas.size() >= 10);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// Failure only ends the load state; the sequence number is not checked
						// here.
						endLoad(false);
					}
				});
	}
}
