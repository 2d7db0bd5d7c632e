/*
 * Lays out a flat list of maps carrying "pk" and "name" as rows of four tappable tags, and routes
 * a tap according to the type given at construction. getCount reports rows rather than items,
 * setValue fetches the four items behind a row, and the holder binds each one to a tag view,
 * storing the map as that view's tag. onClick reads the map back and either launches a level
 * listing activity or passes pk and name to an activity that is already open.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabdiscuss.PublishTopicActivity;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.activity.togetherread.SingleGradeReadingsWithLevelActivity;
import com.zensavia.readingclub.activity.togetherread.SingleGradeTopicsWithLevelActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class GradeReadingSelectedItemAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{
	
	/**
	 * Items per row; getCount and setValue both depend on it, so it must match the four tag views
	 * in the holder.
	 */
	private static final int GNUM = 4;
	/**
	 * The pk of the currently chosen level; the tag whose pk equals it is drawn highlighted.
	 */
	private int mLevelId = 0;
	/**
	 * Selects what a tap does in onClick: 1 and 4 start a new activity, 2, 3, 5 and 6 update an
	 * open one, and any other value is ignored.
	 */
	private int mType = 0;
	private String mFirstLevelCode ;
	private int mJoinFlag = 0;
	
	public GradeReadingSelectedItemAdapter(String aFirstLevelCode,int aLevelId, int aType, int joinFlag){
		super();
		this.mFirstLevelCode = aFirstLevelCode;
		this.mLevelId = aLevelId;
		this.mType = aType;
		this.mJoinFlag = joinFlag;
	}
	
	@Override
	public void onClick(View v) {
		@SuppressWarnings("unused")
		final int id = v.getId();
		
		// Only tags bound to an item carry a map; a tap on a view with no tag object is dropped.
		if(null != v.getTag()){
			@SuppressWarnings("unchecked")
			Map<String, Object> itemData = (Map<String, Object>)v.getTag();
			int pk = JsonUtil.getItemInt(itemData, "pk");
			String name = JsonUtil.getItemString(itemData, "name");
			
			switch (mType) {
			case 1:
				SingleGradeReadingsWithLevelActivity.launch(v.getContext(), pk, name, mFirstLevelCode, mJoinFlag);
				
				break;
			case 2:
				
				// The target is a static reference that may be null when that screen is not open,
				// in which case the tap has no effect.
				if(null != SingleGradeReadingsWithLevelActivity.singleGradeReadingsWithLevelActivity){
					SingleGradeReadingsWithLevelActivity.singleGradeReadingsWithLevelActivity.modifyCategory(pk, name);
				}
				
				break;
			case 3:
				if(null != PublishReadBookActivity.publishReadBookActivity){
					PublishReadBookActivity.publishReadBookActivity.modifyCategory(pk, name);
				}
				
				break;
				
			case 4:
				SingleGradeTopicsWithLevelActivity.launch(v.getContext(), pk, name, mFirstLevelCode, mJoinFlag);
				break;
				
			case 5:
				
				if(null != SingleGradeTopicsWithLevelActivity.singleGradeTopicsWithLevelActivity){
					SingleGradeTopicsWithLevelActivity.singleGradeTopicsWithLevelActivity.modifyCategory(pk, name);
				}
				
				break;
				
			case 6:
				if(null != PublishTopicActivity.publishTopicActivity){
					PublishTopicActivity.publishTopicActivity.modifyCategory(pk, name);
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_grade_reading_selected_item;
	}

	@Override
	public int getCount() {
		// Rounds up so a partial last row still shows, e.g. 10 items give (10 + 3) / 4 = 3 rows,
		// and 0 items give 0 rows.
		return (super.getCount() + GNUM - 1) / GNUM;
	}
	
	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setValue(AbsViewHolder holder, final int position) {
		// Row position maps to items position*4 through position*4+3; for row 2 that is items 8 to
		// 11.
		Map<String, Object> itemData1 = getItem(position*GNUM);
		Map<String, Object> itemData2 = getItem(position*GNUM+1);
		Map<String, Object> itemData3 = getItem(position*GNUM+2);
		Map<String, Object> itemData4 = getItem(position*GNUM+3);
		
		((ViewHolder)holder).setValue(itemData1, itemData2, itemData3, itemData4);
		
	}
	

	protected class ViewHolder extends AbsViewHolder {
		
		TextView tvTag1;
		TextView tvTag2;
		TextView tvTag3;
		TextView tvTag4;
		
		public ViewHolder(View view) {
			super();

			tvTag1 = (TextView) view.findViewById(R.id.tvTag1);
			tvTag2 = (TextView) view.findViewById(R.id.tvTag2);
			tvTag3 = (TextView) view.findViewById(R.id.tvTag3);
			tvTag4 = (TextView) view.findViewById(R.id.tvTag4);
			
			tvTag1.setOnClickListener(GradeReadingSelectedItemAdapter.this);
			tvTag2.setOnClickListener(GradeReadingSelectedItemAdapter.this);
			tvTag3.setOnClickListener(GradeReadingSelectedItemAdapter.this);
			tvTag4.setOnClickListener(GradeReadingSelectedItemAdapter.this);
		}

		public void setValue(Map<String, Object> itemData1, Map<String, Object> itemData2, Map<String, Object> itemData3,Map<String, Object> itemData4) {
			
			bindBookItem(itemData1, tvTag1);
			bindBookItem(itemData2, tvTag2);
			bindBookItem(itemData3, tvTag3);
			bindBookItem(itemData4, tvTag4);
		}
		
		private void bindBookItem(Map<String, Object> itemData, TextView tvTag){
			if(null == itemData){
				// INVISIBLE rather than GONE keeps the empty cell's space, so the other tags stay
				// aligned in their columns.
				tvTag.setVisibility(View.INVISIBLE);
			}else{
				
				int pk = JsonUtil.getItemInt(itemData, "pk");
				// Storing the map on the view is what lets the shared onClick find which item was
				// tapped.
				tvTag.setTag(itemData);
				tvTag.setVisibility(View.VISIBLE);
				// Background and text colour switch together, so the selected level shows as white
				// text on the highlight background.
				tvTag.setBackgroundResource(mLevelId == pk ? R.drawable.xml_border_bg12 : R.drawable.xml_listview_selector);
				tvTag.setTextColor(tvTag.getResources().getColor(mLevelId == pk ? R.color.white : R.color.text_light_black ));
				String name = JsonUtil.getItemString(itemData, "name");
				tvTag.setText(name);
			}
		}
		
		
	}
}
