/*
 * Shows search results for books with cover, name, author, publisher and a tag line ending in a
 * blue "分类" label. Two click paths share one onClick. The tag area (rlTags) carries the map as its
 * plain tag and opens the tag editor. The row carries it under R.id.adapter_item and opens the
 * book detail page. Both paths act only while the hosting BaseActivity is the current page.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcase.AddBooksTagActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;
import java.util.StringTokenizer;

/**搜索-书*/
public class SearchBooksAdapter2 extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_search_books_item2;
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
		TextView tvTags;
		RelativeLayout rlTags;
		
		public ViewHolder(View view) {
			super();
			this.view = view;
			imageIV = (ImageView)view.findViewById(R.id.image);
			nameTV = (TextView)view.findViewById(R.id.name);
			authorTV = (TextView)view.findViewById(R.id.author);
			publisherTV = (TextView)view.findViewById(R.id.publisher);
			tvTags = (TextView)view.findViewById(R.id.tvTags);
			rlTags = (RelativeLayout)view.findViewById(R.id.rlTags);
			// The tag-area listener is attached once per holder, and its tag is refreshed in each
			// setValue call.
			rlTags.setOnClickListener(SearchBooksAdapter2.this);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			String imageUrl = JsonUtil.getItemString(item, "frontCover");
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2( imageUrl, 160, 240),
					imageIV, HImageLoader.createOptions(0, 0));
			rlTags.setTag(item);
			nameTV.setText(JsonUtil.getItemString(item, "name"));			
			String strAuthor = JsonUtil.getItemString(item, "author");
			String strPress = JsonUtil.getItemString(item, "press");
			BookUtils.setTextView(authorTV, strAuthor);
			BookUtils.setTextView(publisherTV, strPress);
			
			String strMyTags = JsonUtil.getItemString(item, "myTags");
			if(!TextUtils.isEmpty(strMyTags)){
				// Commas become a middle-dot separator, so "a,b" is shown as "a · b".
				strMyTags = strMyTags.replace(",", " · ");
			}
			// With tags "a · b" the HTML is "a · b&nbsp;&nbsp;<font color='#21639a'>分类</font>";
			// with no tags it is just the coloured label.
			String htmlMyTags = String.format("%s%s<font color='#21639a'>分类</font>", strMyTags,
					TextUtils.isEmpty(strMyTags) ? "" : "&nbsp;&nbsp;");
			tvTags.setText(Html.fromHtml(htmlMyTags));
			
			view.setTag(R.id.adapter_item,item);
			view.setOnClickListener(SearchBooksAdapter2.this);
		}
	}
	@Override
	public void onClick(View v) {
		if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())){
			switch (v.getId()) {
			// The myTags string is split on commas, skipping empty fields, and sent to the tag
			// editor with the book id wrapped in a one-element array. The count is captured first
			// because countTokens shrinks as tokens are read.
			case R.id.rlTags:
				if(v.getTag() != null){
					@SuppressWarnings("unchecked")
					Map<String, Object> book = ((Map<String, Object>)v.getTag());
					int []bookId = new int[1];
					bookId[0] = JsonUtil.getItemInt(book, "bookId");
					String tagStr = JsonUtil.getItemString(book, "myTags");
					StringTokenizer st = new StringTokenizer(tagStr, ",");  
					String []tagStrs = new String[st.countTokens()];
					int countTokens = st.countTokens();
					for(int i = 0; i < countTokens; i++){
						 tagStrs[i] = st.nextToken();
					}
					AddBooksTagActivity.launch(v.getContext(), bookId, tagStrs, false);//是否是从书架添加书标签
				}
				break;
			// Any other view, in practice the row itself, opens the book detail page using the map
			// stored under R.id.adapter_item.
			default:
				if(v.getTag() != null){
					@SuppressWarnings("unchecked")	
					int bookId = JsonUtil.getItemInt((Map<String, Object>)v.getTag(R.id.adapter_item), "bookId");
					
					BookInfoActivity.launch(v.getContext(), bookId);
				}
				break;
			}	
		}
	}
}
