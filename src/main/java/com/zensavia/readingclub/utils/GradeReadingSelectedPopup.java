/*
 * Popup that lists reading-grade choices. The constructor inflates the layout, makes the view with
 * id tbg dismiss the popup and sets the content; init must then be called to bind the list. The
 * first-level code, level id, type and join flag are passed to the adapter, which renders the
 * rows.
 */
package com.zensavia.readingclub.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.adapter.GradeReadingSelectedItemAdapter;
import com.zensavia.readingclub.widget.ListViewEx;
import com.zensavia.readingclub.widget.TPopupWindow;

import java.util.List;
import java.util.Map;

public class GradeReadingSelectedPopup extends TPopupWindow 
{ 
	private ListViewEx lvCategorys;
	private final View mView;

	@SuppressLint("InflateParams")
	public GradeReadingSelectedPopup(Context context){
		super(context);		
		mView = LayoutInflater.from(context).inflate(R.layout.grade_reading_selected, null);
		mView.findViewById(R.id.tbg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GradeReadingSelectedPopup.this.dismiss();
				
			}
		});
		setContentView(mView);
	}
	
	public void init(List<Map<String, Object>> Categorys,String aFirstLevelCode,int aLevelId,int aType,int joinFlag) {
		
		// Looked up on every call; with a null or empty list the method returns before any adapter
		// is set, leaving the list as it was.
		lvCategorys = (ListViewEx) mView.findViewById(R.id.lvCategorys);
		if(null == Categorys || Categorys.size() <= 0){
			return;
		}
		// A new adapter is created on each init, replacing any earlier one.
		GradeReadingSelectedItemAdapter mPAdapter = new GradeReadingSelectedItemAdapter(aFirstLevelCode,aLevelId,aType,joinFlag);
		lvCategorys.setAdapter(mPAdapter);		
		lvCategorys.setDividerHeight(0);
		lvCategorys.setSelector(R.color.transparent);
		mPAdapter.setData(Categorys);		
	}
}
