/*
 * Shows a single-choice list of categories, each labelled with its name and count. mSelectedTag
 * holds the "pk" of the chosen row, with 0 meaning none. A tap on an enabled row picks that row
 * or, if it is already picked, clears the choice. The list is then redrawn so only the matching
 * row is checked, and the new value is passed to the merge activity through its static reference.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.bookcase.MergeClassifysActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class MergeClassifysAdapter extends BaseListAdapter<Map<String, Object>> {

	/**
	 * Each row's checkbox is checked only when its "pk" equals this value.
	 */
	public int mSelectedTag = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_batch_delete_classify;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
		View vCell;
		CheckBox cbx;
		TextView tvName;

		public ViewHolder(View view) {
			super();
			vCell = view.findViewById(R.id.vCell);
			cbx = (CheckBox) view.findViewById(R.id.cbx);
			tvName = (TextView) view.findViewById(R.id.tvName);
			vCell.setOnClickListener(this);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			vCell.setTag(item);

			// For example, name "Novels" with count 12 gives "Novels(12)".
			String strName = String.format("%s(%d)",
					JsonUtil.getItemString(item, "name"),
					JsonUtil.getItemInt(item, "count"));
			tvName.setText(strName);

			int intPk = JsonUtil.getItemInt(item, "pk");
			boolean isChecked = mSelectedTag == intPk;
			cbx.setChecked(isChecked);
		}

		@Override
		public void onClick(View v) {
			// Taps are ignored unless the row's activity is the current page. The context must be
			// a BaseActivity for this cast to work.
			if (!ExitUtil.getInstance().isCurrentPage(
					(BaseActivity) v.getContext())) {
				return;
			}
			if (v.getTag() == null) {
				return;
			}

			switch (v.getId()) {
			case R.id.vCell:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					// The check is on this holder's checkbox, so rows whose checkbox is disabled
					// cannot be selected.
					if (cbx.isEnabled()) {
						int intPk = JsonUtil.getItemInt(map, "pk");

						// 再次点击已选中的分类则取消选择
						mSelectedTag = mSelectedTag == intPk ? 0 : intPk;
						notifyDataSetChanged();
						// The activity's static instance may be null, in which case the choice is
						// only stored here.
						if (MergeClassifysActivity.mergeClassifysActivity != null) {
							MergeClassifysActivity.mergeClassifysActivity.setRigthNav(mSelectedTag);
						}
					}
				}
				break;
			default:
				break;
			}

		}

	}

}
