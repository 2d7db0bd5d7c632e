/*
 * Reuses the search screen from SearchBookActivity to pick one book, and code decides what a
 * tapped result does. That value also serves as the request code. The record-comment code only
 * opens the book's detail page. Other codes may first add the book through an open booklist
 * screen's static reference. They then return the item as JSON with RESULT_OK and finish, closing
 * the open AddSearchBookListActivity too unless the code is CODE_TOPIC.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabmy.SearchBookActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**
 * 搜索图书并按 code 把选中的图书加入书单或返回给调用页面
 */
public class SearchAddBookActivity extends SearchBookActivity implements AdapterView.OnItemClickListener {
	private int code = 0;
	private int pk = 0;
	private int specialTopicType = 0; //特殊主题类型
	/**
	 * code is sent both as an extra and as the request code, so the caller's onActivityResult
	 * receives the same value.
	 */
	public static void launch(Activity atv,int code,int pk, int specialTopicType){
		Intent intent = new Intent(atv,SearchAddBookActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("pk", pk);
		intent.putExtra("specialTopicType", specialTopicType);
		atv.startActivityForResult(intent, code);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		code = intent.getIntExtra("code", code);
		pk = intent.getIntExtra("pk", pk);
		specialTopicType = intent.getIntExtra("specialTopicType", 0);
		
		et.setHint("书名、作者或ISBN");
		showSoftInput(et);
		findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
		// This onClick handles only iv_back and does not call super, so no other click is handled
		// here.
		findViewById(R.id.iv_back).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
		Adapter adapter = adapterView.getAdapter();
		Map<String, Object> itemdata = (Map<String, Object>) adapter.getItem(position);
		// The bookId is read from the tapped row's map and passed on as an int or as a string.
		int bookId = JsonUtil.getItemInt(itemdata, "bookId");
		// Only opens the detail page; it sets no result and does not finish.
		if(AddSearchBookListActivity.CODE_RECORD_COMMENT == code){			
			BookInfoActivity.launch(this, bookId);
		}else{
			if(AddSearchBookListActivity.CODE_BOOK_LIST == code){
				if(null != BookListInfoActivity2.bookListInfoActivity2)
					BookListInfoActivity2.bookListInfoActivity2.addBooksToBookList(bookId+"");
			}
			
			if(code == AddSearchBookListActivity.CODE_EDITBOOK_LIST){
				// For type 1 the book is added through AddSearchBookListActivity and the method
				// returns, so the screen stays open with no result set.
				if(specialTopicType == 1){
					AddSearchBookListActivity.addBooksToBookList(specialTopicType, pk, bookId+"", this);
					return;
				}else{
					if(null != BookListInfoActivity.bookListInfoActivity)
						BookListInfoActivity.bookListInfoActivity.addBooksToBookList(bookId+"");
				}
			}
			// The result carries addBookForTopic set to true and the whole item map as JSON under
			// "bookinfo".
			Intent intente = new Intent();
			intente.putExtra("addBookForTopic", true);
			intente.putExtra("bookinfo", JsonUtil.objectToJson(itemdata));
			setResult(Activity.RESULT_OK, intente);
			finish();
			// Also closes the open AddSearchBookListActivity, except when code is CODE_TOPIC.
			if(AddSearchBookListActivity.CODE_TOPIC != code && null != AddSearchBookListActivity.addSearchBookListActivity){
				AddSearchBookListActivity.addSearchBookListActivity.finish();
			}
		}
	}
}
