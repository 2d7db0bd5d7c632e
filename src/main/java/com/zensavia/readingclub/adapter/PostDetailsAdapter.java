/*
 * Binds one discussion post (a map of server fields) into a list row: title, author, date, reply
 * count, avatar and an optional first picture. The adapter supplies the row layout and creates a
 * ViewHolder per row, and BaseListAdapter calls setValue with each row's map. The holder keeps
 * that map in item so its click handlers can read the post's pk (open the post) or userId (author
 * avatar and name).
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

public class PostDetailsAdapter extends BaseListAdapter<Map<String, Object>> {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_topic_detail_item;
	}

	@Override
	protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(
			View v) {
		return new ViewHolder(v);
	}

	/**
	 * The holder is bound once to a recycled row view and rebound through setValue, so every
	 * branch in setValue sets each view's state rather than relying on what a previous post left
	 * behind.
	 */
	protected class ViewHolder extends AbsViewHolder implements
			View.OnClickListener {
		public TextView titleTV;
		TextView nameTV, dateTV;
		ImageView replyIV, imageIV, headIV;
		TextView replyTV;

		/**
		 * Set by setValue and read later by the click handlers, which therefore act on whichever
		 * post the row currently shows.
		 */
		Map<String, Object> item;

		public ViewHolder(View v) {
			super();
			replyIV = (ImageView) v.findViewById(R.id.icon_reply);
			imageIV = (ImageView) v.findViewById(R.id.image);
			headIV = (ImageView) v.findViewById(R.id.head);
			replyTV = (TextView) v.findViewById(R.id.reply_num);
			titleTV = (TextView) v.findViewById(R.id.title);
			nameTV = (TextView) v.findViewById(R.id.name);
			dateTV = (TextView) v.findViewById(R.id.date);
			// Tapping anywhere else on the row opens the post by its pk, passing -1 and an empty
			// string as the remaining launch arguments.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//跳转到话题详情
					DiscussDetailsActivity.launch(v.getContext(),
							DiscussDetailsActivity.class,
							JsonUtil.getItemInt(item, "pk"), -1, "");
				}
			});
			// Name and avatar share one listener, and onClick tells them apart by view id.
			nameTV.setOnClickListener(this);
			headIV.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.head:
			case R.id.name:
				// Guards against a tap before setValue has run or after it was given null.
				if (item != null)
					onIconClick(view.getContext(),JsonUtil.getItemInt(item,"userId"));
				break;
			}
		}

		@Override
		public void setValue(Map<String, Object> t) {
			item = t;
			if (item != null) {
				// The icon changes with the reply count: 0 gets the plain icon and 1 or more gets
				// the "has replies" icon.
				if (JsonUtil.getItemInt(item, "replyCount") > 0) {
					replyIV.setBackgroundResource(R.drawable.read_topic_reply_have);
				} else {
					replyIV.setBackgroundResource(R.drawable.read_topic_reply);
				}
				// Concatenating with "" turns the int into text, so a post with no replies shows
				// "0".
				replyTV.setText(JsonUtil.getItemInt(item, "replyCount") + "");
				titleTV.setText(JsonUtil.getItemString(item, "title"));
				nameTV.setText(JsonUtil.getItemString(item, "userName"));
				dateTV.setText(JsonUtil.getItemString(item, "sortTimeDisplayString"));
				setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);
				//话题图片
				List<Map<String, Object>> pItems = JsonUtil.jsonToList(JsonUtil.getItemString(item, "pictureInfoArrayJson"));
				// Only the first picture is shown, as an 80-pixel square thumbnail; a missing,
				// empty or unparseable list hides the image so no thumbnail from a recycled row
				// remains.
				if(pItems!=null&&pItems.size()>0)
				{
					imageIV.setVisibility(View.VISIBLE);
					HImageLoader.displayImage(HImageLoader.getSquareImgUrl(JsonUtil.getItemString(pItems.get(0), "fileName"), 80), imageIV,  HImageLoader.createOptions(0, 0));
				}else {
					imageIV.setVisibility(View.GONE);
				}
			}
		}
	}
}
