/*
 * Pages through books the user has reviewed, ten at a time, and lets the user tick several of
 * them. On confirm, it hands the ticked books to the screen that matches code, reaching that
 * screen through its static instance field. Ticks live in the adapter's flag list, which runs
 * parallel to its rows, and selected() recounts those flags to update the confirm button. code is
 * also the request code used with startActivityForResult. After the matching branch runs, this
 * screen and the search screen both close; the one exception is the special-topic path, which
 * returns early.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ModifyTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.PublishTopicActivity;
import com.zensavia.readingclub.adapter.SelectBookWithWritesAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 从写过书评的书中选择，加入话题、书单或童书单（code 为 AddSearchBookListActivity 的 CODE_ 值）。
 */
public class UBLSelectBookWithWriteActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy; null means there is no live instance.
	 */
	public static UBLSelectBookWithWriteActivity uBLSelectBookWithWriteActivity;

	public int code;
	/**
	 * pk and specialTopicType are read only in the edit-book-list branch.
	 */
	private int pk;
	private int specialTopicType;
	private SelectBookWithWritesAdapter mAdapter;
	private TextView tvRight, tvNoData;

	public static void launch(Activity act, int code) {
		// The short form passes a pk of -1 and a specialTopicType of 0.
		launch(act, code, -1, 0);
	}

	public static void launch(Activity act, int code, int pk, int specialTopicType) {
		Intent intent = new Intent(act, UBLSelectBookWithWriteActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("pk", pk);
		intent.putExtra("specialTopicType", specialTopicType);
		// Reuses code as the request code, so the caller's onActivityResult sees the same value.
		act.startActivityForResult(intent, code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		uBLSelectBookWithWriteActivity = this;
		code = getIntent().getIntExtra("code", -1);
		pk = getIntent().getIntExtra("pk", -1);
		specialTopicType = getIntent().getIntExtra("specialTopicType", 0);
		setTitle("写过书评的书");
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);
		tvRight.setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("还没有写过书评");
		tvNoData.setVisibility(View.GONE);

		mAdapter = new SelectBookWithWritesAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		uBLSelectBookWithWriteActivity = null;
		super.onDestroy();
	}

	/** 选中状态变化后刷新"确认"上的数量 */
	public void selected(boolean isSelected) {
		// Recounts every flag on each call. For example, three true flags show 确认(3) and make the
		// button visible, while zero flags hide it.
		int count = getSelectedBooks().size();
		tvRight.setText(String.format("确认(%d)", count));
		tvRight.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	private List<Map<String, Object>> getSelectedBooks() {
		List<Map<String, Object>> books = new ArrayList<Map<String, Object>>();
		List<Boolean> flags = mAdapter.getSelectedList();
		// Flag i belongs to row i of getData, so both lists must stay the same length and in the
		// same order.
		for (int i = 0; i < mAdapter.getCounts(); i++) {
			if (flags.get(i)) {
				Map<String, Object> book = mAdapter.getData().get(i);
				// Writes the id under both pk and bookId in the row map itself, not in a copy, so
				// the adapter's data changes too.
				book.put("pk", BookUtils.getBookId(book));
				book.put("bookId", BookUtils.getBookId(book));
				books.add(book);
			}
		}
		return books;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.title_right_tv) {
			return;
		}
		List<Map<String, Object>> books = getSelectedBooks();
		// An empty selection returns early, before the join below; otherwise substring(0, -1)
		// would throw.
		if (books.size() == 0) {
			return;
		}
		// For example, books 5 and 9 become "5,9,", which the next step trims to "5,9".
		String bookIds = "";
		for (Map<String, Object> book : books) {
			bookIds += BookUtils.getBookId(book) + ",";
		}
		bookIds = bookIds.substring(0, bookIds.length() - 1);
		// For a topic, each book goes to the publish screen if it is alive, and also to the modify
		// screen or, when that is absent, to the discussion details screen.
		if (code == AddSearchBookListActivity.CODE_TOPIC) {
			for (Map<String, Object> book : books) {
				if (PublishTopicActivity.publishTopicActivity != null) {
					PublishTopicActivity.publishTopicActivity.addData(book);
				}
				if (ModifyTopicActivity.modifyTopicActivity != null) {
					ModifyTopicActivity.modifyTopicActivity.addData(book);
				} else if (DiscussDetailsActivity.discussDetailsActivity != null) {
					DiscussDetailsActivity.discussDetailsActivity.addData(book);
				}
			}
		} else if (code == AddSearchBookListActivity.CODE_BOOK_LIST) {
			if (BookListInfoActivity2.bookListInfoActivity2 != null) {
				BookListInfoActivity2.bookListInfoActivity2.addBooksToBookList(bookIds);
			}
		} else if (code == AddSearchBookListActivity.CODE_EDITBOOK_LIST) {
			// For a special-topic list, a static call does the adding with this screen as its
			// context. The method then returns without closing this screen or the search screen.
			if (specialTopicType == 1) {
				// 专题书单：推荐后打开书单详情
				AddSearchBookListActivity.addBooksToBookList(specialTopicType, pk, bookIds, this);
				return;
			}
			if (BookListInfoActivity.bookListInfoActivity != null) {
				BookListInfoActivity.bookListInfoActivity.addBooksToBookList(bookIds);
			}
		} else if (code == AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST) {
			// For a children's book list, the books go to the creation screen and the intermediate
			// add screen is closed.
			if (CreateActivityBooklistActivity.createActivityBooklistActivity != null) {
				CreateActivityBooklistActivity.createActivityBooklistActivity.addBooks(books);
			}
			if (AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity != null) {
				AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity.finish();
			}
		}
		// Every path that reaches this point closes the search screen if it is open, then closes
		// this screen.
		if (AddSearchBookListActivity.addSearchBookListActivity != null) {
			AddSearchBookListActivity.addSearchBookListActivity.finish();
		}
		finish();
	}

	@Override
	public void onRefresh() {
		queryBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryBooks(true);
	}

	/** queryBookCommentBook/用户/已加载数/每页数：我写过书评的书 */
	private void queryBooks(final boolean isLoadMore) {
		// The path holds the user, the offset and a page size of 10. A refresh always asks for
		// offset 0; a bottom load uses the number of rows already present.
		String url = "http://www.readingclub.example:83/Reading.svc/queryBookCommentBook/" + MainActivity.userId + "/"
				+ (isLoadMore ? mAdapter.getCounts() : 0) + "/10";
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
						// A refresh clears the flags and the rows before adding the new page. A
						// bottom load adds to what is already there.
						if (!isLoadMore) {
							mAdapter.getSelectedList().clear();
							mAdapter.clear(mLoadListView);
						}
						mAdapter.setData(datas);
						// Fewer than 10 rows, or a null list, turns bottom loading off.
						mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						tvNoData.setVisibility(mAdapter.getCounts() == 0 ? View.VISIBLE : View.GONE);
						// Updates the confirm button after the list changes; after a refresh with
						// every flag cleared, this hides it.
						selected(false);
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
