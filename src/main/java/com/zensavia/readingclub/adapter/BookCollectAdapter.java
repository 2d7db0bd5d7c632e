/*
 * Lays items out three per row as a selectable cover grid. selectedList runs parallel to
 * mDataList: setData appends one false flag per appended item, so an absolute item index addresses
 * both lists. setValue tags each filled cell with that index. onClick flips the flag, reports the
 * index and new state through OnSelectedChange, then redraws so setSelectedIcon shows the overlay.
 * getCount pads the grid to at least four rows.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookCollectAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{
	/**
	 * Items per row; every index calculation below multiplies or divides by it.
	 */
	private static final int GNUM = 3;
	private OnSelectedChange onSelectdChange;
	/**
	 * One flag per item in mDataList, kept the same length by setData, so index i is item i's
	 * selection state.
	 */
	protected List<Boolean> selectedList;
	
	public BookCollectAdapter(OnSelectedChange sc) {
		// Fills the inherited width and height fields with 80dp by 120dp converted to pixels.
		width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
		height = SystemUtils.dipToPixel(MyApplication.getApplication(), 120);
		onSelectdChange = sc;
		
		selectedList = new ArrayList<Boolean>();
	}
	
	/**
	 * Appends to, rather than replaces, the current data and adds a matching false flag for each
	 * new item; null input changes nothing.
	 */
	public void setData(List<Map<String, Object>> resultList) {
		if(resultList != null){
			mDataList.addAll(resultList);
			for (int i = 0; i < resultList.size(); i++) {
				selectedList.add(false);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v1:
		case R.id.v2:
		case R.id.v3:
			if(v.getTag() != null){
				// The tag is the absolute item index set in setValue, e.g. the middle cell of row
				// 2 carries 2*3+1 = 7.
				int tag = (Integer)v.getTag();
				selectedList.set(tag, !selectedList.get(tag));
				onSelectdChange.onChange(tag, selectedList.get(tag));
				notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_book_store;
	}
	@Override
	public int getCount() {
		int g = super.getCount();
		// Ceiling division turns items into rows: 7 items give (7+2)/3 = 3 rows, then the minimum
		// of 4 applies; 0 items also yield 4 rows.
		g = (g + GNUM - 1) / GNUM;
		if(g < 4){
			g = 4;
		}
		return g;
	}
	
	/**
	 * Raw item count, since getCount returns rows, not items.
	 */
	public int getCounts(){
		return super.getCount();
	}
	public List<Boolean> getSelectedList() {
		return selectedList;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	
	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		// Row position p covers items 3p, 3p+1 and 3p+2.
		Map<String, Object> map1 = getItem(position * GNUM);
		Map<String, Object> map2 = getItem(position * GNUM + 1);
		Map<String, Object> map3 = getItem(position * GNUM + 2);
		boolean isSelected;
		// A cell's tag and selection icon are set only when it has an item; bindFrontCover hides
		// cells whose map is null.
		if(map1 != null){
			((ViewHolder)holder).v1.setTag(position * GNUM);
			isSelected = selectedList.get(position * GNUM);
			setSelectedIcon(((ViewHolder)holder).icon1, isSelected);
		}
		if(map2 != null){
			((ViewHolder)holder).v2.setTag(position * GNUM + 1);
			isSelected = selectedList.get(position * GNUM + 1);
			setSelectedIcon(((ViewHolder)holder).icon2, isSelected);
		}
		if(map3 != null){
			((ViewHolder)holder).v3.setTag(position * GNUM + 2);
			isSelected = selectedList.get(position * GNUM + 2);
			setSelectedIcon(((ViewHolder)holder).icon3, isSelected);
		}
		((ViewHolder)holder).setValue(map1, map2, map3);
	}

	/**
	 * Makes the icon visible and shows either the selected or the unselected overlay drawable.
	 */
	private void setSelectedIcon(ImageView iv, boolean selected) {
		iv.setVisibility(View.VISIBLE);
		iv.setBackgroundResource(selected ? R.drawable.rec_overlayer
				: R.drawable.rec_unoverlayer);
	}

	protected class ViewHolder extends AbsViewHolder{
		View v1, v2, v3;
		ImageView icon1, icon2, icon3;
		ImageView iv1, iv2, iv3;
		
		public ViewHolder(View view) {
			super();
			v1 = view.findViewById(R.id.v1);
			v2 = view.findViewById(R.id.v2);
			v3 = view.findViewById(R.id.v3);
			iv1 = (ImageView) view.findViewById(R.id.iv1);
			iv2 = (ImageView) view.findViewById(R.id.iv2);
			iv3 = (ImageView) view.findViewById(R.id.iv3);
			icon1 = (ImageView) view.findViewById(R.id.icon1);
			icon2 = (ImageView) view.findViewById(R.id.icon2);
			icon3 = (ImageView) view.findViewById(R.id.icon3);
			
			v1.setOnClickListener(BookCollectAdapter.this);
			v2.setOnClickListener(BookCollectAdapter.this);
			v3.setOnClickListener(BookCollectAdapter.this);
		}

		public void setValue(Map<String, Object> item1, Map<String, Object> item2, Map<String, Object> item3){
			bindFrontCover(item1, v1, iv1);
			bindFrontCover(item2, v2, iv2);
			bindFrontCover(item3, v3, iv3);
		}
		private void bindFrontCover(Map<String, Object> map, View v, ImageView iv){
			// INVISIBLE rather than GONE keeps an empty cell's space, so a partial last row stays
			// aligned.
			v.setVisibility(map == null ? View.INVISIBLE : View.VISIBLE);
			if(map != null){
				int imgW = 190;
				// Width is fixed at 190 and the height comes from BookUtils using the cover's
				// stored width and height.
				int imgH = BookUtils.computeImageHeight(imgW, JsonUtil.getItemInt(map, "frontCoverWidth"), JsonUtil.getItemInt(map, "frontCoverHeight"));
				String url = HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), imgW, imgH);
				HImageLoader.displayImage(url, iv, HImageLoader.createOptions(0, 0));
			}
		}
	}
	
	/**
	 * Receives the absolute item index and its new selection flag after each toggle.
	 */
	public interface OnSelectedChange{
		void onChange(int position, boolean selected);
	}
}
