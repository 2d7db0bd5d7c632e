/*
 * Lists the books in the user's study and lets the user tick some of them; on confirm, the ticked
 * books go to whichever pages asked for them. The code from the launching Intent doubles as the
 * request code, picks the listing endpoint and decides where the selection goes. pk carries the
 * related book list, activity or child id. Ticks come from the adapter through onChange and are
 * kept in mSelectedBooks, which also drives the confirm button. Confirming reaches the other pages
 * through their static instance fields and calls the ones that are open. It may post the ids to
 * the server, then closes this page together with the collect and idle pages.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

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
import com.zensavia.readingclub.activity.bookcase.AddCollectBooksActivity;
import com.zensavia.readingclub.activity.bookcase.AddIdleBooksActivity;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.activity.bookcase.SelectedBookCaseDirectoryActivity;
import com.zensavia.readingclub.activity.bookcase.TagBooksActivity;
import com.zensavia.readingclub.activity.booklist.AddBookWithChildrenBooklistActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity2;
import com.zensavia.readingclub.activity.booklist.CreateActivityBooklistActivity;
import com.zensavia.readingclub.activity.exchangebook.ExchangeBookPublishActivity;
import com.zensavia.readingclub.activity.readedbook.AddSearchToReadActivity;
import com.zensavia.readingclub.activity.readedbook.LatestReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.AddSearchReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.adapter.BorrowBooksOutAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从我的书房选书（通用）。code 说明是哪个页面要选书（见 AddSearchBookListActivity 的 CODE_），选好后按
 * code 交给它；code 54 点一本即返回这一本。
 */
