/*
 * Popup that lists group grades, built like the reading-grade popup: the constructor inflates the
 * layout and wires the view with id tbg to dismiss the popup, and init binds the data. The
 * selected grade id goes to the adapter, which uses it when drawing the rows.
 */
package com.zensavia.readingclub.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.adapter.GroupGradeSelectedItemAdapter;
import com.zensavia.readingclub.widget.ListViewEx;
import com.zensavia.readingclub.widget.TPopupWindow;

import java.util.List;
import java.util.Map;

public class GroupGradeSelectedPopup extends TPopupWindow 
{ 
	private ListViewEx lvCategorys;
	private final View mView;

	@SuppressLint("InflateParams")
	public GroupGradeSelectedPopup(Context context){
		super(context);		
		mView = LayoutInflater.from(context).inflate(R.layout.group_grade_selected, null);
		mView.findViewById(R.id.tbg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupGradeSelectedPopup.this.dismiss();
				
			}
		});
		setContentView(mView);
	}
	
	public void init(List<Map<String, Object>> Categorys,int aSelectedGradeId) {
		
		// With a null or empty list, init returns after the lookup and sets no adapter.
		lvCategorys = (ListViewEx) mView.findViewById(R.id.lvCategorys);
		if(null == Categorys || Categorys.size() <= 0){
			return;
		}
		// Each init call builds a fresh adapter with the selected grade id.
		GroupGradeSelectedItemAdapter mPAdapter = new GroupGradeSelectedItemAdapter(aSelectedGradeId);
		lvCategorys.setAdapter(mPAdapter);		
		lvCategorys.setDividerHeight(0);
		lvCategorys.setSelector(R.color.transparent);
		mPAdapter.setData(Categorys);		
	}
	
	
}
