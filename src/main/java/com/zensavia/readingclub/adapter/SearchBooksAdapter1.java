/*
 * Shows search results for books with cover, name, a count summary, author, publisher and publish
 * date. A tap on the whole row opens that book's detail page. The item map is stored on the row
 * under R.id.adapter_item, and onClick reads it back. The tap is ignored unless the hosting
 * activity is the current page.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**搜索-书*/
public class SearchBooksAdapter1 extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_search_books_item1;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	
	private class ViewHolder extends AbsViewHolder {
		View view;
		ImageView imageIV;
		TextView nameTV;
		TextView authorTV;
		TextView publisherTV;
		TextView tvPublishDate;
		TextView countTV;
		
		public ViewHolder(View view) {
			super();
			// Keeps the row root, because the click listener and item tag are attached to the
			// whole row.
			this.view = view;
			imageIV = (ImageView)view.findViewById(R.id.image);
			nameTV = (TextView)view.findViewById(R.id.name);
			countTV = (TextView)view.findViewById(R.id.tvCount);
			authorTV = (TextView)view.findViewById(R.id.author);
			publisherTV = (TextView)view.findViewById(R.id.publisher);
			tvPublishDate = (TextView)view.findViewById(R.id.tvPublishDate);			
		}

		@Override
		public void setValue(Map<String, Object> item) {
			String imageUrl = JsonUtil.getItemString(item, "frontCover");
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2( imageUrl, 160, 240),
					imageIV, HImageLoader.createOptions(0, 0));
			nameTV.setText(JsonUtil.getItemString(item, "name"));
			int hasThisBookUserCount = JsonUtil.getItemInt(item, "hasThisBookUserCount");
			int scoreCount = JsonUtil.getItemInt(item, "scoreCount");
			int favoriteCount = JsonUtil.getItemInt(item, "favoriteCount");
			int commentCount = JsonUtil.getItemInt(item, "commentCount");
			// The four counts are combined into one summary line by BookUtils. The author,
			// publisher and date fields are all set through the same BookUtils helper.
			String strSummary = BookUtils.getBookSummary(hasThisBookUserCount, scoreCount, commentCount, favoriteCount);
			BookUtils.setTextView(countTV, strSummary);
			String strAuthor = JsonUtil.getItemString(item, "author");
			String strPress = JsonUtil.getItemString(item, "press");
			String strPublishDate = JsonUtil.getItemString(item, "publishDate");
			
			BookUtils.setTextView(authorTV, strAuthor);
			BookUtils.setTextView(publisherTV, strPress);
			BookUtils.setTextView(tvPublishDate, strPublishDate);
			
			// The keyed tag R.id.adapter_item leaves the view's plain tag free and must match the
			// key onClick reads.
			view.setTag(R.id.adapter_item,item);
			view.setOnClickListener(SearchBooksAdapter1.this);
		}
	}
	@Override
	public void onClick(View v) {
		// The context is cast to BaseActivity, so this adapter only works inside a BaseActivity;
		// any other context throws ClassCastException.
		if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())){
			switch (v.getId()) {
			default:
				if(v.getTag(R.id.adapter_item) != null){
					// The id is taken through BookUtils.getBookId rather than by reading the
					// "bookId" key directly.
					int bookId = BookUtils.getBookId((Map<String, Object>)v.getTag(R.id.adapter_item));
					BookInfoActivity.launch(v.getContext(), bookId);
				}
				break;
			}	
		}
	}
}
