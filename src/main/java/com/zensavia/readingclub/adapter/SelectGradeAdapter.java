/*
 * Shows grades as checkboxes and keeps the one whose pk equals cur_pk checked, telling whichever
 * learning-group experience screen is open when the choice changes.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.togetherread.AddLearningGroupExperienceActivity;
import com.zensavia.readingclub.activity.togetherread.ModifyLearningGroupExperienceActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class SelectGradeAdapter extends BaseListAdapter<Map<String, Object>> {
	
	/**
	 * Selected grade pk; it starts at 1 until setGradePk or a click changes it.
	 */
	private int cur_pk = 1;

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_topic_more_menu_item;
	}
	
	public void setGradePk(int pk) {
		cur_pk = pk;
	}
	
	public int getCurPk() {
		return cur_pk;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	
	private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
		CheckBox checkBox;
		/**
		 * pk of the item last bound to this holder, read by onClick.
		 */
		int pk;

		public ViewHolder(View view) {
			super();
			checkBox = (CheckBox) view.findViewById(R.id.view_item);
			checkBox.setOnClickListener(this);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			pk = JsonUtil.getItemInt(item, "pk");
			checkBox.setText(JsonUtil.getItemString(item, "code"));
			checkBox.setChecked(pk == cur_pk);
		}

		@Override
		public void onClick(View v) {
			// Tapping the checked grade toggles its box off, so it is re-checked; a different
			// grade becomes current, each screen instance that is set is told, and the redraw
			// unchecks the old grade.
			if (cur_pk == pk) {
				checkBox.setChecked(true);
			} else {
				cur_pk = pk;
				if (null != AddLearningGroupExperienceActivity.addLearningGroupExperienceActivity) {
					AddLearningGroupExperienceActivity.addLearningGroupExperienceActivity.changeGradeBindLevel(cur_pk);
				}
				if (null != ModifyLearningGroupExperienceActivity.modifyLearningGroupExperienceActivity) {
					ModifyLearningGroupExperienceActivity.modifyLearningGroupExperienceActivity.changeGradeBindLevel(cur_pk);
				}
				notifyDataSetChanged();
			}
		}
	}
	
}
