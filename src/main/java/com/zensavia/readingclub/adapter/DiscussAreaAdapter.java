/*
 * Binds discussion-area rows. Each row shows an area's name, latest topic title, icon and today's
 * activity count. A special entry whose pk is -1 shows only a "more" label instead. Tapping that
 * entry opens the more-topics screen, and tapping any other row opens topic details for its pk,
 * using the item kept by the last setValue call.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabdiscuss.MoreTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.TopicDetailsActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class DiscussAreaAdapter extends BaseListAdapter<Map<String, Object>> {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_discuss_area_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	private class ViewHolder extends AbsViewHolder {
		TextView titleTV, contentTV, countTV, moreTV;
		ImageView headIV;
		View llItem, viewSplit;
		/**
		 * Set by setValue so that the click listener, created once per reused view, acts on the
		 * row currently shown.
		 */
		Map<String, Object> item;

		public ViewHolder(View view) {
			headIV = (ImageView) view.findViewById(R.id.image);
			titleTV = (TextView) view.findViewById(R.id.title);
			viewSplit = view.findViewById(R.id.viewSplit);
			contentTV = (TextView) view.findViewById(R.id.content);
			countTV = (TextView) view.findViewById(R.id.count);
			llItem = view.findViewById(R.id.ll_item);
			moreTV = (TextView) view.findViewById(R.id.tv_more_discuss);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item != null) {
						int pk = JsonUtil.getItemInt(item, "pk");
						// pk -1 marks the "more" entry
						if (pk == -1) {
							MoreTopicActivity.launch(v.getContext(),
									MoreTopicActivity.class);
						} else {
							TopicDetailsActivity.launch(view.getContext(),
									TopicDetailsActivity.class, pk);
						}
					}
				}
			});
		}

		@Override
		public void setValue(Map<String, Object> item) {
			this.item = item;
			int pk = JsonUtil.getItemInt(item, "pk");
			if (pk == -1) {
				// The more entry hides the normal row body and shows only the separator and the
				// more label.
				llItem.setVisibility(View.GONE);
				viewSplit.setVisibility(View.VISIBLE);
				moreTV.setVisibility(View.VISIBLE);
			} else {
				llItem.setVisibility(View.VISIBLE);
				moreTV.setVisibility(View.GONE);
				titleTV.setText(JsonUtil.getItemString(item, "name"));
				contentTV.setText(JsonUtil.getItemString(item,
						"latestTopicTitle"));
				contentTV.setVisibility(View.VISIBLE);
				headIV.setVisibility(View.VISIBLE);
				int visibility = JsonUtil.getItemInt(item, "visibility");
				// The separator shows only when the item's visibility field equals 1.
				viewSplit.setVisibility(visibility == 1 ? View.VISIBLE : View.GONE);
				int count = JsonUtil
						.getItemInt(item, "todayTopicAndReplyCount");
				// The badge is hidden for zero, e.g. a count of 3 shows "3" and a count of 0 shows
				// nothing.
				countTV.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
				countTV.setText(String.format("%d", count));
				// Loads the area icon as a square image of size 80.
				HImageLoader.displayImage(HImageLoader.getSquareImgUrl(
						JsonUtil.getItemString(item, "icon"), 80), headIV,
						HImageLoader.createOptions(0, 0));
			}
		}

	}

}
