/*
 * One screen serves two modes, 私藏 and 闲置, selected by isIdle, which AddIdleBooksActivity
 * overrides. Its four entries open search, choose-from-bookstore, barcode scan and the matching
 * cancel screen, each given the request code or class for the current mode. A book picked through
 * a result is handed to BookStoreActivity's matching add method, if that screen is alive, and this
 * screen then closes.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.booklist.SearchAddBookActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.JsonUtil;

/**
 * 私藏（或闲置）：从书房选书、搜索或扫描把书标记为私藏，或取消私藏
 */
public class AddCollectBooksActivity extends BaseBackActivity {

	/**
	 * Points at the live 私藏 instance only; the 闲置 subclass keeps its own field.
	 */
	public static AddCollectBooksActivity addCollectBooksActivity;

	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, AddCollectBooksActivity.class));
	}

	/** 闲置（AddIdleBooksActivity）为 true，私藏为 false */
	protected boolean isIdle() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both layouts must contain search_layout and llItem1 to llItem3, because onCreate wires
		// all four.
		setContentView(isIdle() ? R.layout.activity_addidlebooks : R.layout.activity_addcollectbooks);
		if (!isIdle()) {
			// isIdle is already overridden when a subclass reaches this point, so the idle screen
			// never takes this field.
			addCollectBooksActivity = this;
		}
		setTitle(isIdle() ? "闲置" : "私藏");
		findViewById(R.id.search_layout).setOnClickListener(this);
		findViewById(R.id.llItem1).setOnClickListener(this);
		findViewById(R.id.llItem2).setOnClickListener(this);
		findViewById(R.id.llItem3).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Cleared only if no newer instance has replaced it since.
		if (addCollectBooksActivity == this) {
			addCollectBooksActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_layout:
			SearchAddBookActivity.launch(this, isIdle() ? AddSearchBookListActivity.CODE_ADD_IDLE_BOOK
					: AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK, 0, 0);
			break;
		case R.id.llItem1:
			ChooseBooksFromStoreActivity.launch(this, isIdle() ? AddSearchBookListActivity.CODE_ADD_IDLE_BOOK
					: AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK);
			break;
		case R.id.llItem2:
			if (isIdle()) {
				SweepCodeActivity.launch(this, SweepCodeActivity.CODE_30, "添加闲置");
			} else {
				SweepCodeActivity.launch(this, SweepCodeActivity.CODE_14, "添加私藏");
			}
			break;
		case R.id.llItem3:
			launch(this, isIdle() ? CancelIdleBooksActivity.class : CancelBookCollectedActivity.class);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data does nothing.
		if (resultCode != RESULT_OK || data == null)
			return;
		// 搜索选中的一本书
		String bookinfo = data.getStringExtra("bookinfo");
		// If BookStoreActivity is not alive, the book is not passed on, but this screen still
		// closes.
		if (bookinfo != null) {
			String bookId = String.valueOf(BookUtils.getBookId(JsonUtil.jsonToMap(bookinfo)));
			if (BookStoreActivity.bookStoreActivity != null && isIdle()) {
				BookStoreActivity.bookStoreActivity.addIdleBooks(bookId);
			} else if (BookStoreActivity.bookStoreActivity != null) {
				BookStoreActivity.bookStoreActivity.addPossessionBooks(bookId);
			}
			finish();
		} else if (requestCode == MyConfig.REQUEST_SWEEPCODE && data.getIntExtra("DisallowedCamera", 0) == 1) {
			DialogUtil.showAlertDialog(activity);
		}
	}
}
