/*
 * Lets the user pick books and either share them into a reading group's library (isAdd true) or
 * withdraw books already shared (isAdd false). Paging and selection come from
 * PullToRefreshChooseBooksActivity. This class supplies the list URL for each offset, its
 * adapter's count and ticks, and the submit URL, and it starts the list through initBooksList. The
 * hooks onBooksShown and onBooksSubmitted update the button and, after a submit, reload the
 * library through LibraryActivity.refresh. The page is started for a result with
 * MyConfig.REQUESTCODE.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshChooseBooksActivity;
import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.adapter.BorrowBooksOutAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

/**
 * 书友会藏书馆里我共享的书：isAdd 为真时从我家书房选书共享进来，否则选出要取消共享的书。
 */
public class DeleteMyShareBooksActivity extends PullToRefreshChooseBooksActivity implements
		BorrowBooksOutAdapter.OnSelectedChange {

	/**
	 * Group id from the intent. It is -1 when the extra is missing and goes unchanged into both
	 * URLs.
	 */
	private int pkId;
	private boolean isAdd;
	private BorrowBooksOutAdapter mAdapter;

	public static void launch(Activity act, int pkId, boolean isAdd) {
		Intent intent = new Intent(act, DeleteMyShareBooksActivity.class);
		intent.putExtra("pkId", pkId);
		intent.putExtra("isAdd", isAdd);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		pkId = getIntent().getIntExtra("pkId", -1);
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		setTitle(isAdd ? "共享我家的书" : "取消共享");
		mAdapter = new BorrowBooksOutAdapter(this, 0);
		initBooksList(mAdapter, isAdd ? "书房里没有可以共享的书" : "还没有共享的书");
	}

	@Override
	public void onChange(int position, boolean selected) {
		String ids = getSelectedBookIds();
		// Counts the selection from the comma-joined id string: "" gives 0 and "12,15" gives 2.
		// The empty case is handled apart because "".split(",") returns one element.
		int count = ids.length() == 0 ? 0 : ids.split(",").length;
		tvRight.setText(String.format(isAdd ? "共享(%d)" : "取消共享(%d)", count));
		// Uses GONE, so the title bar lays itself out again when nothing is ticked.
		tvRight.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// An empty id string means nothing is ticked, so no request is sent.
		if (v.getId() == R.id.title_right_tv && getSelectedBookIds().length() > 0) {
			submit(getSelectedBookIds());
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
		// Recomputes the button from the current selection after each load; with nothing ticked it
		// hides the button.
		onChange(0, false);
	}

	/** queryMyBookForGroupShare 或 queryMyShareBookForDelete /用户/书友会/已加载数/每页数 */
	@Override
	protected String getBooksUrl(int offset) {
		// For example, offset 20 asks the server for the next 10 books after the 20 already
		// loaded.
		return "http://www.readingclub.example:83/Reading.svc/"
				+ (isAdd ? "queryMyBookForGroupShare/" : "queryMyShareBookForDelete/") + MainActivity.userId + "/" + pkId
				+ "/" + offset + "/10";
	}

	/** shareBookToGroup 或 deleteMyShareBookFromGroup /用户/书友会/书 */
	private void submit(String bookIds) {
		String url = "http://www.readingclub.example:83/Reading.svc/"
				+ (isAdd ? "shareBookToGroup/" : "deleteMyShareBookFromGroup/") + MainActivity.userId + "/" + pkId + "/" + bookIds;
		submitBooks(HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), "操作失败");
	}

	@Override
	protected void onBooksSubmitted() {
		CustomToast.showRightToast(activity, isAdd ? "已共享" : "已取消共享");
		LibraryActivity.refresh();
	}
}
