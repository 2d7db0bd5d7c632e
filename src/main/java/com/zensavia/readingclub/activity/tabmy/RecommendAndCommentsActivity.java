/*
 * Shows the replies to one post: a header with the post title and reply count, then a paged list
 * of replies, ten per page, with pull-to-refresh and bottom loading. A title-bar button opens the
 * reply editor, and coming back with RESULT_OK for the matching request code reloads the list.
 * Each row's delete button asks for confirmation, then calls the delete endpoint. On success it
 * reloads the list and sends the new count to this screen's header and, when open, to the book
 * list info screen. The live instance sits in a static field so the delete callback can reach it.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.tabreading.EditRecommendAndCommentsActivity;
import com.zensavia.readingclub.adapter.RecommendAndCommentsAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class RecommendAndCommentsActivity extends
		PullToRefreshBottomLoadActivity {

	/**
	 * Read by the delete callback, which checks it for null; it holds a value only between
	 * onCreate and onDestroy.
	 */
	public static RecommendAndCommentsActivity recommendAndCommentsActivity;
	/**
	 * Extras carry the post id, the title shown in the header and the initial reply count.
	 */
	public static void launch(Context cxt, int pkId, String title,
			int commentCount) {
		Intent intent = new Intent(cxt, RecommendAndCommentsActivity.class);
		intent.putExtra("pkId", pkId); // 帖子编号
		intent.putExtra("title", title); // 帖子标题
		intent.putExtra("commentCount", commentCount); // 评论或回复数目
		cxt.startActivity(intent);
	}

	/**
	 * -1 means the "pkId" extra is missing; onCreate then finishes before any view or adapter
	 * setup.
	 */
	public int pkId = -1;
	protected String title;
	protected int commentCount = 0; // 回复数
	protected RecommendAndComments2Adapter mAdapter;
	private TextView tvNoData;
	private TextView tvCommentCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recommendAndCommentsActivity = this;
		setContentView(R.layout.activity_recommend_and_comments);
		pkId = getIntent().getIntExtra("pkId", pkId);
		title = getIntent().getStringExtra("title");
		commentCount = getIntent().getIntExtra("commentCount", commentCount);
		if (pkId == -1) {
			finish();
			return;
		}
		// Must run before setAdapter: it creates mAdapter, and it adds the header before the
		// adapter is set, which older ListView versions require.
		setListHeaderView();
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		onRefresh();
	}

	/**
	 * With zero rows the refresh layout is hidden and only the no-data label shows; a null adapter
	 * is treated as having data.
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

	protected void setListHeaderView() {
		View v = LayoutInflater.from(this).inflate(
				R.layout.activity_recommend_and_commentshead, null);
		mLoadListView.addHeaderView(v);
		mAdapter = new RecommendAndComments2Adapter();
		((TextView) v.findViewById(R.id.tvTitle)).setText(title);
		tvCommentCount = (TextView) v.findViewById(R.id.tvCommentCount);
		// The count comes from the launch extra, e.g. 4 shows "4条回应", until
		// refreshHeaderCommentCount replaces it.
		tvCommentCount.setText(String.format(
				"%d条回应", commentCount));
	}

	public void refreshHeaderCommentCount(int commentCount){
		tvCommentCount.setText(String.format(
				"%d条回应", commentCount));
	}

	@Override
	protected void initTitle() {
		// The title bar gets a back icon and a share icon, and its clicks go to this activity's
		// onClick.
		initTitle(R.drawable.icon_back, R.drawable.icon_share, "", null, this);
	}

	@Override
	public void onDestroy() {
		recommendAndCommentsActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			// Opens the editor for this post, passing the value 1 through unchanged.
			EditRecommendAndCommentsActivity.launch(v.getContext(), pkId, 1);
			break;

		default:
			break;
		}
	}

	/**
	 * The confirmation dialog last created, kept so a new delete tap can dismiss the old one
	 * first.
	 */
	public Dialog dialog;

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	} 

	/**
	 * Extends the base adapter's click handling with delete; the base onClick still runs first on
	 * every click.
	 */
	private class RecommendAndComments2Adapter extends RecommendAndCommentsAdapter {
		@Override
		public void onClick(final View v) {
			super.onClick(v);
			switch (v.getId()) {
			case R.id.tvDelete: // 删除
				// The row's tag carries the comment map; a tap on a row without one is ignored.
				if (v.getTag() != null) {
					dismissDialog();
					RecommendAndCommentsActivity.this.dialog = RecommendAndCommentsActivity.this.createYesNoDialog(v.getContext(), "确定", "取消", "确定删除么？", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										// The comment is deleted only on the positive button; the
										// other button does nothing further.
										deleteComment(v.getContext(), (Map<String, Object>) v.getTag());
									}
								}
							});
					RecommendAndCommentsActivity.this.dialog.show();
				}
				break;
			}
		}
		
		private void deleteComment(final Context cxt,
				final Map<String, Object> map) {
			// The comment is identified only by its "pk" value.
			String url = "http://readingclub.example:83/Reading.svc/deleteComment" + "/"
					+ JsonUtil.getItemInt(map, "pk");
			// This loading dialog belongs to the request and is separate from the confirmation
			// dialog field.
			final Dialog dialog = Const.createAnimationDailog(cxt);
			JsonObject jsonObject = new JsonObject();
			XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url,
					jsonObject.toString(), new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (cxt == null) {
								return;
							}
							dialog.dismiss();
							Map<String, Object> resultMap = null;
							resultMap = JsonUtil.jsonToMap(responseInfo.result);

							if (resultMap == null) {
								return;
							}
							if (!("" + resultMap.get("M")).equals("1001")) { // 请求失败
								CustomToast.showWorningToast(cxt, "请求失败！");
								return;
							}
							String data = "" + resultMap.get("J");
							// Here "J" is plain text, not Base64. "-1" means the server refused;
							// anything else is taken as the post's new reply count, so "3" sets
							// both counts to 3.
							if (data.equals("-1")) {
								CustomToast.showWorningToast(cxt, "操作失败！");
							} else {
								// The static references are null when those screens are closed,
								// and each update is then skipped.
								if(recommendAndCommentsActivity != null){
									recommendAndCommentsActivity.onRefresh();
									recommendAndCommentsActivity.refreshHeaderCommentCount(Integer.parseInt(data));
								}
								if(BookListInfoActivity.bookListInfoActivity != null){
									BookListInfoActivity.bookListInfoActivity.refreshBottomCommentCount(Integer.parseInt(data));
								}
							}
						}

						@Override
						public void onStart() {
							if (cxt == null) {
								return;
							}
							dialog.show();
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A failure is only logged and the dialog closed; no toast is shown.
							MyLog.v(TAG, "onFailure() : msg = " + msg);
							if (cxt == null) {
								return;
							}
							dialog.dismiss();
						}
					});
		}
	}

	@Override
	public void onRefresh() {
		queryBookListBookComments(false);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onBottomLoad(ListView listView) {
		queryBookListBookComments(true);
	}

	/**
	 * 查询评论
	 */
	protected void queryBookListBookComments(final boolean isLoadMore) {
		// The offset is 0 on a refresh, otherwise the adapter's row count; the header view belongs
		// to the list, not the adapter, so it is not counted.
		int offset = isLoadMore ? mAdapter.getCount() : 0;
		// Path segments are the viewer's id, a fixed 5, the post id, the offset and page size 10.
		String url = "http://readingclub.example:83/Reading.svc/queryComment" + "/"
				+ MainActivity.userId + "/" + 5 + "/"
				+ pkId + "/" + offset + "/" + 10;
		final Dialog dialog = Const.createAnimationDailog(this);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) {
							return;
						}
						endLoad(true);
						dialog.dismiss();
						Map<String, Object> resultMap = null;
						resultMap = JsonUtil.jsonToMap(responseInfo.result);

						if (resultMap == null) {
							return;
						}
						if (!("" + resultMap.get("M")).equals("1001")) { // 请求失败
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
								.uncompressToString(Base64.decode(data), "UTF-8"));
						if (datas != null) {
							// Old rows are dropped only once a refresh returns data, so a failed
							// refresh keeps them.
							if (!isLoadMore) {
								mAdapter.clear(mLoadListView);
							}
							mAdapter.setData(datas);
							mLoadListView
									.hasMoreLoad(datas != null
											&& datas.size() >= 10);
							notifyData();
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
						if (activity == null) {
							return;
						}
						endLoad(false);
						dialog.dismiss();
						// notifyData is called on failure too, so an empty list still shows the
						// no-data label.
						notifyData();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Reloads only for an OK result with the matching request code; any other result is
			// ignored.
			if (requestCode == MyConfig.REQUEST_EDITBOOKLIST_BOOK) {
				onRefresh();
			}
		}
	}
	
}
