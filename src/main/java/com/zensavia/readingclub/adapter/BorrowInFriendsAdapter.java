/*
 * Lists friends as avatar-and-name rows and hands row clicks to the listener supplied at
 * construction. Each row's clickable child is tagged with its friend record under tag_id, so that
 * listener can tell which friend was tapped.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class BorrowInFriendsAdapter extends BaseListAdapter<Map<String, Object>>
{
	private final View.OnClickListener	mListener;

	public BorrowInFriendsAdapter(View.OnClickListener listener)
	{
		super();
		this.mListener = listener;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_borrow_friends_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view)
	{
		return new ViewHolder(view);
	}

	protected class ViewHolder extends AbsViewHolder
	{
		View	        view;
		ImageView	headIV;
		TextView	nameTV;

		public ViewHolder(View view)
		{
			// Clicks are taken on the view_item child, not on the row root, and this field holds
			// that child.
			this.view = view.findViewById(R.id.view_item);
			headIV = (ImageView) view.findViewById(R.id.head);
			nameTV = (TextView) view.findViewById(R.id.name);
			this.view.setOnClickListener(mListener);
		}

		@Override
		public void setValue(Map<String, Object> map)
		{
			// The tag is refreshed on every bind so a recycled row reports its current friend.
			view.setTag(R.id.tag_id, map);
			setIcon(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "picture"), headIV, 0, 0);
			// Appending "" turns a missing userName into the text "null" instead of failing.
			nameTV.setText(map.get("userName") + "");
		}
	}
}
