/*
 * Reuses the parent's directory list with its own row layout and a holder that adds a check image.
 * After the parent has bound the rest of the row, that image is set from each item's selectedBook
 * flag.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.model.UserIdNamePicture;

import java.util.List;

/**
 * 书房目录中选书：目录的每本书多一个勾选标记
 */
public class SelectedBookCaseDirectoryAdapter extends BookCaseDirectoryAdapter {

	public SelectedBookCaseDirectoryAdapter(Context context, List<UserIdNamePicture> list) {
		super(context, list);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_selected_bookcase_directory_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new SelectedViewHolder(view);
	}

	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		// The parent binds first; the cast holds because setViewHolder here only ever makes a
		// SelectedViewHolder.
		super.setValue(holder, position);
		((SelectedViewHolder) holder).imageSelected.setImageResource(
				getItem(position).selectedBook ? R.drawable.bc_checked : R.drawable.bc_unchecked);
	}

	private class SelectedViewHolder extends ViewHolder {
		ImageView imageSelected;

		public SelectedViewHolder(View view) {
			super(view);
			// The row layout must contain imageSelected as well as the views the parent holder
			// looks up.
			imageSelected = (ImageView) view.findViewById(R.id.imageSelected);
		}
	}
}
