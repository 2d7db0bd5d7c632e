/*
 * Binds rows of users who voted on a book comment, each with an avatar, a name and a strip
 * describing their children. setValue keeps the item on the holder, so a later tap on the row can
 * pass that item's userId to onIconClick. The children strip is rebuilt from a JSON string each
 * time a row is bound.
 */
package com.zensavia.readingclub.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.List;
import java.util.Map;

public class SingleBookCommentVoteUserAdapter extends BaseListAdapter<Map<String, Object>> 
{
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_vote_user_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view)
	{
		return new ViewHolder(view);
	}

	protected class ViewHolder extends AbsViewHolder implements View.OnClickListener
	{
		ImageView ivHead;
		TextView tvName;
		LinearLayout llYears;
		View viwItem;
		/**
		 * Item last bound to this holder; it is null until setValue runs, and a tap before then
		 * does nothing.
		 */
		Map<String, Object> item;
		public ViewHolder(View view)
		{
			ivHead = (ImageView)view.findViewById(R.id.ivHead);
			tvName = (TextView)view.findViewById(R.id.tvName);
			llYears = (LinearLayout)view.findViewById(R.id.llYears);
			viwItem = view.findViewById(R.id.view_item);
			viwItem.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.view_item:
					if(item != null)
						onIconClick(v.getContext(), JsonUtil.getItemInt(item, "userId"));
					break;

				default:
					break;
			}
			
		}

		@Override
		public void setValue(Map<String, Object> v)
		{
			item = v;
			if(item != null)
			{
				//头像
				setIcon(
						JsonUtil.getItemInt(item, "userId"),
						JsonUtil.getItemString(item, "picture"),
						ivHead,
						0, 0);
				tvName.setText(JsonUtil.getItemString(item, "userName"));
				// The children arrive as a JSON string inside the item and are parsed into a list
				// of maps; a null or empty list leaves the strip empty.
				String childArrayJson = JsonUtil.getItemString(item, "childArrayJson");
				List<Map<String, Object>> childArray = JsonUtil.jsonToList(childArrayJson);
				// The strip is cleared before the size check, so a recycled row whose user has no
				// children drops the previous row's entries.
				llYears.removeAllViews();
				if(childArray != null && childArray.size() > 0)
				{
					try
					{
						llYears.removeAllViews();
						for (int i = 0; i < childArray.size(); i++)
						{
							Map<String, Object> childMap = childArray.get(i);
							// Each child gets one single-line gray TextView, left-padded 5dp,
							// whose text is the age built from ageInMonth.
							TextView tv = new TextView(llYears.getContext());
							tv.setSingleLine(true);
							tv.setPadding(SystemUtils.dipToPixel(llYears.getContext(), 5), 0, 0, 0);
							tv.setTextColor(llYears.getResources().getColor(R.color.gray));
							llYears.addView(tv);
							tv.setText(DateUtils.calculateReadingChildAge(
									JsonUtil.getItemInt(childMap, "ageInMonth")));
							
							// The left icon is chosen from the child's daughterOrSon and zodiac
							// values and sized to its intrinsic bounds.
							Drawable left = llYears.getResources().getDrawable(
									JsonUtil.getZodiac(
											JsonUtil.getItemInt(childMap, "daughterOrSon"), 
											JsonUtil.getItemInt(childMap, "zodiac")));
							left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
							tv.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
							tv.setCompoundDrawablePadding(SystemUtils.dipToPixel(llYears.getContext(), 3));
						}
					}
					catch (Exception e)
					{
						// Any exception stops the loop, and the children already added stay on
						// screen.
						e.printStackTrace();
					}
				}
			}
		}
	}

}
