/*
 * Shows score-history rows of date, action and score, each read from one map; a null map leaves
 * the row as it was.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class ScoreDetailAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_score_detail_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	protected class ViewHolder extends AbsViewHolder {
		TextView tvDateData;
		TextView tvActionData;
		TextView tvScoreData;
		View view;
		public ViewHolder(View view) {
			this.view = view.findViewById(R.id.view_item);
			this.tvDateData = (TextView) view.findViewById(R.id.tvDateData);
			this.tvActionData = (TextView) view.findViewById(R.id.tvActionData);
			this.tvScoreData = (TextView) view.findViewById(R.id.tvScoreData);
		}

		@Override
		public void setValue(Map<String, Object> map) {
			if (map != null) {
				tvDateData.setText(JsonUtil.getItemString(map, "date"));
				// Uses "name" whenever that key exists, even with an empty value, and falls back
				// to "source" only when the key is absent.
				String str = JsonUtil.getItemString(map, map.containsKey("name")?"name":"source");
				tvActionData.setText(str);
				// The score is read as an int and turned into text by concatenating it with an
				// empty string.
				tvScoreData.setText(JsonUtil.getItemInt(map, "score")+"");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}
}
