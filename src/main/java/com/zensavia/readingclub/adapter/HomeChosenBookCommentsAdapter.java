/*
 * Reuses the parent adapter's row binding, then hides the ivGoodComment view on every row, so this
 * list never shows it.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.view.View;

import java.util.Map;

public class HomeChosenBookCommentsAdapter extends RecommentBookAdapter {
	
	public HomeChosenBookCommentsAdapter(int aSeletedIndex, Context context) {
		super(aSeletedIndex, context);
		this.context = context;
	}
	
	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		super.setValue(holder, position);
		
		((ViewHolder)holder).ivGoodComment.setVisibility(View.GONE);
		
	}
}
