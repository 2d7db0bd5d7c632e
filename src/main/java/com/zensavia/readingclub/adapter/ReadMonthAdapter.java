/*
 * Binds per-month reading records, maps with "month" and "readingAmount", to list rows showing
 * each integer with a unit suffix appended.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class ReadMonthAdapter extends BaseListAdapter<Map<String, Object>> {
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_read_month;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHoler(view);
	}

	private class ViewHoler extends AbsViewHolder {
		TextView tvMonth, tvCount;

		public ViewHoler(View v) {
			super();
			tvMonth = (TextView) v.findViewById(R.id.tvMonth);
			tvCount = (TextView) v.findViewById(R.id.tvCount);
		}

		/**
		 * Null data leaves both views untouched, so they keep whatever text they already held.
		 */
		@Override
		public void setValue(Map<String, Object> data) {
			if (data != null) {
				// A month value of 3 displays as "3月"; readingAmount gets the "本" suffix likewise.
				tvMonth.setText(JsonUtil.getItemInt(data, "month") + "月");
				tvCount.setText(JsonUtil.getItemInt(data, "readingAmount")
						+ "本");
			}
		}
	}
}
