/*
 * Lists books being read. Each row shows a cover, the name, an author line, the press and a marker
 * driven by the row's "status". The holder looks up its views once and fills them in setValue. The
 * adapter-level onClick matches no view id, so any click passed to it falls through to the default
 * branch.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**
 * The layout id and holder factory are the hooks the base adapter calls to build each row.
 */
public class BookItemWithReadingAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{
	

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_book_readingitem;
	}

	
	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHoler(view);
	}

	
	
	private class ViewHoler extends AbsViewHolder{
		ImageView iv;
		TextView tvName,tvIntro,tvIntro2,tvReaded;
		
		public ViewHoler(View view) {
			iv=(ImageView) view.findViewById(R.id.iv);
			tvName=(TextView) view.findViewById(R.id.tvName);
			tvIntro=(TextView) view.findViewById(R.id.tvIntro);
			tvIntro2=(TextView) view.findViewById(R.id.tvIntro2);
			tvReaded=(TextView) view.findViewById(R.id.tvReaded);
		}

		

		@Override
		public void setValue(Map<String, Object> data) {
			// A null row skips binding, so the views keep their earlier contents.
			if(data!=null){
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(data, "frontCover"), 160, 224), iv, HImageLoader.createOptions(0,0));
				tvName.setText(JsonUtil.getItemString(data, "name"));
				String author=JsonUtil.getItemString(data, "author");
				String translator=JsonUtil.getItemString(data, "translator");
				// When both names are present they are joined with a comma, so "A" and "B" become
				// "A,B". Otherwise the non-empty one is shown, and when both are empty the empty
				// translator value is shown.
				if(!TextUtils.isEmpty(author)&&!TextUtils.isEmpty(translator)){
					author+=","+translator;
					tvIntro.setText(author);
				}else{
					tvIntro.setText(TextUtils.isEmpty(author)?translator:author);
				}
				tvIntro2.setText(JsonUtil.getItemString(data, "press"));
				// The status value is read as an int from the row map.
				int status = JsonUtil.getItemInt(data, "status");
				// Only status 1 shows the read marker.
				tvReaded.setVisibility(status==1?View.VISIBLE:View.GONE);
			
			}
		}
		
	}


	



	@Override
	public void onClick(View v) {
		// With only a default branch, every view id ends up doing nothing.
		switch (v.getId()) {
		default:
			break;
		}
	}
}
