/*
 * Lays out grade maps as rows of two tags showing each item's "code", and marks the one whose pk
 * equals the grade chosen at construction. getCount counts rows, setValue fetches the two items
 * behind a row, and the holder stores each map on its tag view. A tap reads that map back, tells
 * the open LearningGroupActivity which grade was picked and closes its popup.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.togetherread.LearningGroupActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class GroupGradeSelectedItemAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{
	
	/**
	 * Items per row; it must agree with the two tag views, e.g. 5 items give (5 + 1) / 2 = 3 rows.
	 */
	private static final int GNUM = 2;
	private int mSelectedGradeId = 0;

	public GroupGradeSelectedItemAdapter(int aSelectedGradeId){
		super();
		this.mSelectedGradeId = aSelectedGradeId;
	}
	
	@Override
	public void onClick(View v) {
		@SuppressWarnings("unused")
		final int id = v.getId();
		
		if(null != v.getTag()){
			@SuppressWarnings("unchecked")
			Map<String, Object> itemData = (Map<String, Object>)v.getTag();
			int pk = JsonUtil.getItemInt(itemData, "pk");
			// The activity reference is static and may be null, in which case the tap does
			// nothing; the grade is applied before the popup is dismissed.
			if(null != LearningGroupActivity.learningGroupActivity){
				LearningGroupActivity.learningGroupActivity.selectedGradeByGroup(pk);
				LearningGroupActivity.learningGroupActivity.dismissPopup();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_group_grade_selected_item;
	}

	@Override
	public int getCount() {
		return (super.getCount() + GNUM - 1) / GNUM;
	}
	
	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setValue(AbsViewHolder holder, final int position) {
		Map<String, Object> itemData1 = getItem(position*GNUM);
		Map<String, Object> itemData2 = getItem(position*GNUM+1);
		
		((ViewHolder)holder).setValue(itemData1, itemData2);
		
	}
	

	protected class ViewHolder extends AbsViewHolder {
		
		TextView tvTag1;
		TextView tvTag2;
		
		public ViewHolder(View view) {
			super();

			tvTag1 = (TextView) view.findViewById(R.id.tvTag1);
			tvTag2 = (TextView) view.findViewById(R.id.tvTag2);
			
			tvTag1.setOnClickListener(GroupGradeSelectedItemAdapter.this);
			tvTag2.setOnClickListener(GroupGradeSelectedItemAdapter.this);
		}

		public void setValue(Map<String, Object> itemData1, Map<String, Object> itemData2) {
			
			bindBookItem(itemData1, tvTag1);
			bindBookItem(itemData2, tvTag2);
		}
		
		private void bindBookItem(Map<String, Object> itemData, TextView tvTag){
			if(null == itemData){
				// An empty slot stays INVISIBLE so the other tag keeps its column.
				tvTag.setVisibility(View.INVISIBLE);
			}else{
				
				int pk = JsonUtil.getItemInt(itemData, "pk");
				tvTag.setTag(itemData);
				tvTag.setVisibility(View.VISIBLE);
				tvTag.setBackgroundResource(mSelectedGradeId == pk ? R.drawable.xml_redborder_greybg : R.drawable.xml_greybg);
				String code = JsonUtil.getItemString(itemData, "code");
				tvTag.setText(code);
			}
		}
		
		
	}

}
