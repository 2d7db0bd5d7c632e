/*
 * Shows book covers only, and a tap on a cover opens the book's info screen using the row's "pk"
 * value as the id. The constructor fixes one display size of 50x75 dp, converted to pixels, and
 * every holder passes that size to displayImage. setValue stores the row map in the holder so the
 * click handler can read it later.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.Map;

public class BookItemAdapter2 extends BaseListAdapter<Map<String, Object>>{
	/**
	 * width and height are fields of the base adapter, so setting them here gives every cover of
	 * this adapter the same pixel size.
	 */
	public BookItemAdapter2(){
		width =SystemUtils.dipToPixel(MyApplication.getApplication(), 50);
		height = SystemUtils.dipToPixel(MyApplication.getApplication(), 75);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_bookitem2;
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
			// The map is stored before the null check, so a null row clears a stale map and the
			// next tap does nothing.
			this.map=data;
			if(data!=null){
				// The image is requested at 160x224 and drawn at the width and height worked out
				// in the constructor.
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(data, "frontCover"), 160, 224), iv, HImageLoader.createOptions(0,0),width,height);
				
			
			}
		}



		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv:
				
				// With no row bound, the tap is ignored rather than launching with a missing id.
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
