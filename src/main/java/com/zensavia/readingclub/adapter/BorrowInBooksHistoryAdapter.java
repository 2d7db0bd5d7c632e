/*
 * Shows borrow-in history rows with cover, title, lender and borrow date. A row hides its date
 * when it equals the date of the row above, so consecutive records share one date heading. Each
 * row view is tagged with its record, and a tap on the row opens the book page for that record's
 * bookId.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class BorrowInBooksHistoryAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener
{

	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_borrow_books_history_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view)
	{
		return new ViewHolder(view);
	}

	/**
	 * Visibility is set on every bind because holders are recycled. Dates are compared as strings
	 * after appending "", so two missing dates both read "null" and count as equal. For example,
	 * rows 0 and 1 with the same borrowDate show the date only on row 0; row 0 always shows it.
	 */
	@Override
	protected void setValue(AbsViewHolder holder, int position)
	{
		// 与上一条同一天的记录不重复显示日期
		boolean needHide = (position > 0 && (getItem(position).get("borrowDate") + "")
				.equals((getItem(position - 1).get("borrowDate") + "")));
		((BorrowInBooksHistoryAdapter.ViewHolder) holder).dateTV.setVisibility(needHide ? View.GONE : View.VISIBLE);
		((BorrowInBooksHistoryAdapter.ViewHolder) holder).setValue(getItem(position));
	}

	private class ViewHolder extends AbsViewHolder
	{
		View	view;
		ImageView	imageIV;
		TextView	nameTV, borrowTV, dateTV;

		public ViewHolder(View view)
		{
			this.view = view;
			imageIV = (ImageView) view.findViewById(R.id.image);
			nameTV = (TextView) view.findViewById(R.id.name);
			borrowTV = (TextView) view.findViewById(R.id.borrowto);
			dateTV = (TextView) view.findViewById(R.id.date);
			// The whole row is the click target; its record is attached in setValue.
			view.setOnClickListener(BorrowInBooksHistoryAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> item)
		{
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "bookFrontCover"), 88, 116), imageIV,
					HImageLoader.createOptions(0, 0));
			nameTV.setText(JsonUtil.getItemString(item, "bookName"));
			borrowTV.setText(Html.fromHtml("<font color=\"#808080\">" + JsonUtil.getItemString(item, "ownerName") + "</font> 借给我 "));
			dateTV.setText(JsonUtil.getItemString(item, "borrowDate"));
			// The tag is stored under the adapter_item key, where onClick looks for the record.
			view.setTag(R.id.adapter_item, item);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.image:
				break;
			default:
				// Row taps land here; a row that has not been bound yet has no tag and is ignored.
				if (v.getTag(R.id.adapter_item) != null)
				{
					BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt((Map<String, Object>) v.getTag(R.id.adapter_item), "bookId"));
				}
				break;
		}
	}
}
