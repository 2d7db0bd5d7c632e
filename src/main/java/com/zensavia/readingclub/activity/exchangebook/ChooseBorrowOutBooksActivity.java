/*
 * Registers the books the current user lends to a friend. Candidates come from the user's own
 * shelf of borrowable books, paged ten at a time through getBooksUrl in the pull-to-refresh base.
 * Books found by scan or search arrive through the static addData, which either selects an
 * existing row or inserts the book at the top. onChange keeps mSelectedBooks and the confirm label
 * in step with the adapter's flags. Confirm joins the selected ids and posts them through
 * registerBorrow; on success, onBooksSubmitted returns RESULT_OK with isadd true to the caller.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshChooseBooksActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.tabmy.SearchBookActivity;
import com.zensavia.readingclub.adapter.BorrowBooksOutAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.utils.BookUtils;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 登记借给书友 userId 的书：从我书架上可借的书中选，或扫描、搜索添加。登记成功后以 "isadd" 返回。
 */
public class ChooseBorrowOutBooksActivity extends PullToRefreshChooseBooksActivity implements
		BorrowBooksOutAdapter.OnSelectedChange {

	/**
	 * Live instance, set in onCreate and cleared in onDestroy; addData does nothing while it is
	 * null.
	 */
	public static ChooseBorrowOutBooksActivity chooseBorrowOutBooksActivity;

	private int userId;
	private BorrowBooksOutAdapter mAdapter;
	/**
	 * Selected books, kept apart from the adapter's flags. After each onChange it holds at most
	 * one entry for that book id.
	 */
	private final List<Map<String, Object>> mSelectedBooks = new ArrayList<Map<String, Object>>();

	public static void launch(Activity act, int userId, String userName) {
		Intent intent = new Intent(act, ChooseBorrowOutBooksActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		// Started for a result with MyConfig.REQUESTCODE so the caller can read isadd.
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	/** 扫描或搜索到的书：加在最前面并选中 */
	public static void addData(Map<String, Object> book) {
		ChooseBorrowOutBooksActivity act = chooseBorrowOutBooksActivity;
		if (act == null || book == null) {
			return;
		}
		List<Map<String, Object>> datas = act.mAdapter.getData();
		// A book already listed, matched by book id, is selected in place, or left alone if it is
		// already selected, rather than added twice.
		for (int i = 0; i < datas.size(); i++) {
			if (BookUtils.getBookId(datas.get(i)) == BookUtils.getBookId(book)) {
				if (!act.mAdapter.getSelectedList().get(i)) {
					act.mAdapter.getSelectedList().set(i, true);
					act.onChange(i, true);
					act.mAdapter.notifyDataSetChanged();
				}
				return;
			}
		}
		// Otherwise the book goes to row 0, and onChange(0, true) records it; this relies on
		// addItem placing it at that index.
		act.mAdapter.addItem(0, book);
		act.onChange(0, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_borrow_books);
		chooseBorrowOutBooksActivity = this;
		userId = getIntent().getIntExtra("userId", 0);
		setTitle("借给" + getIntent().getStringExtra("userName") + "的书");
		findViewById(R.id.tvScan).setOnClickListener(this);
		findViewById(R.id.tvSearch).setOnClickListener(this);
		findViewById(R.id.tvFromCase).setVisibility(View.GONE);
		mAdapter = new BorrowBooksOutAdapter(this, 0);
		// The second argument is the message shown when the list is empty.
		initBooksList(mAdapter, "书架上还没有可借的书，可以扫描或搜索添加");
	}

	@Override
	protected void onDestroy() {
		chooseBorrowOutBooksActivity = null;
		super.onDestroy();
	}

	/** 已选中的书，适配器据此标出选中状态 */
	public List<Map<String, Object>> getSelectedBooksList() {
		// Returns the live list itself, so the adapter sees later changes.
		return mSelectedBooks;
	}

	@Override
	public void onChange(int position, boolean selected) {
		Map<String, Object> book = mAdapter.getData().get(position);
		// Walks backwards so removals by index skip nothing. Every entry with the same book id is
		// dropped before the book is added back when selected, so deselecting removes it and
		// reselecting never duplicates it.
		for (int i = mSelectedBooks.size() - 1; i >= 0; i--) {
			if (BookUtils.getBookId(mSelectedBooks.get(i)) == BookUtils.getBookId(book)) {
				mSelectedBooks.remove(i);
			}
		}
		if (selected) {
			mSelectedBooks.add(book);
		}
		tvRight.setText(String.format("确认(%d)", mSelectedBooks.size()));
		tvRight.setVisibility(mSelectedBooks.size() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			// The size check keeps substring from getting a negative end. With selected ids 12 and
			// 7, the loop builds "12,7," and the trailing comma is cut, giving "12,7".
			if (mSelectedBooks.size() > 0) {
				String bookIds = "";
				for (Map<String, Object> book : mSelectedBooks) {
					bookIds += BookUtils.getBookId(book) + ",";
				}
				registerBorrow(bookIds.substring(0, bookIds.length() - 1));
			}
			break;
		case R.id.tvScan:
			SweepCodeActivity.launch(this, SweepCodeActivity.CODE_15, "扫描借出的书");
			break;
		case R.id.tvSearch:
			SearchBookActivity.launch(this, SweepCodeActivity.CODE_15);
			break;
		default:
			break;
		}
	}

	/**
	 * These two overrides let the base class read the loaded row count and the selection flags
	 * from this adapter.
	 */
	@Override
	protected int getLoadedCount() {
		return mAdapter.getCounts();
	}

	@Override
	protected List<Boolean> getSelectedList() {
		return mAdapter.getSelectedList();
	}

	/** getBooksOnTheShelvesExcludeNotBorrow/我/已加载数/每页数：在架且可借的书 */
	@Override
	protected String getBooksUrl(int offset) {
		// offset is the number of rows already loaded and 10 is the page size; after two pages,
		// the next request starts at offset 20.
		return "http://www.bookswap.example:83/Reading.svc/getBooksOnTheShelvesExcludeNotBorrow/" + MainActivity.userId
				+ "/" + offset + "/10";
	}

	/** registerBorrow2：书主是我，借书人是书友 */
	private void registerBorrow(String bookIds) {
		JsonObject parameters = new JsonObject();
		// The current user is both the requester and the owner, the friend is the borrower,
		// bookIds is the comma-joined list, and the loan period is a fixed string.
		parameters.addProperty("userId", MainActivity.userId);
		parameters.addProperty("ownerId", MainActivity.userId);
		parameters.addProperty("borrowerId", userId);
		parameters.addProperty("bookIds", bookIds);
		parameters.addProperty("period", "2周");
		JsonObject jsonObject = new JsonObject();
		// The parameters travel as a JSON string in field J with C set to 0, the same envelope the
		// exchange search posts.
		jsonObject.addProperty("J", parameters.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://www.bookswap.example:83/Reading.svc/registerBorrow2";
		// The last argument is the failure message given to submitBooks.
		submitBooks(HttpRequest.HttpMethod.POST, url, jsonObject.toString(), "登记失败！");
	}

	@Override
	protected void onBooksSubmitted() {
		// Only sets the result; isadd true tells the caller that books were registered.
		Intent intent = new Intent();
		intent.putExtra("isadd", true);
		setResult(RESULT_OK, intent);
	}
}
