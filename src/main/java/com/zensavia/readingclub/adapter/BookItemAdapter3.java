/*
 * Works like the other cover-only adapter, but uses layout adapter_bookitem3 and requests the
 * image at 100x150. Each cover is drawn at a fixed 50x75 dp size that the constructor converts to
 * pixels. A tap on the cover opens the book's info screen by the stored row's "pk" value.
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

public class BookItemAdapter3 extends BaseListAdapter<Map<String, Object>>{
	/**
	 * These base-adapter fields hold the pixel size that every holder passes to displayImage.
	 */
	public BookItemAdapter3(){
		width =SystemUtils.dipToPixel(MyApplication.getApplication(), 50);
		height = SystemUtils.dipToPixel(MyApplication.getApplication(), 75);
	}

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
			// The map is kept even when it is null, so the click handler never acts on an earlier
			// row's data.
			this.map=data;
			if(data!=null){
				// The request size of 100x150 differs from the 50x75 dp display size, so the image
				// loader scales the downloaded picture.
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(data, "frontCover"), 100, 150), iv, HImageLoader.createOptions(0,0),width,height);
				
			
			}
		}



		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv:
				
				// A null map means no row is bound, so the tap does nothing.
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
