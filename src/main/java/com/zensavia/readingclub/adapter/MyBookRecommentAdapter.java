/*
 * Reuses the parent's recommendation-row binding for each position, then hides the good-comment
 * icon on every row.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.view.View;

import java.util.Map;

public class MyBookRecommentAdapter extends RecommentBookAdapter {

	public MyBookRecommentAdapter(int itemLayoutId, Context context, boolean isNewIssued) {
		super(itemLayoutId, context);
		// Sets the context field again after the parent constructor has run.
		this.context = context;
	}

	@Override
	protected void setValue(AbsViewHolder absview, int position) {
		ViewHolder holder = (ViewHolder) absview;
		super.setValue(holder, position);
		holder.ivGoodComment.setVisibility(View.GONE);
	}
}
