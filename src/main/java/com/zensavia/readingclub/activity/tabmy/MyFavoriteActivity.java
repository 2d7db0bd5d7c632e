/*
 * Shows the signed-in user's favorites: a header with six per-category counts, and a paged feed of
 * favorite items below it. onCreate builds the header and adapter, then getFavoriteCount fetches
 * the counts. Only after that succeeds does it call onRefresh, which loads the first feed page
 * through queryFavoriteFeed. Both requests decode the same response envelope. Scrolling to the
 * bottom pages the feed through onBottomLoad, and tapping a header row with a nonzero count opens
 * that category's own list.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.tabdiscuss.AllDiscussActivity;
import com.zensavia.readingclub.activity.togetherread.MyNotesActivity;
import com.zensavia.readingclub.adapter.BertelsmannGroupAdapter;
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
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * 收藏
 */
public class MyFavoriteActivity extends BottomLoadActivity {
	/**
	 * Count labels for the six categories; bindRow pairs each with the matching row layout below.
	 */
	private TextView tvCommentCount;
	private TextView tvBooklistCount;
	private TextView tvNotesCount;
	private TextView tvArticleCount;
	private TextView tvColumnCount;
	private TextView tvTopicCount;

	private RelativeLayout rlComment;
	private RelativeLayout rlBooklist;
	private RelativeLayout rlNotes;
	private RelativeLayout rlArticle;
	private RelativeLayout rlColumn;
	private RelativeLayout rlTopic;

