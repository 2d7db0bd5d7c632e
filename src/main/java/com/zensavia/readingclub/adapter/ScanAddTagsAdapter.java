/*
 * Shows scanned books as checkable rows for choosing which books to tag. The selection lives in
 * mMaps, keyed by bookId with the row map as the value, rather than in the views, so setValue can
 * restore each recycled row's checkbox from it. Tapping a row toggles its entry and reports the
 * new count to the static ScanAddNewBookTagsActivity instance when that instance is set.
 */
package com.zensavia.readingclub.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.bookcase.ScanAddNewBookTagsActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class ScanAddTagsAdapter extends BaseListAdapter<Map<String,Object>> {

	/**
	 * Selected books keyed by bookId; the field is final, so the map object stays fixed and only
	 * its contents change with taps. Rows with the same bookId share one entry.
	 */
	public final Map<Integer, Map<String, Object>> mMaps;

	@SuppressLint("UseSparseArrays")
	public ScanAddTagsAdapter() {
		mMaps = new HashMap<Integer, Map<String, Object>>();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_scan_addtags_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
		View vCell;
		CheckBox cbx;
		ImageView imageIV;
		TextView nameTV;
		TextView tvTags;
		RelativeLayout rlTags;
		public ViewHolder(View view) {
			vCell = view.findViewById(R.id.vCell);
			cbx = (CheckBox) view.findViewById(R.id.cbx);
			imageIV = (ImageView) view.findViewById(R.id.image);
			nameTV = (TextView) view.findViewById(R.id.name);
			tvTags = (TextView) view.findViewById(R.id.tvTags);
			rlTags = (RelativeLayout) view.findViewById(R.id.rlTags);
			vCell.setOnClickListener(this);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			vCell.setTag(item);
			/*
			 * 以下是每个图书cell信息展示，及勾选框状态切换的逻辑。
			 */
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"),160, 240), imageIV,HImageLoader.createOptions(0, 0));
			rlTags.setTag(item);
			nameTV.setText(JsonUtil.getItemString(item, "name"));
			// Comma-separated tags are shown with a middle dot, so "a,b" becomes "a · b"; having
			// no tags hides the tag row.
			String strTags = JsonUtil.getItemString(item, "tags");
			if(!TextUtils.isEmpty(strTags)){
				strTags = strTags.replace(",", " · ");
			}
			tvTags.setText(strTags);
			rlTags.setVisibility(TextUtils.isEmpty(strTags)?View.GONE:View.VISIBLE);
			final int intBookId = JsonUtil.getItemInt(item, "bookId");
			// Restores the check state from the shared selection, because a recycled checkbox may
			// still show the previous book's state.
			cbx.setChecked(
					(mMaps != null && mMaps.containsKey(intBookId)) ? true : false);
		}

		@Override
		public void onClick(View v) {
			if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())){
				if(v.getTag()!=null){
					switch (v.getId()) {
					case R.id.vCell:
						if (v.getTag() != null) {
							Map<String, Object> map = (Map<String, Object>) v.getTag();
							final int intBookId = JsonUtil.getItemInt(map, "bookId");
							// A disabled checkbox blocks the toggle. The checkbox is set by hand
							// here because the tap lands on the cell, not on cbx.
							if ((cbx.isEnabled())) {
								if (mMaps.containsKey(intBookId)) {
									mMaps.remove(intBookId);
									cbx.setChecked(false);
								} else {
									mMaps.put(intBookId, map);
									cbx.setChecked(true);
								}
								if(ScanAddNewBookTagsActivity.scanAddNewBookTagsActivity!=null){
									// Passes the number of selected books, which is 0 when nothing
									// is selected.
									ScanAddNewBookTagsActivity.scanAddNewBookTagsActivity.setRigthNav(mMaps!=null&&mMaps.size()>0?mMaps.size():0);
								}
							}
						}
						break;
					}
				}
			}
		}
	}
}
