/*
 * Lists categories, each with a check box, so the user can choose some for batch deletion. The
 * checked set is kept in mMaps, keyed by each item's pk. Tapping a row toggles its pk in mMaps and
 * its box, then reports the new count to the static BatchDeleteClassifysActivity instance when
 * there is one. Binding reads each box's state back from mMaps, so the selection survives row
 * reuse.
 */
package com.zensavia.readingclub.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.bookcase.BatchDeleteClassifysActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class BatchDeleteClassifysAdapter extends BaseListAdapter<Map<String, Object>> {
	/**
	 * Holds the selected items keyed by pk, so a repeated pk makes a single entry; the field is
	 * public, so other classes can read the selection.
	 */
	public final Map<Integer,Map<String, Object>> mMaps=new HashMap();
	
	
	/**
	 * The suppressed lint warning is the one that suggests SparseArray for Integer-keyed maps such
	 * as mMaps.
	 */
	@SuppressLint("UseSparseArrays")
	public BatchDeleteClassifysAdapter() {
		super();

    }
	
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
        	vCell=view.findViewById(R.id.vCell);
        	cbx=(CheckBox) view.findViewById(R.id.cbx);
        	tvName=(TextView) view.findViewById(R.id.tvName);
        	vCell.setOnClickListener(this);
        }

		@Override
		public void setValue(Map<String, Object> item) {
			// The row keeps its item in the tag so onClick can find the pk.
			vCell.setTag(item);
			
			// The label is the name followed by the count in brackets; for example a name of
			// Poetry with a count of 3 shows Poetry(3).
			String strName=String.format("%s(%d)", JsonUtil.getItemString(item, "name"),JsonUtil.getItemInt(item, "count"));
			tvName.setText(strName);
			
			// The check state comes from mMaps and not from the view, so a reused row shows the
			// box for its current item.
			cbx.setChecked(mMaps.containsKey(JsonUtil.getItemInt(item, "pk")));
		}
		
		@Override
		public void onClick(View v) {
			if (!ExitUtil.getInstance().isCurrentPage((BaseActivity)v.getContext()) || v.getTag() == null)
	            return;
			
			switch (v.getId()) {
				case R.id.vCell:
					if (v.getTag() != null  ) {
						Map<String, Object> map=(Map<String, Object>) v.getTag();
						// A disabled check box blocks the toggle, and then the activity is not
						// notified either.
						if (cbx.isEnabled()) {
							// A pk already in mMaps is deselected; otherwise it is added with its
							// map.
							if (mMaps.containsKey(JsonUtil.getItemInt(map, "pk"))) {
								mMaps.remove(JsonUtil.getItemInt(map, "pk"));
								cbx.setChecked(false);
							}else {
								mMaps.put(JsonUtil.getItemInt(map, "pk"), map);
								cbx.setChecked(true);
							}
							if ( BatchDeleteClassifysActivity.batchDeleteClassifysActivity!=null) {
								// The activity's right nav gets the number of items now selected.
								BatchDeleteClassifysActivity.batchDeleteClassifysActivity.setRigthNav(mMaps!=null && mMaps.size()>0?mMaps.size():0);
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
