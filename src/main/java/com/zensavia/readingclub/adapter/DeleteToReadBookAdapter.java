/*
 * Shows to-read books as a checkable list so the user can pick which to remove. mMaps holds the
 * picked books keyed by bookId. setValue ticks each checkbox from it, and a row tap toggles the
 * entry, then sends the selection size to the static DeleteToReadBookActivity instance. Each row
 * shows a cover, name, author, press and join time, and hides the author or press when it is
 * empty.
 */
package com.zensavia.readingclub.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.readedbook.DeleteToReadBookActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

/***
 * 删除待读书籍的选择列表
 */
public class DeleteToReadBookAdapter extends BaseListAdapter<Map<String, Object>> {
	
	/** 选中的View map 类型 */
	public final Map<Integer, Map<String,Object>> mMaps;
	/**
	 * Starts with nothing selected; entries are keyed by bookId, so the selection follows the
	 * books, not the row positions.
	 */
	@SuppressLint("UseSparseArrays") public DeleteToReadBookAdapter() {
		super();
		mMaps = new HashMap<Integer, Map<String,Object>>();
	}


	private class ViewHolder extends AbsViewHolder implements View.OnClickListener
	{
		View vCell;
		CheckBox cbx;
		ImageView ivCover;
		TextView tvName;
		TextView tvAuthor;
		TextView tvPress;
		TextView tvJoinTime;
		View vActionPadding;
		
		public ViewHolder(View view)
		{
			vCell = view.findViewById(R.id.vCell);
			cbx = (CheckBox) view.findViewById(R.id.cbx);
			ivCover = (ImageView) view.findViewById(R.id.ivCover);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
			tvPress = (TextView) view.findViewById(R.id.tvPress);
			tvJoinTime = (TextView) view.findViewById(R.id.tvJoinTime);
			vActionPadding = view.findViewById(R.id.vActionPadding);
			
			vCell.setOnClickListener(this);
			
		}

		@Override
		public void setValue(Map<String, Object> object)
		{
			// The tag carries the row's map to onClick.
			vCell.setTag(object);
			// A recycled row gets its checked state from mMaps by bookId.
			cbx.setChecked(mMaps.containsKey(JsonUtil.getItemInt(object, "bookId")));
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(object, "frontCover"), 150, 200), ivCover, HImageLoader.createOptions(0, 0));
			tvName.setText(JsonUtil.getItemString(object, "name"));
			
			String strAuthor=JsonUtil.getItemString(object, "author");
			tvAuthor.setText(strAuthor);
			tvAuthor.setVisibility(TextUtils.isEmpty(strAuthor)?View.GONE:View.VISIBLE);
			
			String strPress=JsonUtil.getItemString(object, "press");
			tvPress.setText(strPress);
			tvPress.setVisibility(TextUtils.isEmpty(strPress)?View.GONE:View.VISIBLE);

			// The padding view shows when the author or the press has text, and is hidden only
			// when both are empty.
			vActionPadding.setVisibility(!TextUtils.isEmpty(strPress) || !TextUtils.isEmpty(strAuthor)?View.VISIBLE:View.GONE);
			
			// Appends "加入" to the joinTime string as given.
			tvJoinTime.setText(JsonUtil.getItemString(object, "joinTime") + "加入");
		}

		@Override
		public void onClick(View v)
		{
			if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext()) && v.getTag() != null)
			{
				switch (v.getId())
				{
					case R.id.vCell:						
						if (v.getTag() != null) {
							final Map<String, Object> map=(Map<String, Object>) v.getTag();
							// Toggling only happens while the checkbox is enabled; a book already
							// in mMaps is removed, otherwise it is added with its map.
							if (cbx.isEnabled()) {
								if (mMaps.containsKey(JsonUtil.getItemInt(map, "bookId"))) {
									mMaps.remove(JsonUtil.getItemInt(map, "bookId"));
									cbx.setChecked(false);
								} else {
									mMaps.put(JsonUtil.getItemInt(map, "bookId"), map);
									cbx.setChecked(true);
								}
								// Sends the number of picked books to the hosting screen through
								// its static instance, which has to be set while this list is
								// shown.
								DeleteToReadBookActivity.deleteToReadBookActivity.setRigthNav(mMaps != null && mMaps.size() > 0 ? mMaps.size() : 0);
							} 
						}
						break;
						
					default:
						break;
				}
			}
		}
		
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_delbook_toread;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view)
	{
		return new ViewHolder(view);
	}

}
