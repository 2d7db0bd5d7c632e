/*
 * Lists the users who joined a group, showing an avatar, name, join time and a strip of child
 * entries for each user. The ViewHolder binds each user map and stores it on the row container
 * under the R.id.adapter_item tag key. A tap on that container reads the map back and opens the
 * user's profile by "userId". The adapter itself is the click listener for every row. Rows whose
 * map is null keep their views unchanged.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SpaceUtils;

import java.util.Map;

public class JoinGroupUserAdapter extends BaseListAdapter<Map<String, Object>>
		implements View.OnClickListener {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_join_group_user_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	/**
	 * One row's views. viwItem is both the click target and the holder of the row's map.
	 */
	private class ViewHolder extends AbsViewHolder {
		ImageView ivHead;
		TextView tvName, tvTime;
		LinearLayout llchild,viwItem;

		public ViewHolder(View view) {
			ivHead = (ImageView) view.findViewById(R.id.ivHead);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvTime = (TextView) view.findViewById(R.id.tvTime);
			llchild = (LinearLayout) view.findViewById(R.id.llchild);
			viwItem = (LinearLayout) view.findViewById(R.id.view_item);
			// Every row container reports clicks to this adapter, which tells rows apart by the
			// map in the tag.
			viwItem.setOnClickListener(JoinGroupUserAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			if (item != null) {
				// onClick reads the map back from this same tag key.
				viwItem.setTag(R.id.adapter_item,item);
				int userId = JsonUtil.getItemInt(item, "userId");
				setIcon(userId, JsonUtil.getItemString(item, "userPicture"),
						ivHead, 0, 0);
				tvName.setText(JsonUtil.getItemString(item, "userName"));
				String strTime = JsonUtil.getItemString(item, "joinTime");
				tvTime.setText(strTime);
				// Fills llchild from the raw JSON string under "childArrayJson".
				SpaceUtils.createChildMonth(llchild,
						JsonUtil.getItemString(item, "childArrayJson"),2);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.view_item:
				// A row with no stored map ignores the tap. Otherwise the profile opens for the
				// map's "userId".
				if (view.getTag(R.id.adapter_item)!=null){
					Map<String, Object> map= (Map<String, Object>) view.getTag(R.id.adapter_item);
					OtherPersonActivity.launch(view.getContext(),
							JsonUtil.getItemInt(map, "userId"));
				}
			break;
		}
	}
}
