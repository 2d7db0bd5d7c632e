/*
 * Reuses RecommentBookAdapter's row binding but hides the title and cover views, so only the
 * remaining fields of each row show.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.view.View;

import com.zensavia.readingclub.R;

import java.util.Map;

public class BookCommentAdapter extends RecommentBookAdapter {

    public BookCommentAdapter(int pageId, Context cxt) {
        super(pageId, cxt);
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    private class ViewHolder extends RecommentBookAdapter.ViewHolder {
        public ViewHolder(View view) {
            super(view);
            // Hidden once at construction; because the holder is reused, these views stay hidden
            // for every item it later binds.
            view.findViewById(R.id.tvTitle).setVisibility(View.GONE);
            view.findViewById(R.id.ivCover).setVisibility(View.GONE);
        }
    }
}
