/*
 * Shows search results for books as cover, name and space-separated tags. A tap on the cover opens
 * the book's detail page, and a tap on the add-tag view opens the tag editor with the book's
 * current tags. Both views carry the item map as their tag, and onClick reads the map back.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcase.AddBooksTagActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;
import java.util.StringTokenizer;

/**搜索-书*/
public class SearchBooksAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_search_books_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	
	private class ViewHolder extends AbsViewHolder {
		ImageView imageIV;
		TextView nameTV;
		TextView tagsTV;
		TextView addTagTV;
		
		public ViewHolder(View view) {
			super();
			imageIV = (ImageView)view.findViewById(R.id.image);
			nameTV = (TextView)view.findViewById(R.id.name);
			addTagTV = (TextView)view.findViewById(R.id.add_tag);
			tagsTV = (TextView)view.findViewById(R.id.tags);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			String imageUrl = JsonUtil.getItemString(item, "frontCover");
			// Requests a 160x240 cover URL built from the frontCover value.
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2( imageUrl, 160, 240),
					imageIV, HImageLoader.createOptions(0, 0));
			nameTV.setText(JsonUtil.getItemString(item, "name"));
			String tagStr = JsonUtil.getItemString(item, "tags");
			// A comma-separated string such as "a,b" is shown as "a b".
			tagsTV.setText(tagStr.replace(",", " "));
			
			// The tags and listeners are reset on every bind, so a recycled row always points at
			// its current item.
			imageIV.setTag(item);
			addTagTV.setTag(item);
			imageIV.setOnClickListener(SearchBooksAdapter.this);
			addTagTV.setOnClickListener(SearchBooksAdapter.this);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image:
			if(v.getTag() != null){
				int bookId = JsonUtil.getItemInt((Map<String, Object>)v.getTag(), "bookId");
				BookInfoActivity.launch(v.getContext(), bookId);
			}
			break;
		case R.id.add_tag:
			if(v.getTag() != null){
				// The tag editor takes an array of book ids, so the single id is wrapped in a
				// one-element array.
				int []bookId = new int[1];
				bookId[0] = JsonUtil.getItemInt((Map<String, Object>)v.getTag(), "bookId");
				String tagStr = JsonUtil.getItemString((Map<String, Object>)v.getTag(), "tags");
				StringTokenizer st = new StringTokenizer(tagStr, ",");  
				String []tagStrs = new String[st.countTokens()];
				// The count is captured before the loop because countTokens shrinks as nextToken
				// consumes tokens. Empty fields are skipped, so "a,,b" yields ["a","b"].
				int countTokens = st.countTokens();
				for(int i = 0; i < countTokens; i++){
					 tagStrs[i] = st.nextToken();
				}
				AddBooksTagActivity.launch(v.getContext(), bookId, tagStrs, false);//是否是从书架添加书标签
			}
			break;
		}	
	}
}
