/*
 * Lets the user pick books from one bookcase category and share a recommendation page built from
 * their ids. onCreate loads the first page of ten books, and onBottomLoad loads more with the
 * adapter's count as the offset. Each tick reaches onChange, which updates the "推荐(n)" button.
 * shareBooks joins the ticked book ids into the link and hands the title, text, link and image to
 * BaseShareActivity. The static recommendBooksActivity field points at this page while it exists.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.BookCollectAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 推荐图书：从书房（当前分类）选几本书，分享出去推荐给别人；分享成功后本页关闭
 */
public class RecommendBooksActivity extends BottomLoadActivity implements BookCollectAdapter.OnSelectedChange {

	/**
	 * Non-null only between onCreate and onDestroy.
	 */
	public static RecommendBooksActivity recommendBooksActivity;
	private BookCollectAdapter mAdapter;
	private int mTagId;
	private int selectedCount;
	private TextView tvNoData;

	/**
	 * @param tagId 书房当前的分类，-2 为全部
	 */
	public static void launch(Activity activity, int tagId) {
		Intent intent = new Intent(activity, RecommendBooksActivity.class);
		intent.putExtra("tagId", tagId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancelbookcollected);
		recommendBooksActivity = this;
		// A missing extra defaults to -2, the value that launch documents as all categories.
		mTagId = getIntent().getIntExtra("tagId", -2);
		setTitle("选择要推荐的书");
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setVisibility(View.INVISIBLE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无图书");
		tvNoData.setVisibility(View.GONE);
		mAdapter = new BookCollectAdapter(this);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		getStoreBooks();
	}

	@Override
	protected void onDestroy() {
		recommendBooksActivity = null;
		super.onDestroy();
	}

	@Override
	public void onChange(int position, boolean selected) {
		// For example, three ticks and one untick show "推荐(2)"; at 0 the button is hidden but
		// keeps its space.
		selectedCount += selected ? 1 : -1;
		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText("推荐(" + selectedCount + ")");
		tvRight.setVisibility(selectedCount > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			shareBooks();
			break;
		case R.id.title_left_tv:
			finish();
			break;
		}
	}

	@Override
	public void onBottomLoad(ListView lv) {
		getStoreBooks();
	}

	/**
	 * 分享选中图书的推荐页
	 */
	private void shareBooks() {
		List<Boolean> selectedList = mAdapter.getSelectedList();
		String bookIds = "";
		// Flags and rows are matched by index. Each ticked book adds "id," to the string, and the
		// trailing comma is then cut, so ids 4 and 9 give "4,9".
		for (int i = 0; i < selectedList.size(); i++) {
			if (selectedList.get(i)) {
				bookIds += JsonUtil.getItemInt(mAdapter.getData().get(i), "bookId") + ",";
			}
		}
		// The cut runs only when something was added, so an empty string is never shortened.
		if (bookIds.length() > 0) {
			bookIds = bookIds.substring(0, bookIds.length() - 1);
		}
		Map<String, Object> map = new HashMap<>();
		map.put("title", "推荐几本好书给你");
		map.put("share_content", "这些书我家孩子都很喜欢，推荐给你");
		map.put("url", "http://www.books.example:83/web/recommendbooks.aspx?userId=" + MainActivity.userId
				+ "&bookIds=" + bookIds);
		map.put("imagePath", HImageLoader.getImgUrl("share_icon.png"));
		// BaseShareActivity receives the keys title, share_content, url and imagePath from this
		// map.
		BaseShareActivity.launch(this, map);
	}

	/**
	 * 书房当前分类的图书
	 */
	private void getStoreBooks() {
		String url = "http://www.readingclub.example:83/Reading.svc/queryUserBookByTagV3/" + MainActivity.userId
				+ "/" + MainActivity.userId + "/1/" + mTagId + "/1/" + mAdapter.getCounts() + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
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
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
								.uncompressToString(Base64.decode("" + resultMap.get("J")), "UTF-8"));
						mAdapter.setData(datas);
						// Counts over all loaded rows. With none, the no-data text shows and the
						// bottom view hides; otherwise a full page of 10 keeps bottom loading on.
						if (mAdapter.getCounts() == 0) {
							tvNoData.setVisibility(View.VISIBLE);
							mLoadListView.hideBottomView();
						} else {
							tvNoData.setVisibility(View.GONE);
							mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						}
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
