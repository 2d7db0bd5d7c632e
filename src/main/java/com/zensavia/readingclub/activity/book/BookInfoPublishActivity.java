/*
 * Shows a book's publishing details as HTML and offers a button that opens PerfectBookActivity
 * with the book info string. The screen closes itself when a result comes back with RESULT_OK and
 * perfectionBook set to true. Page tracking starts in onCreate and ends in onDestroy.
 */
package com.zensavia.readingclub.activity.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.tendcloud.tenddata.TCAgent;

public class BookInfoPublishActivity extends BaseBackActivity {
	
	private String bookInfo;
	private String bookPublishInfo;
	
	public static void launch(Context cxt, String bookInfo, String bookPublishInfo) {
		Intent intent = new Intent(cxt, BookInfoPublishActivity.class);
		intent.putExtra("bookInfo", bookInfo);
		intent.putExtra("bookPublishInfo", bookPublishInfo);
		cxt.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_info_publish);
		setTitle("出版信息");
		TCAgent.onPageStart(activity, "图书基本信息");
		
		bookInfo = getIntent().getStringExtra("bookInfo");
		bookPublishInfo = getIntent().getStringExtra("bookPublishInfo");
		TextView tvPublishInfo = (TextView) findViewById(R.id.tvPublishInfo);
		// The extra is rendered as HTML, so tags in it become formatting.
		tvPublishInfo.setText(Html.fromHtml(bookPublishInfo));
		findViewById(R.id.tvFinish).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		TCAgent.onPageEnd(activity, "图书基本信息");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored unless ExitUtil reports this activity as the current page.
		if(!ExitUtil.getInstance().isCurrentPage(this)) {
			return;
		}
		switch (v.getId()) {
			case R.id.tvFinish:
				PerfectBookActivity.launch(activity, bookInfo);
				break;
	
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK) {
			// Only a true perfectionBook flag finishes this screen; other OK results leave it
			// open.
			if(data.getBooleanExtra("perfectionBook", false)) {
				finish();
			}
		}
	}

}
