/*
 * Registers books the user borrowed from the friend userId, starting from the friend's lendable
 * books, which are paged through the base class. This class supplies the page address, the loaded
 * count and the selection flags, and reacts to the base class's shown and submitted hooks. Books
 * found by scanning, searching or browsing the friend's bookcase arrive through the static
 * addData. It ticks a matching row, or inserts the book at the top when no row matches. Confirm
 * posts every ticked id as one borrow, with the friend as owner and the current user as borrower,
 * and success sets a result carrying isadd.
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
import com.zensavia.readingclub.adapter.BorrowBooksInAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.utils.BookUtils;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 登记从书友 userId 那儿借进的书：从 TA 可借的书中选，或扫描、搜索、从 TA 的书架添加。
 * 登记成功后以 "isadd" 返回。
 */
public class ChooseBorrowInBooksActivity extends PullToRefreshChooseBooksActivity implements
		BorrowBooksInAdapter.OnSelectedChange {

	/**
	 * Set in onCreate and cleared in onDestroy. addData relies on it to find the live screen.
	 */
	public static ChooseBorrowInBooksActivity chooseBorrowInBooksActivity;

	private int userId;
	private String userName;
	private BorrowBooksInAdapter mAdapter;

	public static void launch(Activity act, int userId, String userName) {
		Intent intent = new Intent(act, ChooseBorrowInBooksActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	/** 扫描、搜索或书架中选到的书：加在最前面并选中 */
	public static void addData(Map<String, Object> book) {
		// Does nothing when the screen is not open or the book is null.
		ChooseBorrowInBooksActivity act = chooseBorrowInBooksActivity;
		if (act == null || book == null) {
			return;
		}
		List<Map<String, Object>> datas = act.mAdapter.getData();
		for (int i = 0; i < datas.size(); i++) {
			// Matches by book id. If the book is already listed, it ticks that row instead of
			// adding a duplicate.
			if (BookUtils.getBookId(datas.get(i)) == BookUtils.getBookId(book)) {
				act.mAdapter.getSelectedList().set(i, true);
				act.mAdapter.notifyDataSetChanged();
				act.onChange(i, true);
				return;
			}
		}
		// A book that is not yet listed goes in at position 0, and the confirm count is then
		// refreshed.
		act.mAdapter.addItem(0, book);
		act.onChange(0, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_borrow_books);
		chooseBorrowInBooksActivity = this;
		userId = getIntent().getIntExtra("userId", 0);
		userName = getIntent().getStringExtra("userName");
		setTitle("从" + userName + "那儿借的书");
		findViewById(R.id.tvScan).setOnClickListener(this);
		findViewById(R.id.tvSearch).setOnClickListener(this);
		findViewById(R.id.tvFromCase).setOnClickListener(this);
		mAdapter = new BorrowBooksInAdapter(this);
		initBooksList(mAdapter, "TA还没有可借的书，可以扫描或搜索添加");
	}

	@Override
	protected void onDestroy() {
		chooseBorrowInBooksActivity = null;
		super.onDestroy();
	}

	@Override
	public void onChange(int position, boolean selected) {
		// Counts the comma-joined ids. An empty string gives 0, because "".split(",") would return
		// one empty element; "4,7" gives 2.
		int count = getSelectedBookIds().length() == 0 ? 0 : getSelectedBookIds().split(",").length;
		tvRight.setText(String.format("确认(%d)", count));
		tvRight.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			// The ids string is built once to test for emptiness and again to pass to
			// registerBorrow.
			if (getSelectedBookIds().length() > 0) {
				registerBorrow(getSelectedBookIds());
			}
			break;
		case R.id.tvScan:
			// Scan and search both use CODE_13.
			SweepCodeActivity.launch(this, SweepCodeActivity.CODE_13, "扫描借进的书");
			break;
		case R.id.tvSearch:
			SearchBookActivity.launch(this, SweepCodeActivity.CODE_13);
			break;
		case R.id.tvFromCase:
			ChooseBorrowInWithOtherCaseActivity.launch(this, userId, userName);
			break;
		default:
			break;
		}
	}

	@Override
	protected int getLoadedCount() {
		return mAdapter.getCounts();
	}

	@Override
	protected List<Boolean> getSelectedList() {
		return mAdapter.getSelectedList();
	}

	@Override
	protected void onBooksShown() {
		// onChange recounts from all flags, so the position and flag passed here do not change the
		// result.
		onChange(0, false);
	}

	/** queryCanBorrowInBook/我/书友/已加载数/每页数：书友共享出来、我能借的书 */
	@Override
	protected String getBooksUrl(int offset) {
		// The path holds the current user, the friend, the offset and a page size of 10.
		return "http://www.bookswap.example:83/Reading.svc/queryCanBorrowInBook/" + MainActivity.userId + "/" + userId
				+ "/" + offset + "/10";
	}

	/** registerBorrow2：书主是书友，借书人是我 */
	private void registerBorrow(String bookIds) {
		JsonObject parameters = new JsonObject();
		parameters.addProperty("userId", MainActivity.userId);
		// The friend is the owner and the current user is the borrower; the userId field also
		// carries the current user.
		parameters.addProperty("ownerId", userId);
		parameters.addProperty("borrowerId", MainActivity.userId);
		parameters.addProperty("bookIds", bookIds);
		// Every registration sends the fixed loan period "2周".
		parameters.addProperty("period", "2周");
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("J", parameters.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://www.bookswap.example:83/Reading.svc/registerBorrow2";
		// Sends the request through the base class's submitBooks, with 登记失败！ as the failure text.
		submitBooks(HttpRequest.HttpMethod.POST, url, jsonObject.toString(), "登记失败！");
	}

	@Override
	protected void onBooksSubmitted() {
		// Sets RESULT_OK with isadd set to true; this method does not call finish itself.
		Intent intent = new Intent();
		intent.putExtra("isadd", true);
		setResult(RESULT_OK, intent);
	}
}
