/*
 * Turns each map-backed row into a book card showing a cover, name, author, press and publish
 * date, each read by key from the row's map. The layout id and holder factory are the hooks this
 * adapter gives its base class. The holder looks up its views once when it is built and fills them
 * in setValue.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class BookItemAdapter extends BaseListAdapter<Map<String, Object>> {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_bookitem;
	}

	
	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHoler(view);
	}

	
	
	/**
	 * Keeps the view references found once at construction, so binding a row needs no further
	 * lookups.
	 */
	private class ViewHoler extends AbsViewHolder{
		ImageView iv;
		TextView tvName,tvIntro,tvIntro2,tvPublishDate;
		
		public ViewHoler(View view) {
			iv=(ImageView) view.findViewById(R.id.iv);
			tvName=(TextView) view.findViewById(R.id.tvName);
			tvIntro=(TextView) view.findViewById(R.id.tvIntro);
			tvIntro2=(TextView) view.findViewById(R.id.tvIntro2);
			tvPublishDate=(TextView) view.findViewById(R.id.tvPublishDate);
		}

		

		@Override
		public void setValue(Map<String, Object> data) {
			// A null row skips all binding, so the views keep whatever they showed before.
			if(data!=null){
				// The cover URL is requested at 160x224 and shown with options (0,0), with no
				// target size passed.
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(data, "frontCover"), 160, 224), iv, HImageLoader.createOptions(0,0));
				tvName.setText(JsonUtil.getItemString(data, "name"));
				// Author, press and date go through BookUtils.setTextView, while the name is set
				// directly.
				BookUtils.setTextView(this.tvIntro, JsonUtil.getItemString(data, "author"));
				BookUtils.setTextView(this.tvIntro2, JsonUtil.getItemString(data, "press"));
				BookUtils.setTextView(this.tvPublishDate, JsonUtil.getItemString(data, "publishDate"));
			
			}
		}
		
	}


	



	
}
