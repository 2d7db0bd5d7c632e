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
 * 私藏：从书房选书、搜索或扫描把书标记为私藏，或取消私藏
 */
public class AddCollectBooksActivity extends BaseBackActivity {

	public static AddCollectBooksActivity addCollectBooksActivity;

	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, AddCollectBooksActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcollectbooks);
		addCollectBooksActivity = this;
		setTitle("私藏");
		findViewById(R.id.search_layout).setOnClickListener(this);
		findViewById(R.id.llItem1).setOnClickListener(this);
		findViewById(R.id.llItem2).setOnClickListener(this);
		findViewById(R.id.llItem3).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		addCollectBooksActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_layout:
			SearchAddBookActivity.launch(this, AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK, 0, 0);
			break;
		case R.id.llItem1:
			ChooseBooksFromStoreActivity.launch(this, AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK);
			break;
		case R.id.llItem2:
			SweepCodeActivity.launch(this, SweepCodeActivity.CODE_14, "添加私藏");
			break;
		case R.id.llItem3:
			launch(this, CancelBookCollectedActivity.class);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
			return;
		// 搜索选中的一本书
		String bookinfo = data.getStringExtra("bookinfo");
		if (bookinfo != null) {
			if (BookStoreActivity.bookStoreActivity != null) {
				BookStoreActivity.bookStoreActivity.addPossessionBooks(
						String.valueOf(BookUtils.getBookId(JsonUtil.jsonToMap(bookinfo))));
			}
			finish();
		} else if (requestCode == MyConfig.REQUEST_SWEEPCODE && data.getIntExtra("DisallowedCamera", 0) == 1) {
			DialogUtil.showAlertDialog(activity);
		}
	}
}
