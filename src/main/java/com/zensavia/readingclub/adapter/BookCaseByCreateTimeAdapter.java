/*
 * Binds each map-backed list row to a cover image, a title and an optional month heading, and
 * opens the book detail screen when the row is tapped. The base adapter inflates the layout named
 * by getLayoutId and wraps it through setViewHolder. The holder's setValue stores the bound map,
 * so the click listener created once in the constructor reads whichever item the recycled row
 * shows at tap time.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class BookCaseByCreateTimeAdapter extends BaseListAdapter<Map<String, Object>> {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_bookcase_directory_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	private class ViewHolder extends AbsViewHolder{
		ImageView image;
		TextView title;
		TextView catalog;
		Map<String, Object> map;
		
		public ViewHolder(View view) {
			super();
			image = (ImageView) view.findViewById(R.id.image);
			catalog = (TextView) view.findViewById(R.id.catalog);
			title = (TextView) view.findViewById(R.id.title);
			
			view.setOnClickListener(new View.OnClickListener() {
				
				// Re-read on every click from the current map, so a recycled row opens the book it
				// now displays.
				int pk = 0;
				@Override
				public void onClick(View v) {
					if(map != null){
						pk = JsonUtil.getItemInt(map, "pk");
						BookInfoActivity.launch(v.getContext(),  pk);
					}
				}
			});
		}
		@Override
		public void setValue(Map<String, Object> item) {
			map = item;
			title.setText(JsonUtil.getItemString(map, "name"));
			String month = JsonUtil.getItemString(map, "month");
			// An empty month hides the heading entirely; otherwise month "X" with bookCount 3
			// renders as "X (3本)".
			if(TextUtils.isEmpty(month)){
				catalog.setText("");
				catalog.setVisibility(View.GONE);
			}else{
				catalog.setText(String.format("%s (%d本)", month, JsonUtil.getItemInt(map, "bookCount")));
				catalog.setVisibility(View.VISIBLE);
			}
			// The cover URL is built for a 60 by 90 image before loading.
			String url = HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 60, 90);
			HImageLoader.displayImage(url, image, HImageLoader.createOptions(0, 0));
		}
		
	}
}
