/*
 * Shows one row per map with its name and count, and opens LibraryActivity for the row's pk when
 * the row is tapped.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class GroupBorrowAdapter extends BaseListAdapter<Map<String, Object>> {
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_group_borrow_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
		TextView titleTV;

		/**
		 * Set on each bind so a recycled holder's click uses the current row; while it is still
		 * null the click is ignored.
		 */
		Map<String, Object> map;

		public ViewHolder(View view) {
			titleTV = (TextView) view.findViewById(R.id.title);

			view.findViewById(R.id.view_item).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.view_item:
				if (map != null) {
					LibraryActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
				}

				break;

			}
		}

		@Override
		public void setValue(Map<String, Object> map) {
			this.map = map;
			// Shows the name followed by the count in full-width parentheses.
			titleTV.setText(String.format("%s（%s本书）", JsonUtil.getItemString(map, "name"), JsonUtil.getItemInt(map, "count")));
		}
	}
}
