/*
 * Binds category maps into rows of name, count and a horizontal bar whose width is the given
 * percent of 250dp.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.Map;

public class ReadingTypeAdapter extends BaseListAdapter<Map<String, Object>> {
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_reading_type;
	}

	@Override
	protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(
			View view) {
		return new ViewHolder(view);
	}

	protected class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {
		TextView tvName;
		TextView tvCount;
		View vBar;
		public ViewHolder(View view) {
			super();
			tvName =  (TextView) view.findViewById(R.id.tvName);
			tvCount =  (TextView) view.findViewById(R.id.tvCount);
			vBar =  view.findViewById(R.id.vBar);
		}

		@Override
		public void setValue(Map<String, Object> map) {
			if(map !=null ){
				tvName.setText(JsonUtil.getItemString(map, "name"));
				tvCount.setText(JsonUtil.getItemInt(map,"count")+"");

				// Bar width scales with percent up to 250dp.
				int maxWidth =SystemUtils.dipToPixel(tvName.getContext(), 250);
				int percent  = JsonUtil.getItemInt(map, "percent");
				// Multiplying before dividing keeps the integer precision. For example, 250dp at
				// density 2 is 500px, so percent 40 gives 40*500/100 = 200px. The width is not
				// clamped, so a percent above 100 draws past 250dp.
				int width =  percent*maxWidth  / 100;

				// The cast requires vBar's parent to be a LinearLayout.
				LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) vBar.getLayoutParams();
				lp.width = width;
				vBar.setLayoutParams(lp);
			}
		}
	}
}
