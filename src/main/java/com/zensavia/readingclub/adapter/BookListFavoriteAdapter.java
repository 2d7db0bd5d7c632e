/*
 * Shows the same rows as BookListAdapter, but with the delete icon visible and wired to a listener
 * supplied by the caller, which can read the clicked item's map from the icon's plain tag.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;

import java.util.Map;

public class BookListFavoriteAdapter extends BookListAdapter {

    private final View.OnClickListener mListener;

    public BookListFavoriteAdapter(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    protected AbsViewHolder setViewHolder(View convertView) {
        // The cast holds because the parent builds a BookListAdapter.ViewHolder, and the icon is
        // shown only after the parent constructor has hidden it.
        ViewHolder viewHolder = (ViewHolder) super.setViewHolder(convertView);
        viewHolder.ivDel.setVisibility(View.VISIBLE);
        viewHolder.ivDel.setOnClickListener(mListener);
        return viewHolder;
    }

}
