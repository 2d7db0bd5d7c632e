/*
 * Shows one row per month. Each row shows the month label and a calendar view marked with the days
 * listed in that month's "punchData". setData empties the adapter before the new list is stored,
 * and getData returns the backing list itself.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.datepicker.YearMonthReportView;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MonthAdapter extends BaseListAdapter<Map<String, Object>> {

	/**
	 * Calls clear() first so the previous months are removed before the new list is stored.
	 */
	public void setData(List<Map<String, Object>> data) {
		clear();
		super.setData(data);
	}

	/**
	 * Returns the field itself, so changes made by the caller affect the adapter's data.
	 */
	public List<Map<String, Object>> getData() {
		return mDataList;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_month_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	private class ViewHolder extends AbsViewHolder {
		TextView tvMonth;
		YearMonthReportView monthDateView;

		public ViewHolder(View view) {
			super();
			tvMonth = (TextView) view.findViewById(R.id.tvMonth);
			monthDateView = (YearMonthReportView) view
					.findViewById(R.id.monthDateView);
		}

		@Override
		public void setValue(Map<String, Object> map) {
			if (map == null) {
				return;
			}

			int month = JsonUtil.getItemInt(map, "month");
			String punchData = JsonUtil.getItemString(map, "punchData");
			// punchData is a comma-separated list of days, e.g. "1,5,12" gives [1, 5, 12]. An
			// empty entry is skipped; a non-numeric entry throws NumberFormatException.
			String[] arrPunch = punchData.split(",");
			List<Integer> list = new ArrayList<Integer>();
			for (String str : arrPunch) {
				if (str.isEmpty()) {
					continue;
				}
				list.add(Integer.parseInt(str));
			}

			// Labels the row with the number followed by "月", e.g. 3 gives "3月".
			tvMonth.setText(month + "月");
			// Passes the month minus one, e.g. 3 becomes 2, together with the parsed day list.
			monthDateView.setDaysHasReaded(month - 1, list);
		}

	}

}
