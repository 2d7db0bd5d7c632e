/*
 * Lets the user pick one book list, either from the lists they made or the lists they follow. The
 * chosen list is returned as JSON under "blinfo". Two check boxes act as tabs: switching tab
 * changes the type sent in the request and starts the list over. Every refresh bumps a sequence
 * number that each request captures, so a page that answers after a tab switch is ignored. The
 * title's back button also returns RESULT_OK, marked only by "isCancel".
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
import com.zensavia.readingclub.adapter.BookListAdapter;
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
 * 选择书单：我创建的或我关注的，选中的书单以 "blinfo" 交回话题。
 */
public class AddBookListActivity extends BottomLoadActivity {

	public static void launch(Activity act) {
		Intent intent = new Intent(act, AddBookListActivity.class);
		// 结果在 MyConfig.REQUESTCODE 下返回：取消时带 "isCancel"，选中时带 "blinfo"
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	private CheckBox tvItem1, tvItem2;
	private int type = 1; // 1 我创建的书单 2 我关注的书单
	private BookListAdapter mAdapter;
	/**
	 * Bumped by every onRefresh; a response compares it with the value captured at send time.
	 */
	private int refreshSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addbooklist);
		setTitle("选择书单");
		// The title's back view is routed to onClick, where it sets the cancel result.
		findViewById(R.id.title_left).setOnClickListener(this);
		tvItem1 = (CheckBox) findViewById(R.id.tvItem1);
		tvItem1.setText("我创建的");
		tvItem2 = (CheckBox) findViewById(R.id.tvItem2);
		tvItem2.setText("我关注的");
		tvItem1.setOnClickListener(this);
		tvItem2.setOnClickListener(this);
		tvItem1.setChecked(true);

		mAdapter = new BookListAdapter() {
			@Override
			public void onClick(View v) {
				if (v.getTag(R.id.tag_id) != null) {
					Intent data = new Intent();
					// The tagged item is serialized as JSON, so the caller receives the list data
					// as a string. Views without the tag are ignored.
					data.putExtra("blinfo", JsonUtil.objectToJson(v.getTag(R.id.tag_id)));
					setResult(RESULT_OK, data);
					finish();
				}
			}
		};
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left: {
			Intent intent = new Intent();
			intent.putExtra("isCancel", true);
			// The result code is RESULT_OK even on cancel, so callers tell the cases apart by this
			// extra.
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		case R.id.tvItem1:
		case R.id.tvItem2: {
			int newType = v.getId() == R.id.tvItem1 ? 1 : 2;
			// Clicking a CheckBox toggles it, so both boxes are set again; otherwise clicking the
			// ticked tab would leave no tab ticked.
			tvItem1.setChecked(newType == 1);
			tvItem2.setChecked(newType == 2);
			// Clicking the tab already shown sends no request.
			if (type != newType) {
				type = newType;
				onRefresh();
			}
			break;
		}
		default:
			break;
		}
	}

	public void onRefresh() {
		// Bumping before the clear means any request still in flight for the old tab is discarded
		// when it answers.
		refreshSeq++;
		mAdapter.clear();
		queryBooklist();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryBooklist();
	}

	/** queryMyBooklist/用户/类型/已加载数/每页数 */
	private void queryBooklist() {
		final int seq = refreshSeq;
		String url = "http://www.readingclub.example:83/Reading.svc/queryMyBooklist/" + MainActivity.userId + "/" + type
				+ "/" + mAdapter.getCount() + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Example: a type 1 page is sent with seq 3, then the user switches to
						// type 2 and refreshSeq becomes 4. The late answer sees 3 != 4 and returns
						// before touching the adapter.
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
						mAdapter.setData(datas);
						// Here the rows reach the adapter even when null; a null or short list
						// ends bottom loading.
						mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						endLoad(false);
					}
				});
	}
}