public class ChooseBooksFromStoreActivity extends PullToRefreshBottomLoadActivity implements
		BorrowBooksOutAdapter.OnSelectedChange {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static ChooseBooksFromStoreActivity chooseBooksFromStoreActivity;
	private BorrowBooksOutAdapter mAdapter;
	private int mCode; // 来源页面的代码
	private int mPk; // 书单、活动或孩子的id
	private int mSpecialTopicType; // 专题类型
	/** 已选中的书，适配器据此标记选中状态 */
	private final List<Map<String, Object>> mSelectedBooks = new ArrayList<Map<String, Object>>();

	public static void launch(Activity activity, int code) {
		// Without a target, pk is -1 and the topic type is 0.
		launch(activity, code, -1, 0);
	}

	public static void launch(Activity activity, int code, int pk, int specialTopicType) {
		Intent intent = new Intent(activity, ChooseBooksFromStoreActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("pk", pk);
		intent.putExtra("specialTopicType", specialTopicType);
		// The code is also the request code, so the caller's onActivityResult receives the same
		// value.
		activity.startActivityForResult(intent, code);
	}

	/**
	 * 为孩子添加想读
	 */
	public static void launch(Activity activity, int code, int childId, String childName) {
		// childName is not used; the child id travels as pk with topic type 0.
		launch(activity, code, childId, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_books_store);
		chooseBooksFromStoreActivity = this;
		mCode = getIntent().getIntExtra("code", -1);
		// Defaults to -1 when the extra is missing, matching what the two-argument launch sends.
		mPk = getIntent().getIntExtra("pk", -1);
		mSpecialTopicType = getIntent().getIntExtra("specialTopicType", 0);
		setTitle("我的书房");
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		// The confirm button stays hidden until onChange reports at least one ticked book.
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);
		// 只选一本时不经过目录
		findViewById(R.id.tvDirectory).setVisibility(mCode == AddSearchBookListActivity.CODE_RECOMMEND_COMMENTS ? View.GONE : View.VISIBLE);
		findViewById(R.id.tvDirectory).setOnClickListener(this);

		mAdapter = new BorrowBooksOutAdapter(this, mCode);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		chooseBooksFromStoreActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			if (mCode == AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST) {
				confirmChildrenBooklist();
			} else {
				confirmOther();
			}
			break;
		case R.id.tvDirectory:
			// Passes a fixed 1 together with the same code, pk and topic type.
			SelectedBookCaseDirectoryActivity.launch(this, SelectedBookCaseDirectoryActivity.class, 1, mCode, mPk,
					mSpecialTopicType);
			break;
		}
	}

	@Override
	public void onChange(int position, boolean selected) {
		// position indexes the adapter's current data, so the stored entry is the adapter's own
		// row.
		Map<String, Object> book = mAdapter.getData().get(position);
		if (selected) {
			// Adding does not check for duplicates; the removal branch removes every entry with
			// the same book id.
			mSelectedBooks.add(book);
		} else {
			int bookId = BookUtils.getBookId(book);
			// Walks backwards so that a removal does not shift entries still to be visited.
			// Example: ids [5, 7, 5] with 5 unticked: index 2 goes, index 1 stays, index 0 goes,
			// leaving [7].
			for (int i = mSelectedBooks.size() - 1; i >= 0; i--) {
				if (BookUtils.getBookId(mSelectedBooks.get(i)) == bookId) {
					mSelectedBooks.remove(i);
				}
			}
		}
		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText(String.format("确认(%d)", mSelectedBooks.size()));
		// Example: two ticked books read "确认(2)". At zero the button is gone, so a confirm cannot
		// be clicked with nothing ticked.
		tvRight.setVisibility(mSelectedBooks.size() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 已选中的书（适配器用来标记选中状态和限制数量）
	 */
	public List<Map<String, Object>> getSelectedBooksList() {
		// Returns the field itself, so changes made through it act on the selection kept here.
		return mSelectedBooks;
	}

	/**
	 * 只选一本（code 54）：带着这本书返回
	 */
	public void chooseBook(String bookInfo) {
		Intent intent = new Intent();
		// The flag "addBookForTopic" and the book under "bookinfo" go back with RESULT_OK, and the
		// page closes at once.
		intent.putExtra("addBookForTopic", true);
		intent.putExtra("bookinfo", bookInfo);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRefresh() {
		mAdapter.clear();
		// The adapter's data and its own selected list are cleared; mSelectedBooks is not touched.
		mAdapter.getSelectedList().clear();
		getStoreBooks();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		getStoreBooks();
	}

	private void getStoreBooks() {
		// Offset is the adapter's count and the page size is 10. Example: with 30 books shown, the
		// page part is "30/10".
		String page = mAdapter.getCounts() + "/10";
		String host = "http://www.readingclub.example:83/Reading.svc/";
		String url;
		if (mCode == AddSearchBookListActivity.CODE_BOOK_LIST) {
			// The path is endpoint, user id, pk and page. pk is -1 when the launcher gave none,
			// because the format prints it as a plain int.
			url = String.format("%s/%s/%d/%s", host + "queryMyBookForAddUserBooklistBookV2", MainActivity.userId, mPk, page);
		} else if (mCode == AddSearchToReadActivity.CODE_MARK_TO_READ) {
			url = String.format("%s/%s/%d/%s", host + "queryMyBookForAddToReadV2", MainActivity.userId, mPk, page);
		} else if (mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST) {
			url = String.format("%s/%s/%d/%s", host + "queryMyBookForAddBooklistBookV2", MainActivity.userId, mPk, page);
		} else if (mCode == AddSearchBookListActivity.CODE_CLASSIFY_ADDTAG) {
			url = String.format("%s/%s/%d/%s", host + "queryMyBookForBookClassifyV2", MainActivity.userId, mPk, page);
		} else {
			// 书房全部图书
			url = String.format("%s/%s/%s/1/-2/1/%s", host + "queryUserBookByTagV3", MainActivity.userId,
					MainActivity.userId, page);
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
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
								.uncompressToString(Base64.decode("" + resultMap.get("J")), "UTF-8"));
						mAdapter.setData(datas);
						// A null or short page turns bottom loading off; the rows reach the
						// adapter even when null.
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

	/**
	 * 清单之外的选书：交给打开选书的页面
	 */
	private void confirmOther() {
		// These are new maps built from the ticked books, not the adapter rows themselves.
		List<Map<String, Object>> listBookWeRead = toBookWeRead();
		String vBookIds = "";
		for (Map<String, Object> mapBookWeRead : listBookWeRead) {
			// Every id gets a trailing comma, and the last one is cut after the loop.
			vBookIds += BookUtils.getBookId(mapBookWeRead) + ",";
			// 发布和修改话题
			if (PublishTopicActivity.publishTopicActivity != null) {
				PublishTopicActivity.publishTopicActivity.addData(mapBookWeRead);
			}
			// Because of the else, the discussion page receives the books only when no modify page
			// is open.
			if (ModifyTopicActivity.modifyTopicActivity != null) {
				ModifyTopicActivity.modifyTopicActivity.addData(mapBookWeRead);
			} else if (DiscussDetailsActivity.discussDetailsActivity != null) {
				DiscussDetailsActivity.discussDetailsActivity.addData(mapBookWeRead);
			}
			// 发布换书意向
			if (mCode == AddSearchBookListActivity.CODE_EXCHANGE_BOOK
					&& ExchangeBookPublishActivity.exchangeBookPublishActivity != null) {
				ExchangeBookPublishActivity.exchangeBookPublishActivity.addData(mapBookWeRead);
			}
			// 发布阅读
			if (AddSearchReadBookActivity.addSearchReadBookActivity != null
					&& PublishReadBookActivity.publishReadBookActivity != null) {
				PublishReadBookActivity.publishReadBookActivity.addData(mapBookWeRead);
				AddSearchReadBookActivity.addSearchReadBookActivity.finish();
			}
		}
		// When the search page is open but no publish page is, the publish page is launched with
		// all the books as one JSON list. The method ends here and skips every code-specific
		// target below.
		if (AddSearchReadBookActivity.addSearchReadBookActivity != null
				&& PublishReadBookActivity.publishReadBookActivity == null) {
			PublishReadBookActivity.launch(this, 0, JsonUtil.objectToJson(listBookWeRead));
			AddSearchReadBookActivity.addSearchReadBookActivity.finish();
			chooseFinish();
			return;
		}
		if (AddSearchBookListActivity.addSearchBookListActivity != null) {
			AddSearchBookListActivity.addSearchBookListActivity.finish();
		}
		// Example: ids 3 and 8 build "3,8," which becomes "3,8"; with nothing ticked, the string
		// stays empty and is passed on as is.
		if (vBookIds.length() > 0) {
			vBookIds = vBookIds.substring(0, vBookIds.length() - 1);
		}
		if (TagBooksActivity.tagBooksActivity != null && mCode == AddSearchBookListActivity.CODE_CLASSIFY_ADDTAG) {
			TagBooksActivity.tagBooksActivity.addBooks(vBookIds);
		}
		if (BookListInfoActivity2.bookListInfoActivity2 != null && mCode == AddSearchBookListActivity.CODE_BOOK_LIST) {
			BookListInfoActivity2.bookListInfoActivity2.addBooksToBookList(vBookIds);
		}
		if (mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST) {
			// For topic type 1 the ids go through the static helper with this page as context. The
			// method returns here, so chooseFinish is not called on this path.
			if (mSpecialTopicType == 1) {
				AddSearchBookListActivity.addBooksToBookList(mSpecialTopicType, mPk, vBookIds, this);
				return;
			} else if (BookListInfoActivity.bookListInfoActivity != null) {
				BookListInfoActivity.bookListInfoActivity.addBooksToBookList(vBookIds);
			}
		}
		// Returns here; addBookToRead finishes the page itself, and only after the server
		// confirms.
		if (LatestReadBookActivity.latestReadBookActivity != null && mCode == AddSearchToReadActivity.CODE_MARK_TO_READ) {
			addBookToRead(vBookIds);
			return;
		}
		// The code chooses between batch removal, adding to the collection and adding idle books;
		// other codes do nothing on the store page.
		if (BookStoreActivity.bookStoreActivity != null) {
			if (mCode == AddSearchBookListActivity.CODE_BATCH_REMOVE_BOOK) {
				BookStoreActivity.bookStoreActivity.batchRemoveBooks(vBookIds);
			} else if (mCode == AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK) {
				BookStoreActivity.bookStoreActivity.addPossessionBooks(vBookIds);
			} else if (mCode == AddSearchBookListActivity.CODE_ADD_IDLE_BOOK) {
				BookStoreActivity.bookStoreActivity.addIdleBooks(vBookIds);
			}
		}
		// Every path that reaches this line closes the collect and idle pages and then this page.
		chooseFinish();
	}

	/**
	 * 清单中的添加书籍
	 */
	private void confirmChildrenBooklist() {
		// Used only for the children book list code; the book list page receives converted copies
		// of the ticked books.
		if (CreateActivityBooklistActivity.createActivityBooklistActivity != null) {
			CreateActivityBooklistActivity.createActivityBooklistActivity.addBooks(toBookWeRead());
		}
		if (AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity != null) {
			AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity.finish();
		}
		chooseFinish();
	}

	/**
	 * Builds one new map per ticked book in selection order, keeping only id, name, cover, cover
	 * size, own star and star.
	 */
	private List<Map<String, Object>> toBookWeRead() {
		List<Map<String, Object>> listBookWeRead = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> vItem : mSelectedBooks) {
			Map<String, Object> mapBookWeRead = new HashMap<String, Object>();
			int bookId = BookUtils.getBookId(vItem);
			// The same id goes under both "pk" and "bookId", so a receiver can read either key.
			mapBookWeRead.put("pk", bookId);
			mapBookWeRead.put("bookId", bookId);
			mapBookWeRead.put("name", JsonUtil.getItemString(vItem, "name"));
			mapBookWeRead.put("frontCover", JsonUtil.getItemString(vItem, "frontCover"));
			mapBookWeRead.put("frontCoverWidth", JsonUtil.getItemInt(vItem, "frontCoverWidth"));
			mapBookWeRead.put("frontCoverHeight", JsonUtil.getItemInt(vItem, "frontCoverHeight"));
			mapBookWeRead.put("myStar", JsonUtil.getItemInt(vItem, "myStar"));
			mapBookWeRead.put("star", JsonUtil.getItemDouble(vItem, "star"));
			listBookWeRead.add(mapBookWeRead);
		}
		return listBookWeRead;
	}

	/**
	 * 选书完成：关闭本页和打开它的私藏、闲置页
	 */
	private void chooseFinish() {
		// Closes the collect and idle pages when they are open, then this page.
		if (AddCollectBooksActivity.addCollectBooksActivity != null) {
			AddCollectBooksActivity.addCollectBooksActivity.finish();
		}
		if (AddIdleBooksActivity.addIdleBooksActivity != null) {
			AddIdleBooksActivity.addIdleBooksActivity.finish();
		}
		finish();
	}

	/**
	 * 将选择的书添加到孩子的想读
	 */
	private void addBookToRead(String vBookIds) {
		// Without a network, a toast is shown and no request is sent; the page stays open.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String vUrl = "http://www.readingclub.example:83/Reading.svc/addToReadBookV3";
		JsonObject vJsonData = new JsonObject();
		vJsonData.addProperty("userId", MainActivity.userId);
		// On this path pk carries the child id.
		vJsonData.addProperty("childId", mPk);
		vJsonData.addProperty("bookIds", vBookIds);
		JsonObject vJsonObject = new JsonObject();
		// The data object travels as a JSON string in "J", with "C" 0, as in the other posts.
		vJsonObject.addProperty("C", 0);
		vJsonObject.addProperty("J", vJsonData.toString());

		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, vUrl, vJsonObject.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// The loading dialog shows only while the activity reference is set.
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> mapData = JsonUtil.jsonToMap(responseInfo.result);
						if (mapData == null)
							return;
						// Without M 1001 the page stays open with a toast, and it also stays open
						// when "J" is not "1".
						if (!("" + mapData.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else if (!("" + mapData.get("J")).equals("1")) {
							CustomToast.showWorningToast(activity, "添加失败！");
						} else {
							Intent intentBack = new Intent();
							// Success returns RESULT_OK with the flag "addtoreadchoosesuccess" and
							// closes only this page, not the collect or idle pages.
							intentBack.putExtra("addtoreadchoosesuccess", true);
							setResult(RESULT_OK, intentBack);
							finish();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Failure only closes the dialog; no message is shown.
						if (activity != null)
							dialog.dismiss();
					}
				});
	}
}
