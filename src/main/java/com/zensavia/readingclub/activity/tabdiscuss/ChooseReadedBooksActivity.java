/*
 * Lists the user's read books in pages of ten and lets the user pick some, then hands the picks to
 * whichever screen the request code names. onCreate reads the code from the intent and starts a
 * refresh. queryReadedBooks fetches a page and fills the adapter, using a booklist-aware endpoint
 * when the matching booklist screen is open. The adapter reports each tap through onChange, which
 * keeps mSelectedBooks and the confirm button in step. chooseBook returns one book at once, while
 * confirm passes all picks to the open target screens through their static instance fields and
 * then closes this screen and the search screen.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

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
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.booklist.AddBookWithChildrenBooklistActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity2;
import com.zensavia.readingclub.activity.booklist.CreateActivityBooklistActivity;
import com.zensavia.readingclub.activity.exchangebook.ExchangeBookPublishActivity;
import com.zensavia.readingclub.activity.tabreading.AddSearchReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.EditRecommendAndCommentsActivity;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.adapter.ChooseReadedBooksAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从读过的书中选择。code 是来源页面的代码（AddSearchBookListActivity 的 CODE_ 值），决定选中的书交给谁：
 * 54 点一本即返回；其余多选后点"确认"。
 */
public class ChooseReadedBooksActivity extends PullToRefreshBottomLoadActivity implements
		ChooseReadedBooksAdapter.OnSelectedChange {

	/**
	 * Set in onCreate and cleared in onDestroy, so other screens can reach the open instance; null
	 * when none is open.
	 */
	public static ChooseReadedBooksActivity chooseReadedBooksActivity;

	/**
	 * Request code from the intent, -1 when absent. It selects the endpoint in queryReadedBooks
	 * and the target in confirm, and it is also given to the adapter.
	 */
	private int mCode;
	private ChooseReadedBooksAdapter mAdapter;
	/**
	 * Holds copies made by toBook, so each entry carries both pk and bookId. onChange keeps at
	 * most one entry per book id.
	 */
	private final List<Map<String, Object>> mSelectedBooks = new ArrayList<Map<String, Object>>();
	private TextView tvRight, tvNoData;

	public static void launch(Activity act, int code) {
		Intent intent = new Intent(act, ChooseReadedBooksActivity.class);
		intent.putExtra("code", code);
		// The code doubles as the request code, so the caller's onActivityResult can match it
		// against the same CODE_ value, as DiscussDetailsActivity does for CODE_TOPIC.
		act.startActivityForResult(intent, code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		chooseReadedBooksActivity = this;
		mCode = getIntent().getIntExtra("code", -1);
		setTitle("读过的书");
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);
		// Hidden until something is selected; onChange shows it along with the count.
		tvRight.setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("还没有读过的书");
		tvNoData.setVisibility(View.GONE);

		mAdapter = new ChooseReadedBooksAdapter(this, mCode);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		// Cleared before super so other screens stop reaching this instance once it is going away.
		chooseReadedBooksActivity = null;
		super.onDestroy();
	}

	/** 已选中的书，适配器据此标出选中状态并计算上限 */
	public List<Map<String, Object>> getSelectedBooksList() {
		return mSelectedBooks;
	}

	@Override
	public void onChange(int index, boolean isSelected) {
		// index is a position in the adapter's data, not in mSelectedBooks.
		Map<String, Object> book = mAdapter.getData().get(index);
		int bookId = BookUtils.getBookId(book);
		// Removes every entry with the same id, walking backwards so a removal never shifts an
		// index not yet visited. Selecting book 7 twice therefore leaves one copy, and deselecting
		// it then leaves none.
		for (int i = mSelectedBooks.size() - 1; i >= 0; i--) {
			if (BookUtils.getBookId(mSelectedBooks.get(i)) == bookId) {
				mSelectedBooks.remove(i);
			}
		}
		if (isSelected) {
			mSelectedBooks.add(toBook(book));
		}
		// Three picks give the label 确认(3). The button hides again at zero, so confirm can never
		// be reached with an empty list.
		tvRight.setText(String.format("确认(%d)", mSelectedBooks.size()));
		tvRight.setVisibility(mSelectedBooks.size() > 0 ? View.VISIBLE : View.GONE);
	}

	/** 代码 54：选一本书交回（推荐与书评） */
	public void chooseBook(String bookJson) {
		// Rebuilt through toBook so the result carries pk and bookId, as the multi-select path
		// does.
		Map<String, Object> book = toBook(JsonUtil.jsonToMap(bookJson));
		// The book is delivered twice: straight to an open EditRecommendAndCommentsActivity, and
		// as the bookinfo result extra for the launching screen.
		if (EditRecommendAndCommentsActivity.editRecommendAndCommentsActivity != null) {
			EditRecommendAndCommentsActivity.editRecommendAndCommentsActivity.addData(book);
		}
		Intent intent = new Intent();
		intent.putExtra("bookinfo", JsonUtil.objectToJson(book));
		setResult(RESULT_OK, intent);
		finish();
	}

	/** 书的 id 同时放在 pk 和 bookId 下，接收的页面各取其一 */
	private Map<String, Object> toBook(Map<String, Object> item) {
		// A copy, so the adapter's row map is untouched by the two puts below.
		Map<String, Object> book = new HashMap<String, Object>(item);
		int bookId = BookUtils.getBookId(item);
		book.put("pk", bookId);
		book.put("bookId", bookId);
		return book;
	}

	@Override
	public void onClick(View v) {
		// The size check protects confirm, whose substring needs at least one id.
		if (v.getId() == R.id.title_right_tv && mSelectedBooks.size() > 0) {
			confirm();
		}
	}

	private void confirm() {
		// Comma-joined ids: picks 12 and 30 give "12,30," and the trailing comma is cut next. Only
		// the two booklist cases use this string.
		String bookIds = "";
		for (Map<String, Object> book : mSelectedBooks) {
			bookIds += BookUtils.getBookId(book) + ",";
		}
		bookIds = bookIds.substring(0, bookIds.length() - 1);
		switch (mCode) {
		case AddSearchBookListActivity.CODE_TOPIC:
			// Each pick goes to PublishTopicActivity if it is open, and also to
			// ModifyTopicActivity, or failing that to DiscussDetailsActivity.
			for (Map<String, Object> book : mSelectedBooks) {
				if (PublishTopicActivity.publishTopicActivity != null) {
					PublishTopicActivity.publishTopicActivity.addData(book);
				}
				if (ModifyTopicActivity.modifyTopicActivity != null) {
					ModifyTopicActivity.modifyTopicActivity.addData(book);
				} else if (DiscussDetailsActivity.discussDetailsActivity != null) {
					DiscussDetailsActivity.discussDetailsActivity.addData(book);
				}
			}
			break;
		case AddSearchBookListActivity.CODE_BOOK_LIST:
			if (BookListInfoActivity2.bookListInfoActivity2 != null) {
				BookListInfoActivity2.bookListInfoActivity2.addBooksToBookList(bookIds);
			}
			break;
		case AddSearchBookListActivity.CODE_EDITBOOK_LIST:
			if (BookListInfoActivity.bookListInfoActivity != null) {
				BookListInfoActivity.bookListInfoActivity.addBooksToBookList(bookIds);
			}
			break;
		case AddSearchBookListActivity.CODE_EXCHANGE_BOOK:
			for (Map<String, Object> book : mSelectedBooks) {
				if (ExchangeBookPublishActivity.exchangeBookPublishActivity != null) {
					ExchangeBookPublishActivity.exchangeBookPublishActivity.addData(book);
				}
			}
			break;
		case AddSearchBookListActivity.CODE_HAS_READED:
			// With no open PublishReadBookActivity, a new one starts carrying all picks as JSON.
			// Otherwise the picks are appended to the open one.
			if (PublishReadBookActivity.publishReadBookActivity == null) {
				PublishReadBookActivity.launch(this, 0, JsonUtil.objectToJson(mSelectedBooks));
			} else {
				for (Map<String, Object> book : mSelectedBooks) {
					PublishReadBookActivity.publishReadBookActivity.addData(book);
				}
			}
			if (AddSearchReadBookActivity.addSearchReadBookActivity != null) {
				AddSearchReadBookActivity.addSearchReadBookActivity.finish();
			}
			break;
		case AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST:
			if (CreateActivityBooklistActivity.createActivityBooklistActivity != null) {
				CreateActivityBooklistActivity.createActivityBooklistActivity.addBooks(mSelectedBooks);
			}
			if (AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity != null) {
				AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity.finish();
			}
			break;
		default:
			// 记录心得等：打开第一本书的详情
			BookInfoActivity.launch(this, BookUtils.getBookId(mSelectedBooks.get(0)));
			break;
		}
		// The search screen is closed too when it is open, and then this screen.
		if (AddSearchBookListActivity.addSearchBookListActivity != null) {
			AddSearchBookListActivity.addSearchBookListActivity.finish();
		}
		finish();
	}

	@Override
	public void onRefresh() {
		queryReadedBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryReadedBooks(true);
	}

	/**
	 * 书单加书时查询带"是否已在书单中"的已读书，其余查询全部已读书。路径：用户/[书单/]已加载数/每页数
	 */
	private void queryReadedBooks(final boolean isLoadMore) {
		// The offset is the number of rows already loaded for load-more and 0 for a refresh, so 20
		// loaded rows give "20/10".
		String page = (isLoadMore ? mAdapter.getCounts() : 0) + "/10";
		String url;
		// The booklist-aware queries need the open booklist screen for its id; without it the
		// plain query is used.
		if (mCode == AddSearchBookListActivity.CODE_BOOK_LIST && BookListInfoActivity2.bookListInfoActivity2 != null) {
			url = "http://www.readingclub.example:83/Reading.svc/queryReadedBookForAddBookToUserBooklistV2/" + MainActivity.userId
					+ "/" + BookListInfoActivity2.bookListInfoActivity2.getBooklistId() + "/" + page;
		} else if (mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST && BookListInfoActivity.bookListInfoActivity != null) {
			url = "http://www.readingclub.example:83/Reading.svc/queryReadedBookForAddBooklistBook/" + MainActivity.userId
					+ "/" + BookListInfoActivity.bookListInfoActivity.getBooklistId() + "/" + page;
		} else {
			url = "http://www.readingclub.example:83/Reading.svc/queryReadedBook2/" + MainActivity.userId + "/" + page;
		}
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
						// Any M other than "1001" counts as a failure. On success J is Base64 of a
						// gzipped UTF-8 JSON list.
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						// A refresh clears the rows and the adapter's own selected list before the
						// first page is added.
						if (!isLoadMore) {
							mAdapter.getSelectedList().clear();
							mAdapter.clear(mLoadListView);
						}
						mAdapter.setData(datas);
						// A full page of ten means more may follow. A shorter page, or a list that
						// cannot be read, stops load-more.
						mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						// The empty message shows only when no rows are loaded at all.
						tvNoData.setVisibility(mAdapter.getCounts() == 0 ? View.VISIBLE : View.GONE);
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
