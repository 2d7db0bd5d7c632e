/*
 * Binds each reading-footprint entry: the child's name, how many times the entry was marked as
 * read, and the reading period.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

public class FootmarkChildAdapter extends BaseListAdapter<Map<String, Object>> {

	/**
	 * Empties the adapter before passing the list to the base setData, so each call replaces the
	 * rows instead of adding to them.
	 */
	public void setData(List<Map<String, Object>> datas) {
		clear();
		super.setData(datas);
	}

	public List<Map<String, Object>> getData() {
		// Returns the adapter's own list reference, not a copy.
		return mDataList;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_footmark_child;
	}

	@Override
	protected AbsViewHolder setViewHolder(View inflateView) {
		return new ViewHolder(inflateView);
	}

	private class ViewHolder extends AbsViewHolder {
		TextView tvChildName, tvReadTimes, tvReadDate;

		public ViewHolder(View view) {
			super();
			tvChildName = (TextView) view.findViewById(R.id.tvChildName);
			tvReadTimes = (TextView) view.findViewById(R.id.tvReadTimes);
			tvReadDate = (TextView) view.findViewById(R.id.tvReadDate);
		}

		@Override
		public void setValue(Map<String, Object> map) {
			if (map != null) {
				tvChildName.setText(JsonUtil.getItemString(map, "childName"));
				tvReadTimes.setText(String.format("标记读过%d次",
						JsonUtil.getItemInt(map, "readCount")));
				// Dashes in both times become dots. When the start and end strings are equal only
				// one is shown; otherwise they are joined as "start - end".
				String strBeginTime = JsonUtil.getItemString(map, "beginTime")
						.replace('-', '.');
				String strEndTime = JsonUtil.getItemString(map, "endTime")
						.replace('-', '.');
				tvReadDate
						.setText(strBeginTime.equals(strEndTime) ? strBeginTime
								: String.format("%s - %s", strBeginTime,
										strEndTime));
			}
		}
	}
}