	/**
	 * Holds the loaded feed items; its getCount doubles as the paging offset for the next request.
	 */
	private BertelsmannGroupAdapter mAdapter;
	private View vHead;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_load);
		setTitle("收藏");
		TCAgent.onPageStart(activity, "查看我的收藏");
		vHead = LayoutInflater.from(this).inflate(R.layout.header_favorite, null);
		// The header is added before the adapter is set further down, the order ListView on older
		// platform versions requires.
		mLoadListView.addHeaderView(vHead);
		
		tvCommentCount = (TextView) vHead.findViewById(R.id.tvCommentCount);
		tvBooklistCount = (TextView) vHead.findViewById(R.id.tvBooklistCount);
		tvNotesCount = (TextView) vHead.findViewById(R.id.tvNotesCount);
		tvArticleCount = (TextView) vHead.findViewById(R.id.tvArticleCount);
		tvColumnCount = (TextView) vHead.findViewById(R.id.tvColumnCount);
		tvTopicCount = (TextView) vHead.findViewById(R.id.tvTopicCount);
		
		rlComment = (RelativeLayout) vHead.findViewById(R.id.rlComment);
		rlBooklist = (RelativeLayout) vHead.findViewById(R.id.rlBooklist);
		rlNotes = (RelativeLayout) vHead.findViewById(R.id.rlNotes);
		rlArticle = (RelativeLayout) vHead.findViewById(R.id.rlArticle);
		rlColumn = (RelativeLayout) vHead.findViewById(R.id.rlColumn);
		rlTopic = (RelativeLayout) vHead.findViewById(R.id.rlTopic);

		mAdapter = new BertelsmannGroupAdapter();
		mLoadListView.setAdapter(mAdapter);
		
		mLoadListView.setDividerHeight(0);
		
		// Only the counts are requested here; the first feed page is started from this request's
		// success callback.
		getFavoriteCount();
	}
	@Override
	protected void onDestroy() {
		TCAgent.onPageEnd(activity, "查看我的收藏");
		super.onDestroy();
	}
	/**
	 * Reads each count by key from the first row of the decoded count response and applies it to
	 * its row.
	 */
	private void bindHead(Map<String, Object> data) {
		int bookCommentCount = JsonUtil.getItemInt(data, "bookCommentCount");
		int booklistCount = JsonUtil.getItemInt(data, "booklistCount");
		int learningGroupExperienceCount = JsonUtil.getItemInt(data, "learningGroupExperienceCount");
		int articleCount = JsonUtil.getItemInt(data, "articleCount");
		int columnCount = JsonUtil.getItemInt(data, "columnCount");
		int topicCount = JsonUtil.getItemInt(data, "topicCount");
		bindRow(bookCommentCount, rlComment, tvCommentCount);
		bindRow(booklistCount, rlBooklist, tvBooklistCount);
		bindRow(learningGroupExperienceCount, rlNotes, tvNotesCount);
		bindRow(articleCount, rlArticle, tvArticleCount);
		bindRow(columnCount, rlColumn, tvColumnCount);
		bindRow(topicCount, rlTopic, tvTopicCount);
	}
	/**
	 * A zero count clears the click listener, shows the placeholder text and hides the arrow. A
	 * count of 3 shows "3" with the arrow and routes taps to this activity's onClick.
	 */
	private void bindRow(int count, RelativeLayout rl, TextView tv) {
		rl.setOnClickListener(count == 0 ? null : this);
		tv.setText(count == 0 ? "暂无" : "" + count);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null, count > 0 ? getResources().getDrawable(R.drawable.home_arrow) : null, null);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlComment:
			MyBookCommentsActivity.launch(activity, 0, "我", 1);
			break;
		case R.id.rlBooklist://书单
			MyBookListActivity.launch(activity, 1);
			break;
		case R.id.rlNotes:
			MyNotesActivity.launch(activity, Integer.parseInt(MainActivity.userId), 1);
			break;
		case R.id.rlArticle:
			MyNoteActivity.launch(activity, 1);
			break;
		case R.id.rlColumn:
			MySpecialTopicsActivity.launch(activity, 3, Integer.parseInt(MainActivity.userId), "收藏");
			break;
		case R.id.rlTopic:
			AllDiscussActivity.launch(activity, 1);
			break;

		default:
			break;
		}
	}
	/**
	 * Reloads from offset 0 and replaces the current list.
	 */
	public void onRefresh() {
		queryFavoriteFeed(false);
	}
	@Override
	public void onBottomLoad(ListView listView) {
		queryFavoriteFeed(true);
	}
	private void getFavoriteCount() {
		String url = "http://www.reading-service.example:83/Reading.svc/getFavoriteCount/" + MainActivity.userId;
		final Dialog dialog = Const.createAnimationDailog(activity);
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					dialog.dismiss();
					Map<String, Object> data = JsonUtil.jsonToMap(responseInfo.result);
					if (data != null) {
						// The check works on the string form of M, so a missing M becomes "null"
						// and shows the failure toast.
						if (!("" + data.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else {
							// J carries Base64 text of gzip-compressed UTF-8 JSON; it is decoded,
							// decompressed, then parsed into a list of rows.
							String jgz = "" + data.get("J");
							List<Map<String, Object>> gzdata = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(jgz), "UTF-8"));
							if (gzdata != null && gzdata.size() > 0) {
								// A null or empty list skips both the feed refresh and the header
								// binding.
								onRefresh();
								bindHead(gzdata.get(0));
							}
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
					// On failure only the dialog is closed; the header keeps its layout defaults
					// and no feed is requested.
					dialog.dismiss();
				}
			}
		});
	}
	private void queryFavoriteFeed(final boolean isLoadMore) {
		// With 20 items already loaded, load-more requests .../20/10, meaning offset 20 and page
		// size 10.
		int offset = 0;
		if (isLoadMore) {
			offset = mAdapter.getCount();
		}
		String url = "http://www.reading-service.example:83/Reading.svc/queryFavoriteFeed/" + MainActivity.userId + "/" + offset + "/10";
		final Dialog dialog = Const.createAnimationDailog(activity);
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					// Ends the loading state before parsing, so it ends even when the reply
					// carries an error code.
					endLoad(true);
					dialog.dismiss();
					Map<String, Object> data = JsonUtil.jsonToMap(responseInfo.result);
					if (data != null) {
						if (!("" + data.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else {
							String jgz = "" + data.get("J");
							List<Map<String, Object>> dataList = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(jgz), "UTF-8"));
							if (dataList != null) {
								// A refresh empties the adapter first; load-more keeps the
								// existing rows and appends.
								if (!isLoadMore) {
									mAdapter.clear(mLoadListView);
								}
								mAdapter.setData(dataList);
								// With nothing loaded the footer is hidden; otherwise only a full
								// page of 10 signals more. A page of 7 stops further loading.
								if (mAdapter.getCount() == 0) {
									mLoadListView.hideBottomView();
								} else {
									mLoadListView.hasMoreLoad(dataList != null && dataList.size() >= 10);
								}
							}
						}
					}
				}
			}

			@Override
			public void onStart() {
				// The blocking dialog appears only for refresh; load-more relies on the list
				// footer.
				if (activity != null && !isLoadMore) {
					dialog.show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null) {
					// Reports the failed load to the base class.
					endLoad(false);
					dialog.dismiss();
				}
			}
		});
	}
}
