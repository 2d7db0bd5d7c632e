/*
 * Shows a book's catalogue, passed in as an HTML string through launch, on the tags layout with
 * the book-name line hidden and the catalogue rendered in the publish-info view.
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
import com.zensavia.readingclub.utils.SystemUtils;

public class BookInfoCatalogueActivity extends BaseBackActivity {
	public static void launch(Context cxt, String bookInfoCatalogue) {
		Intent i = new Intent(cxt, BookInfoCatalogueActivity.class);
		i.putExtra("bookInfoCatalogue", bookInfoCatalogue);
		cxt.startActivity(i);
	}

	private String bookInfoCatalogue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_info_tags);
		setTitle("图书目录");
		bookInfoCatalogue = getIntent().getStringExtra("bookInfoCatalogue");
		TextView tvBookName = (TextView) findViewById(R.id.tvBookName);
		TextView tvPublishInfo = (TextView) findViewById(R.id.tvPublishInfo);
		tvBookName.setVisibility(View.GONE);
		tvPublishInfo.setText(Html.fromHtml(bookInfoCatalogue));
		// One dip converted to pixels, then scaled, gives 10dp top and 20dp bottom padding; at 3px
		// per dip that is 30 and 60 pixels.
		int px = SystemUtils.dipToPixel(tvPublishInfo.getContext(), 1);
		tvPublishInfo.setPadding(0, px * 10, 0, px * 20);
	}

}
