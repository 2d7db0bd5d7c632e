/*
 * Fills a wall of book covers and reuses the adapter_bookitem3 layout. Each cover is requested at
 * 100x130 and no display size is passed. A tap opens the book's info screen with the row's "pk"
 * value, which the holder kept in setValue.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class BookItemWithCoverWallAdapter extends BaseListAdapter<Map<String, Object>>{

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_bookitem3;
	}

	
	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHoler(view);
	}

	
	
	private class ViewHoler extends AbsViewHolder implements View.OnClickListener{
		ImageView iv;
		Map<String, Object> map;
		public ViewHoler(View view) {
			iv=(ImageView) view.findViewById(R.id.iv);
			iv.setOnClickListener(this);
		}

		

		@Override
		public void setValue(Map<String, Object> data) {
			// The map is assigned before the null check, so a null row clears the id used by the
			// click handler.
			this.map=data;
			if(data!=null){
				// Unlike adapters that pass a width and height, this one leaves sizing to the
				// layout's ImageView.
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(data, "frontCover"), 100, 130), iv, HImageLoader.createOptions(0,0));
				
			
			}
		}



		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv:
				
				// With no bound row, the tap is ignored.
				if(null!=map){
					BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
				}
				break;

			default:
				break;
			}
		}
		
	}


	



	
}
