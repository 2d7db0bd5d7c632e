/*
 * Lets the user pick books for a learning-group level and hands the picks on to
 * PublishReadBookActivity. A single request loads the level's whole book list into the adapter,
 * with no paging, and the adapter's mMaps holds the current picks keyed by integer. setRigthNav
 * puts the pick count on the confirm button. A click on that button turns the picks into a JSON
 * array string for the next screen. notifyData switches between the list and the no-data text
 * after each request that completes or fails.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.adapter.SingleGradeReadingsSelectedBookItemAdapter;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 在读的书列表
 */
public class SingleGradeReadingsSelectedBookActivity extends PullToRefreshBottomLoadActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so outside code must check it for null before
	 * calling setRigthNav or other members.
	 */
	public static SingleGradeReadingsSelectedBookActivity singleGradeReadingsSelectedBookActivity;
	private TextView tvNoData; // 无数据
	private SingleGradeReadingsSelectedBookItemAdapter mAdapter; // 适配器
	private int mLearningGroupLevelId = 0; // 学习圈级别Id
	/**
	 * onCreate overwrites this default with the intent extra, which is null when the extra was not
	 * supplied.
	 */
	private String mLearningGroupLevelCode = ""; // 学习圈级别编号

	public static void launch(Context cxt, int learningGroupLevelId, String learningGroupLevelCode) {
		Intent intent = new Intent(cxt, SingleGradeReadingsSelectedBookActivity.class);
		intent.putExtra("learningGroupLevelId", learningGroupLevelId);
		intent.putExtra("learningGroupLevelCode", learningGroupLevelCode);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_books);
		singleGradeReadingsSelectedBookActivity = this;
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		// The confirm button starts hidden and becomes visible only when setRigthNav is given a
		// count above zero.
		findViewById(R.id.title_right_tv).setVisibility(View.INVISIBLE);
		setTitle("选择在读的书");

		// 接收传递过来的参数
		mLearningGroupLevelId = getIntent().getIntExtra("learningGroupLevelId", mLearningGroupLevelId);
		mLearningGroupLevelCode = getIntent().getStringExtra("learningGroupLevelCode");

		// 绑定ui框架
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		mAdapter = new SingleGradeReadingsSelectedBookItemAdapter();
		// 设置item之间的分割线
		mLoadListView.setDividerHeight(0);
		// 设置item背景透明对应background
		mLoadListView.setSelector(R.color.transparent);
		// 绑定适配器
		mLoadListView.setAdapter(mAdapter);

		// 刷新数据
		onRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			// Nothing happens when there are no picks. Rows are gathered in mMaps' iteration
			// order, so the order sent on depends on that map's type.
			if (mAdapter.mMaps != null && mAdapter.mMaps.size() > 0) {

				Iterator<Map.Entry<Integer, Map<String, Object>>> itBook = mAdapter.mMaps.entrySet().iterator();
				List<Map<String, Object>> listBooks = new ArrayList<Map<String, Object>>();
				while (itBook.hasNext()) {
					Map.Entry<Integer, Map<String, Object>> entry = itBook.next();
					listBooks.add(entry.getValue());
				}
				String strBooks = JsonUtil.objectToJson(listBooks);
				saveClick(strBooks);
			}
			break;
		case R.id.title_left_tv:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the no-data text and hides the list when the adapter is empty, and does the reverse
	 * otherwise. The no-network path does not call it, so the views keep their previous state
	 * there.
	 */
	protected void notifyData() {
		if (mAdapter != null && mAdapter.getCount() == 0) {
			tvNoData.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setVisibility(View.GONE);
		} else {
			tvNoData.setVisibility(View.GONE);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		// 获取数据
		getLearningGroupLevelBook();
	}

	@Override
	public void onBottomLoad(ListView listView) {

	}

	@Override
	protected void onDestroy() {
		singleGradeReadingsSelectedBookActivity = null;
		super.onDestroy();
	}

	/**
	 * For example, 3 shows 确认(3), while 0 hides the button even though its text then reads 确认(0).
	 */
	public void setRigthNav(int count) {
		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText("确认(" + count + ")");
		tvRight.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 提交事件
	 * 
	 * @param books
	 *            json字符串
	 */
	private void saveClick(String books) {
		PublishReadBookActivity.launch(this, 0, mLearningGroupLevelId, mLearningGroupLevelCode, books);
	}

	/**
	 * 获取数据
	 */
	private void getLearningGroupLevelBook() {
		// Without a network a toast is shown, loading ends, no request is sent, and the list
		// keeps its current rows.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error));
			endLoad(false);
		} else {
			String url = "http://www.service.example:83/Reading.svc/getLearningGroupLevelBook2/" + MainActivity.userId + "/"
					+ mLearningGroupLevelId;
			// The dialog is shown in onStart and dismissed in both onSuccess and onFailure.
			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (activity != null) {
								// On a wrong M or an unparseable reply, loading ends and the
								// dialog closes, but the old rows stay and notifyData does not
								// run.
								endLoad(true);
								dialog.dismiss();
								Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									if (!(resultMap.get("M") + "").equals("1001")) {
										CustomToast.showWorningToast(activity, "请求失败！");
									} else {
										String data = resultMap.get("J") + "";
										List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
												.uncompressToString(Base64.decode(data), "UTF-8"));
										// Clearing first drops the rows of an earlier refresh
										// before the new reply's rows are set.
										mAdapter.clear(mLoadListView);
										mAdapter.setData(datas);
										// Bottom loading is always turned off, since the reply
										// holds the full list.
										mLoadListView.hasMoreLoad(false);
										notifyData();
									}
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
								endLoad(false);
								notifyData();
								dialog.dismiss();
							}
						}
					});
		}
	}
}
