/*
 * Shows one book cover per cell. It can also show a badge with how many times the book was read,
 * and a tap opens the book's info screen by "pk". A flag passed to the constructor decides whether
 * the badge may appear at all. Each holder keeps its row map so the click handler can read the id
 * later.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class BookItemWithBooklistbookAdapter extends BaseListAdapter<Map<String, Object>>{
	/**
	 * When false, the repeat badge stays hidden for every row, whatever the count is.
	 */
	private boolean mShowRepeat = false;
	
	public BookItemWithBooklistbookAdapter(boolean showRepeat){
		mShowRepeat = showRepeat;
	}
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_bookitem_withbooklistbook;
	}

	
	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHoler(view);
	}

	
	
	private class ViewHoler extends AbsViewHolder implements View.OnClickListener{
		ImageView iv;
		TextView tvRepeatRead;
		Map<String, Object> map;
		public ViewHoler(View view) {
			iv=(ImageView) view.findViewById(R.id.iv);
			tvRepeatRead = (TextView) view.findViewById(R.id.tvRepeatRead);
			iv.setOnClickListener(this);
		}

		

		@Override
		public void setValue(Map<String, Object> data) {
			// The map is stored before the null check, so a null row leaves no stale id for the
			// click handler.
			this.map=data;
			if(data!=null){
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(data, "frontCover"), 160, 236), iv, HImageLoader.createOptions(0,0));
				// The badge is reset to hidden on every bind, so a reused view cannot keep an
				// earlier row's badge.
				tvRepeatRead.setVisibility(View.GONE);
				int repeatCount = JsonUtil.getItemInt(data, "repeatCount");
				// Example: with the flag on, a repeatCount of 3 shows "3次", while 1 or 0 keeps the
				// badge hidden.
				if(mShowRepeat && repeatCount>1){
					tvRepeatRead.setVisibility(View.VISIBLE);
					tvRepeatRead.setText(repeatCount+"次");
				}
			}
		}



		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv:
				
				// A tap with no bound row is ignored.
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
