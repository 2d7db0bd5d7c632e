/*
 * Reuses the parent book search screen in my-bookcase mode and opens the detail page of whichever
 * search result is tapped.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabmy.SearchBookActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**
 * 搜索我书房里的书，点中打开图书详情
 */
public class SearchMyBooksActivity extends SearchBookActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the mode is already in place while the parent's onCreate
		// runs.
		mSearchMyBook = 1;
		super.onCreate(savedInstanceState);
		et.setHint("搜索我的藏书：书名、作者");
		showSoftInput(et);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are maps; a null row is skipped, otherwise its "bookId" goes to the detail page.
		Map<String, Object> item = (Map<String, Object>) parent.getAdapter().getItem(position);
		if (item != null) {
			BookInfoActivity.launch(this, JsonUtil.getItemInt(item, "bookId"));
		}
	}
}
