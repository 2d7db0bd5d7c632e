/*
 * Lists the users who voted on a book list, one row each, showing an avatar, a name, an approve or
 * oppose icon and up to three of the user's children with their age and zodiac. The holder keeps
 * the bound map so a tap on the row can pass its userId to the inherited onIconClick. The child
 * entries are plain TextViews built inside llYears on each bind.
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

public class BooklistVoteUserAdapter extends BaseListAdapter<Map<String, Object>> {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_booklist_vote_user_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	
	/**
	 * Each holder is its own click listener and reads the map stored by the latest setValue.
	 */
	protected class ViewHolder extends AbsViewHolder implements View.OnClickListener {
		LinearLayout llView ;
		ImageView ivHead;
		TextView tvName;
		//宝宝信息
		LinearLayout llYears;
		TextView tvVoteType;
		
		/**
		 * The last bound map. It stays null until the first bind and after a null bind, and taps
		 * do nothing while it is null.
		 */
		Map<String, Object> item;
		
		public ViewHolder(View view) {
			super();
			llView = (LinearLayout) view.findViewById(R.id.view_item);
			ivHead = (ImageView) view.findViewById(R.id.ivHead);
			tvName = (TextView) view.findViewById(R.id.tvName);
			llYears = (LinearLayout) view.findViewById(R.id.llYears);
			tvVoteType = (TextView) view.findViewById(R.id.tvVoteType);
			
			llView.setOnClickListener(this);
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.view_item:
				if (item != null) {
					onIconClick(v.getContext(), JsonUtil.getItemInt(item, "userId"));
				}
				break;
			}
		}
		@Override
		public void setValue(Map<String, Object> item) {
			// Stored before the null check, so a null bind also clears the row's click target.
			this.item = item;
			if (item!=null) {
				// The avatar is loaded through the inherited setIcon, using the user's id and
				// picture.
				setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil.getItemString(item, "picture"), ivHead, 0, 0);
				tvName.setText(JsonUtil.getItemString(item, "userName"));
                int vote = JsonUtil.getItemInt(item, "vote");
                // A vote of 1 shows the approval icon; any other value, including 0, shows the
                // opposition icon.
                tvVoteType.setCompoundDrawablesWithIntrinsicBounds(tvVoteType.getResources().getDrawable(vote==1?R.drawable.booklist_approval_highlight:R.drawable.booklist_opposition_highlight), null, null, null);


                String childArrayJson = JsonUtil.getItemString(item, "childArrayJson");
                // childArrayJson is a JSON string inside the map and is parsed separately into
                // child maps.
                List<Map<String, Object>> childArray = JsonUtil.jsonToList(childArrayJson);
                // 复用的视图可能留有上一项的孩子信息
                llYears.removeAllViews();
                if (childArray != null && childArray.size() > 0) {
                    // Any exception while building the children is printed and ends the loop;
                    // entries already added stay on screen.
                    try {
                        int index = 0;
                        for (int i = 0; i < childArray.size(); i++) {
                            // Caps the entries at three. index counts the children added, and on
                            // the fourth pass it is 3, so setValue returns; nothing follows the
                            // loop, so returning here skips no later binding.
                            if (index > 2) {
                                return;
                            }
                            index++;
                            Map<String, Object> childMap = childArray.get(i);
                            TextView tv = new TextView(llYears.getContext());
                            tv.setSingleLine(true);
                            tv.setPadding(SystemUtils.dipToPixel(llYears.getContext(), 5), 0, 0, 0);
                            tv.setTextColor(llYears.getResources().getColor(R.color.gray));
                            tv.setTextSize(13.0F);
                            llYears.addView(tv);
                            // The age text comes from the child's age in months via DateUtils; the
                            // TextView is added to the layout before its text is set.
                            tv.setText(DateUtils.calculateReadingChildAge( JsonUtil.getItemInt(childMap,"ageInMonth")));
                            // JsonUtil.getZodiac picks the icon resource from the child's
                            // daughterOrSon flag and zodiac value.
                            Drawable left = llYears.getResources().getDrawable(JsonUtil.getZodiac(JsonUtil.getItemInt(childMap, "daughterOrSon"), JsonUtil.getItemInt(childMap, "zodiac")));
                            left.setBounds(0,0,left.getIntrinsicWidth(),left.getIntrinsicHeight());
                            tv.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
                            tv.setCompoundDrawablePadding(SystemUtils.dipToPixel(llYears.getContext(), 3));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
			}
		}
	}

}
