/*
 * Shows the books of one category, ten per page, with the category name and a running book count
 * in the title, and a "more" menu for adding books, removing books, renaming, merging and deleting
 * the category. The count starts from the launch extra and is then kept locally through
 * changeCount, which other screens also call through the static tagBooksActivity reference, for
 * example after books are removed elsewhere. addBooks is public and takes comma-separated ids
 * chosen from the bookcase; it posts them, raises the count and reloads. Deleting the category
 * tells ClassBooksActivity to refresh and closes this screen.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.DialogRequestCallBack;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.adapter.TagBooksAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

/**
 * 一个分类下的书：可添加、移除图书，编辑、合并、删除分类
 */
public class TagBooksActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy; other screens
	 * check it for null before calling in.
	 */
	public static TagBooksActivity tagBooksActivity;
	/** 分类id */
	public int tag;
	/** 分类名 */
	public String titleName;
	/**
	 * Book count shown in the title; only changeCount changes it, it is never re-read from the
	 * server.
	 */
	private int mCount;
	private TagBooksAdapter mAdapter;
	private TextView tvNoData;
	private SingleChoosePopup mSingleChoosePopup;

	/**
	 * @param name  分类名
	 * @param pk    分类id
	 * @param count 分类下的图书数
	 */
	public static void launch(Context cxt, String name, int pk, int count) {
		Intent intent = new Intent(cxt, TagBooksActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("pk", pk);
		intent.putExtra("count", count);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same layout as the remove-books screen.
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		tagBooksActivity = this;
		titleName = getIntent().getStringExtra("name");
		tag = getIntent().getIntExtra("pk", 0);
		// mCount starts at 0, so this sets it to the launch count and also draws the first title.
		changeCount(getIntent().getIntExtra("count", 0));
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("该分类下暂无图书");
		tvNoData.setVisibility(View.GONE);

		mAdapter = new TagBooksAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	protected void initTitle() {
		// Back icon on the left, more icon on the right, empty title text, with this activity as
		// the click listener.
		initTitle(R.drawable.icon_back, R.drawable.barbuttonicon_more, "", null, this);
	}

	@Override
	protected void onDestroy() {
		tagBooksActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.title_right)
			return;
		// A popup still showing from an earlier tap is dismissed before a new one replaces it, so
		// two never stack.
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
		}
		mSingleChoosePopup = new SingleChoosePopup(this);
		String[] items = { "添加图书", "移除图书", "编辑分类名", "合并到其他分类",
				"<font color=\"#FF5A60\">删除分类</font>" };
		mSingleChoosePopup.setData(null, items, true, new View.OnClickListener() {

			@Override
			public void onClick(View cv) {
				// Each menu row carries its index under R.id.tag_id and rows without an Integer
				// tag are ignored; the index follows the order of items: 0 add, 1 remove, 2
				// rename, 3 merge, anything else delete.
				Object o = cv.getTag(R.id.tag_id);
				if (!(o instanceof Integer))
					return;
				switch ((Integer) o) {
				case 0:
					ChooseBooksFromStoreActivity.launch(activity,
							AddSearchBookListActivity.CODE_CLASSIFY_ADDTAG, tag, 0);
					break;
				case 1:
					SingleBookClassifyWithDeleteBookActivity.launch(activity, tag, titleName);
					break;
				case 2:
					ModifyBookTagActivity.launch(activity, titleName);
					break;
				case 3:
					MergeClassifysActivity.launch(activity, tag);
					break;
				default:
					// Deletion goes through a confirmation dialog, and only the positive button
					// calls deleteTag.
					createYesNoDialog(activity, "删除", "取消", "删除分类不会删除分类下的图书，确定删除吗？",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										deleteTag();
									}
								}
							}).show();
					break;
				}
			}
		});
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * 分类改名后
	 */
	public void modifyTitle(String name) {
		titleName = name;
		// changeCount(0) leaves the number as it is and only redraws the title with the new name.
		changeCount(0);
		onRefresh();
	}

	/**
	 * 分类下移除了一本书后
	 */
	public void updateTitle() {
		// Example: a title of "小说(5)" becomes "小说(4)".
		changeCount(-1);
	}

	/**
	 * 分类下的图书数增减 n 本，标题随之更新
	 */
	void changeCount(int n) {
		mCount += n;
		// Example: titleName "小说", mCount 3 and n 2 give "小说(5)".
		setTitle(String.format("%s(%d)", titleName, mCount));
	}

	/**
	 * 把书房中选出的图书加入本分类
	 * 
	 * @param bookIds 逗号分隔的图书id
	 */
	public void addBooks(final String bookIds) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String url = "http://www.readingclub.example:83/Reading.svc/batchAddBookTag";
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		// The category is sent by its name in "tags", not by its id.
		dataObject.addProperty("tags", titleName);
		dataObject.addProperty("bookIds", bookIds);
		// The real fields travel as a JSON string under "J", with "C" set to 0.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new DialogRequestCallBack(this, "添加失败！", true) {

					@Override
					protected void onDone(String data) {
						CustomToast.showRightToast(activity, "添加成功");
						// The count grows by the number of ids sent; "12,15,20" adds 3.
						changeCount(bookIds.split(",").length);
						onRefresh();
						if (ClassBooksActivity.classBooksActivity != null) {
							ClassBooksActivity.classBooksActivity.updateRefresh();
						}
					}
				});
	}

	@Override
	public void onRefresh() {
		getTagBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		getTagBooks(true);
	}

	private void getTagBooks(final boolean isLoadMore) {
		// Offset is 0 on refresh and the adapter's row count on bottom load; pages are 10 rows.
		String url = "http://www.readingclub.example:83/Reading.svc/queryUserBookByTag2/" + MainActivity.userId
				+ "/" + MainActivity.userId + "/" + tag + "/" + (isLoadMore ? mAdapter.getCount() : 0) + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Responses that arrive when the inherited activity reference is null are
						// dropped without touching list state.
						if (activity == null)
							return;
						endLoad(true);
						PullToRefreshPagedListActivity.showPage(activity, responseInfo.result, mAdapter, mLoadListView, tvNoData, !isLoadMore);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						endLoad(false);
					}
				});
	}

	/**
	 * 删除本分类（分类下的图书仍在书房）
	 */
	private void deleteTag() {
		String url = "http://www.readingclub.example:83/Reading.svc/deleteUserBookTag/" + MainActivity.userId
				+ "/" + tag;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
				new DialogRequestCallBack(this, "操作失败", true) {

					@Override
					protected void onDone(String data) {
						CustomToast.showRightToast(activity, "删除成功");
						// The category list refreshes only if that screen is still alive; this
						// screen then closes.
						if (ClassBooksActivity.classBooksActivity != null) {
							ClassBooksActivity.classBooksActivity.updateRefresh();
						}
						finish();
					}
				});
	}
}
