/*
 * Lays out free-to-claim items two per list row. getCount reports rows rather than items, setValue
 * fetches the pair of maps for a row, and the holder binds each half or hides it. Tapping a half
 * serializes that item's map back to JSON and passes it to the single-item claim screen.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.freebook.SingleFreeGetBookActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class FreeGetBookAdapter extends BaseListAdapter<Map<String, Object>>
		implements View.OnClickListener {
	private static final int GNUM = 2;// 一行放置数量

	/**
	 * Raw item count, as opposed to getCount, which reports rows.
	 */
	public int getToalCount() {
		return super.getCount();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v1:
		case R.id.v2:
		case R.id.v3:
			// The tag is the item map stored by bindData; it stays null until that half has been
			// bound to an item.
			if (v.getTag() != null) {
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				SingleFreeGetBookActivity.launch(v.getContext(),JsonUtil.objectToJson(map).toString());
			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_freegetbook_item;
	}

	@Override
	public int getCount() {
		// Ceiling division: 5 items give (5 + 1) / 2 = 3 rows, and 4 items give 2.
		int c = super.getCount();
		return (c + GNUM - 1) / GNUM;
	}

	@Override
	protected AbsViewHolder setViewHolder(View inflateView) {
		return new ViewHolder(inflateView);
	}

	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		// Row n shows items 2n and 2n + 1; for 5 items the last row asks for indexes 4 and 5. A
		// null map for either slot makes bindData hide that half.
		Map<String, Object> map1 = getItem(position
				* GNUM);
		Map<String, Object> map2 = getItem(position
				* GNUM + 1);

		setValue(holder, map1, map2);
	}

	public void setValue(AbsViewHolder holder, Map<String, Object> map1,
			Map<String, Object> map2) {
		ViewHolder vh = (ViewHolder) holder;
		vh.setValue(map1, map2);
	}

	protected class ViewHolder extends AbsViewHolder {
		public LinearLayout v1, v2;
		public ImageView iv1, iv2;
		public TextView tv1, tv11, tv2, tv21;

		public ViewHolder(View convertView) {
			super();
			v1 = (LinearLayout) convertView.findViewById(R.id.v1);
			v2 = (LinearLayout) convertView.findViewById(R.id.v2);
			iv1 = (ImageView) convertView.findViewById(R.id.iv1);
			iv2 = (ImageView) convertView.findViewById(R.id.iv2);
			tv1 = (TextView) convertView.findViewById(R.id.tv1);
			tv11 = (TextView) convertView.findViewById(R.id.tv11);
			tv2 = (TextView) convertView.findViewById(R.id.tv2);
			tv21 = (TextView) convertView.findViewById(R.id.tv21);

			v1.setOnClickListener(FreeGetBookAdapter.this);
			v2.setOnClickListener(FreeGetBookAdapter.this);
		}

		public void setValue(Map<String, Object> map1, Map<String, Object> map2) {
			bindData(map1, v1, iv1, tv1, tv11);
			bindData(map2, v2, iv2, tv2, tv21);
		}

		private void bindData(Map<String, Object> map, View v, ImageView iv,
				TextView tv, TextView tvv) {
			// INVISIBLE rather than GONE keeps the empty half's space in the row.
			if (map == null) {
				v.setVisibility(View.INVISIBLE);
			} else {
				v.setVisibility(View.VISIBLE);
				v.setTag(map);
				HImageLoader.displayImage(HImageLoader.getImgUrl(JsonUtil
						.getItemString(map, "picture")), iv,
						HImageLoader.createOptions(0, 0));
				tv.setText(JsonUtil.getItemString(map, "name"));
				int integration = JsonUtil.getItemInt(map, "integration");
				tvv.setText(integration + "积分");
			}
		}
	}
}
