package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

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
			if(data!=null){
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(data, "frontCover"), 160, 224), iv, HImageLoader.createOptions(0,0));
				tvName.setText(JsonUtil.getItemString(data, "name"));
				String s=JsonUtil.getItemString(data, "author");
				String s2=JsonUtil.getItemString(data, "translator");
				// Author and translator are joined with a comma when both are present. Otherwise
				// whichever is non-empty is shown, e.g. "A" and "" gives "A".
				if(!TextUtils.isEmpty(s)&&!TextUtils.isEmpty(s2)){
					s+=","+s2;
					tvIntro.setText(s);
				}else{
					tvIntro.setText(TextUtils.isEmpty(s)?s2:s);
				}
				tvIntro2.setText(JsonUtil.getItemString(data, "press"));
				int status = JsonUtil.getItemInt(data, "status");
				// 0 and 8 are View.VISIBLE and View.GONE. Only status 1 shows the read marker.
				tvReaded.setVisibility(status==1?0:8);
			
			}
		}
		
	}


	



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
}
