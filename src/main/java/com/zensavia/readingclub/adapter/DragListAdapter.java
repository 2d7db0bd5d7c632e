/*
 * Backs a drag-to-reorder list of map items, each row showing a name and, when comeFrom is 1, a
 * count. Before the list redraws, the drag controller calls setInvisiblePosition, setLastFlag and
 * setHeight. getView then blanks the row at the invisible position unless showDropItem(true) was
 * called, and slides the rows on one side of it by one row height. exchange reorders the displayed
 * list. exchangeCopy reorders a snapshot taken by copyList, and those changes reach the displayed
 * list only when pastList writes the snapshot back.
 */
package com.zensavia.readingclub.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DragListAdapter extends BaseListAdapter<Map<String, Object>>{
	
	/**
	 * Row index drawn blank while dragging; -1 matches no row, so nothing is hidden until
	 * setInvisiblePosition is called.
	 */
	private int invisilePosition = -1;
	/**
	 * Gates the hiding and sliding in getView; it starts true and exchange and exchangeCopy set it
	 * true again.
	 */
	private boolean isChanged = true;
	private boolean ShowItem = false;
	public int comeFrom;
	private List<Map<String,Object>> mCopyList = new ArrayList<Map<String,Object>>();
	private boolean isSameDragDirection = true;
	/**
	 * -1 means no direction yet, so getView starts no animation.
	 */
	private int lastFlag = -1;//记录移动方向 ：上 ：1 ，下 ：0
	/**
	 * Pixel distance, set by setHeight, that getView shifts each displaced row.
	 */
	private int height;
	public boolean isHidden = false;
	private int dragPosition = -1;
	
	public void showDropItem(boolean showItem){
		ShowItem = showItem;
	}
	public void setInvisiblePosition(int invisilePosition){
		this.invisilePosition = invisilePosition;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.drag_list_item;
	}

	@Override
	protected ViewHolder setViewHolder(View v) {
		return new ViewHolder(v);
	}

	private class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {
		
		ImageView imageIV;
		TextView nameTV;
		
		public ViewHolder(View v){
			imageIV = (ImageView)v.findViewById(R.id.drag_list_item_image);
			nameTV = (TextView)v.findViewById(R.id.drag_list_item_text);
		}
		
		@Override
		public void setValue(Map<String, Object> map) {
			
			imageIV.setVisibility(View.VISIBLE);
			nameTV.setVisibility(View.VISIBLE);
			
			String strText = JsonUtil.getItemString(map, "name");
			// With comeFrom 1, name "Poetry" and count 3 show as "Poetry (3)"; any other value
			// shows the name alone.
			if(comeFrom == 1) {
				strText += " (" + JsonUtil.getItemInt(map, "count") + ")";
			}
			nameTV.setText(strText);
		}	
	}
	
	@SuppressLint("ViewHolder") @Override
	public View getView(int position, View contentView, ViewGroup parent) {
		// A fresh row is inflated on every call and contentView is not reused, so each row's
		// visibility and animation start from the layout's defaults.
		View convertView = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), null);
		ViewHolder holder = setViewHolder(convertView);
		convertView.setTag(holder);
		setValue(holder, position);	
		
		if(isChanged){
			if(position == invisilePosition && !ShowItem){
				holder.imageIV.setVisibility(View.INVISIBLE);
				holder.nameTV.setVisibility(View.INVISIBLE);
			} 
			// Upward drag (1) slides rows below the blank slot up by height; downward drag (0)
			// slides rows above it down by height. With invisilePosition 2 and lastFlag 1, rows 3
			// onward animate to -height.
			if(lastFlag != -1){
				if(lastFlag == 1){
					if(position > invisilePosition){
						Animation myAnimation_Translate = getFromSelfAnimation(0, -height);
						convertView.startAnimation(myAnimation_Translate);
					}
				} else if(lastFlag == 0){
					if(position < invisilePosition){
						Animation myAnimation_Translate = getFromSelfAnimation(0, height);
						convertView.startAnimation(myAnimation_Translate);
					}
				}
			}
		}
		
		return convertView;
	}

	// 交换两个item的位置
	public void exchange(int startPosition, int endPosition) {

		// Moves the item at startPosition to endPosition rather than swapping two items. Moving
		// down inserts after the target, then removes the original: [A,B,C,D] with (0,2) becomes
		// [A,B,C,A,D], then [B,C,A,D]. Moving up inserts first, which shifts the original one
		// place, hence remove(startPosition + 1): (3,1) gives [A,D,B,C]. Equal positions leave the
		// list unchanged.
		Object startObject = getItem(startPosition);
		if (startPosition < endPosition) {
			mDataList.add(endPosition + 1, (Map<String, Object>) startObject);
			mDataList.remove(startPosition);
		} else {
			mDataList.add(endPosition, (Map<String, Object>) startObject);
			mDataList.remove(startPosition + 1);
		}
		isChanged = true;
	}
	
	// 交换两个item的位置
	public void exchangeCopy(int startPosition, int endPosition) {

		// Same move as exchange, applied to the snapshot from copyList, so the displayed list is
		// untouched until pastList.
		Object startObject = getCopyItem(startPosition);
		if (startPosition < endPosition) {
			mCopyList.add(endPosition + 1, (Map<String, Object>) startObject);
			mCopyList.remove(startPosition);
		} else {
			mCopyList.add(endPosition, (Map<String, Object>) startObject);
			mCopyList.remove(startPosition + 1);
		}
		isChanged = true;
	}
	
	public Object getCopyItem(int position) {
		return mCopyList.get(position);
	}
	
	/**
	 * Puts obj in place of the entry at index start; the list size stays the same.
	 */
	public void addDragItem(int start, Object obj) {
		Map<String,Object> map = mDataList.get(start);
		mDataList.remove(start);
		mDataList.add(start, (Map<String, Object>) obj);
	}
	
	public void copyList() {
		// Cleared first so repeated snapshots don't pile up. The copy holds the same map objects,
		// so only the order is independent and edits to a map show in both lists.
		mCopyList.clear();
		Iterator<Map<String,Object>> it1 = mDataList.iterator();
		while(it1.hasNext()) {
			mCopyList.add(it1.next());
		}
	}
	
	public void pastList() {
		// Replaces the displayed list's contents with the snapshot's order; no view refresh is
		// triggered here.
		mDataList.clear();
		Iterator<Map<String,Object>> it1 = mCopyList.iterator();
		while(it1.hasNext()) {
			mDataList.add(it1.next());
		}
	}
	
	public void setIsSameDragDirection(boolean isSame) {
		this.isSameDragDirection = isSame;
	}
	
	public void setLastFlag(int lastFlag) {
		this.lastFlag = lastFlag;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setCurrentDragPosition(int position) {
		this.dragPosition = position;
	}
	
	public Animation getFromSelfAnimation(int x, int y) {

		// Starts at the row's own position and ends at the absolute pixel offset (x, y);
		// setFillAfter keeps the row at that offset after the 100 ms run.
		TranslateAnimation myAnimation_Translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, x,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, y);

		myAnimation_Translate.setInterpolator(new AccelerateDecelerateInterpolator());
		myAnimation_Translate.setFillAfter(true);
		myAnimation_Translate.setDuration(100);
		// This replaces the interpolator set above, so the motion only accelerates.
		myAnimation_Translate.setInterpolator(new AccelerateInterpolator());

		return myAnimation_Translate;
	}

	public Animation getToSelfAnimation(int x, int y) {

		// Mirror of getFromSelfAnimation: starts at offset (x, y) and returns the row to its own
		// position.
		TranslateAnimation myAnimation_Translate = new TranslateAnimation(
				Animation.ABSOLUTE, x, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, y, Animation.RELATIVE_TO_SELF, 0.0f);

		myAnimation_Translate.setInterpolator(new AccelerateDecelerateInterpolator());
		myAnimation_Translate.setFillAfter(true);
		myAnimation_Translate.setDuration(100);
		myAnimation_Translate.setInterpolator(new AccelerateInterpolator());

		return myAnimation_Translate;
	}


}
