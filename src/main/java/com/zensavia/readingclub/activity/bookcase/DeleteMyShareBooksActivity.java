package com.zensavia.readingclub.activity.bookcase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.adapter.BorrowBooksOutAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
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
 * 书友会藏书馆里我共享的书：isAdd 为真时从我家书房选书共享进来，否则选出要取消共享的书。
 */
public class DeleteMyShareBooksActivity extends PullToRefreshBottomLoadActivity implements
		BorrowBooksOutAdapter.OnSelectedChange {

	private int pkId;
	private boolean isAdd;
	private BorrowBooksOutAdapter mAdapter;
	private TextView tvRight, tvNoData;

	public static void launch(Activity act, int pkId, boolean isAdd) {
		Intent intent = new Intent(act, DeleteMyShareBooksActivity.class);
		intent.putExtra("pkId", pkId);
		intent.putExtra("isAdd", isAdd);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		pkId = getIntent().getIntExtra("pkId", -1);
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		setTitle(isAdd ? "共享我家的书" : "取消共享");
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);
		tvRight.setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText(isAdd ? "书房里没有可以共享的书" : "还没有共享的书");
		tvNoData.setVisibility(View.GONE);
		mAdapter = new BorrowBooksOutAdapter(this, 0);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	/** 选中的书的 id，如 "12,4,30" */
	private String getSelectedBookIds() {
		String ids = "";
		List<Boolean> flags = mAdapter.getSelectedList();
		for (int i = 0; i < mAdapter.getCounts(); i++) {
			if (flags.get(i)) {
				ids += BookUtils.getBookId(mAdapter.getData().get(i)) + ",";
			}
		}
		return ids.length() > 0 ? ids.substring(0, ids.length() - 1) : ids;
	}

	@Override
	public void onChange(int position, boolean selected) {
		String ids = getSelectedBookIds();
		int count = ids.length() == 0 ? 0 : ids.split(",").length;
		tvRight.setText(String.format(isAdd ? "共享(%d)" : "取消共享(%d)", count));
		tvRight.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_right_tv && getSelectedBookIds().length() > 0) {
			submit(getSelectedBookIds());
		}
	}

	@Override
	public void onRefresh() {
		queryBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryBooks(true);
	}

	/** queryMyBookForGroupShare 或 queryMyShareBookForDelete /用户/书友会/已加载数/每页数 */
	private void queryBooks(final boolean isLoadMore) {
		String url = "http://www.readingclub.example:83/Reading.svc/"
				+ (isAdd ? "queryMyBookForGroupShare/" : "queryMyShareBookForDelete/") + MainActivity.userId + "/" + pkId
				+ "/" + (isLoadMore ? mAdapter.getCounts() : 0) + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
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
						if (!isLoadMore) {
							mAdapter.getSelectedList().clear();
							mAdapter.clear(mLoadListView);
						}
						mAdapter.setData(datas);
						mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						tvNoData.setVisibility(mAdapter.getCounts() == 0 ? View.VISIBLE : View.GONE);
						onChange(0, false);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						endLoad(false);
					}
				});
	}

	/** shareBookToGroup 或 deleteMyShareBookFromGroup /用户/书友会/书 */
	private void submit(String bookIds) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String url = "http://www.readingclub.example:83/Reading.svc/"
				+ (isAdd ? "shareBookToGroup/" : "deleteMyShareBookFromGroup/") + MainActivity.userId + "/" + pkId + "/" + bookIds;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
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
						if (resultMap == null)
							return;
						if (("" + resultMap.get("M")).equals("1001") && ("" + resultMap.get("J")).equals("1")) {
							CustomToast.showRightToast(activity, isAdd ? "已共享" : "已取消共享");
							LibraryActivity.refresh();
							finish();
						} else {
							CustomToast.showWorningToast(activity, "操作失败");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							dialog.dismiss();
					}
				});
	}
}
