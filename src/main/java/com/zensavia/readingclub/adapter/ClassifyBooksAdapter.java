/*
 * Lists book classifications; each row shows the name with its book count and a whole-number
 * percentage, and a tap opens TagBooksActivity with that row's name, pk and count.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.bookcase.TagBooksActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class ClassifyBooksAdapter extends
		BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	/**
	 * Keyed tag for the item map, which leaves the view's plain tag free.
	 */
	private static final int KEY = R.id.adapter_item;

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_classify_books_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	public void onClick(View v) {

		if (v.getTag(KEY) != null) {
			TagBooksActivity.launch(v.getContext(), JsonUtil.getItemString(
					(Map<String, Object>) v.getTag(KEY), "name"),
					JsonUtil.getItemInt((Map<String, Object>) v.getTag(KEY),
							"pk"), JsonUtil.getItemInt(
							(Map<String, Object>) v.getTag(KEY), "count"));
		}
	}

	private class ViewHolder extends AbsViewHolder {
		TextView numTV, nameTV;
		View view;

		public ViewHolder(View view) {
			super();
			this.view = view;
			numTV = (TextView) view.findViewById(R.id.nums);
			nameTV = (TextView) view.findViewById(R.id.name);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			nameTV.setText(String.format("%s(%d)",
					JsonUtil.getItemString(item, "name"),
					JsonUtil.getItemInt(item, "count")));

			// The cast drops the fraction: 37.9 becomes 37 and shows as "37％", while anything
			// under 1 becomes 0 and leaves the label empty.
			int intPercent = (int) JsonUtil.getItemDouble(item, "percent");
			numTV.setText(intPercent > 0 ? String.format("%d％", intPercent) : "");

			// The map is stored again on each bind, so a recycled row opens the class it currently
			// shows.
			view.setTag(KEY, item);
			view.setOnClickListener(ClassifyBooksAdapter.this);
		}
	}
}
