/*
 * Lists books sorted by the pinyin of their names, with a letter header above the first book of
 * each letter. A row's section is the uppercase first pinyin character. The header shows only when
 * the row's position equals the first position with that section, found by a scan from the top.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.model.UserIdNamePicture;
import com.zensavia.readingclub.utils.HImageLoader;

import java.util.List;

/**
 * 书房目录：按书名拼音排好序的书，每个字母的第一本书上方显示该字母
 */
public class BookCaseDirectoryAdapter extends BaseListAdapter<UserIdNamePicture> implements SectionIndexer {

	public BookCaseDirectoryAdapter(Context context, List<UserIdNamePicture> list) {
		setData(list);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_bookcase_directory_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		ViewHolder vh = (ViewHolder) holder;
		UserIdNamePicture item = getItem(position);
		// Example: pinYin "shu" gives 'S' (83), so the header reads "S". It is visible only if no
		// earlier row starts with S.
		int section = getSectionForPosition(position);
		// 该字母的第一本书才显示字母
		vh.catalog.setText(String.valueOf((char) section));
		vh.catalog.setVisibility(position == getPositionForSection(section) ? View.VISIBLE : View.GONE);
		vh.title.setText(item.userName);
		HImageLoader.displayImage(HImageLoader.getBookImgUrl2(item.picture, 60, 90), vh.image,
				HImageLoader.createOptions(0, 0));
	}

	/**
	 * 书名拼音的首字母（大写）
	 */
	@Override
	public int getSectionForPosition(int position) {
		return getItem(position).pinYin.toUpperCase().charAt(0);
	}

	/**
	 * 该字母第一次出现的位置，没有时为 -1
	 */
	@Override
	public int getPositionForSection(int section) {
		// This scan runs again for every bound row. Headers group correctly only when rows with
		// the same letter are adjacent.
		for (int i = 0; i < getCount(); i++) {
			if (getSectionForPosition(i) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	protected class ViewHolder extends AbsViewHolder {
		TextView catalog;
		TextView title;
		ImageView image;

		public ViewHolder(View view) {
			catalog = (TextView) view.findViewById(R.id.catalog);
			title = (TextView) view.findViewById(R.id.title);
			image = (ImageView) view.findViewById(R.id.image);
		}
	}
}
