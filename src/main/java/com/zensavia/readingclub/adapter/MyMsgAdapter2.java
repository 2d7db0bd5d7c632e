/*
 * Reuses MyMsgAdapter's rows unchanged, except that each row's reply view is hidden when its
 * holder is first created.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;

import java.util.Map;

public class MyMsgAdapter2 extends MyMsgAdapter {
	@Override
	protected AbsViewHolder setViewHolder(View view) {
		ViewHolder vh = (ViewHolder) super.setViewHolder(view);
		vh.tvReply.setVisibility(View.GONE);
		return vh;
	}

	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		super.setValue(holder, position);
	}

}
