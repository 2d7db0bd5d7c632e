/*
 * Reuses the parent's recommended-book row and then hides its title, cover, tag row and type
 * label, so each row shows only the fields the parent fills beyond those four views.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.view.View;

import java.util.Map;

public class BookInfoAdapter extends RecommentBookAdapter {
    public BookInfoAdapter(int id,Context context) {
        super(id,context);
        this.context=context;
    }


    @Override
    protected void setValue(BaseListAdapter<Map<String, Object>>.AbsViewHolder vh, int position) {
        // The parent fills the row first, so the hiding below overrides any visibility the parent
        // set for these views.
        super.setValue(vh, position);
        ((RecommentBookAdapter.ViewHolder) vh).tvTitle.setVisibility(View.GONE);
        ((RecommentBookAdapter.ViewHolder) vh).ivCover.setVisibility(View.GONE);
       ((RecommentBookAdapter.ViewHolder) vh).llTags.setVisibility(View.GONE);
       ((RecommentBookAdapter.ViewHolder) vh).tvType.setVisibility(View.GONE);
    }
}
