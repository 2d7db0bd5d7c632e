/*
 * Binds book-list summary rows, each a map of fields, into a card with cover images, title,
 * summary counts, age range, tags or creator, and update time. The adapter itself is the click
 * listener for every card. setValue stores the row's map as a tag on the card view, and onClick
 * reads that tag back to log an analytics event and open the list's detail screen with its pk and
 * type. Type 1 lists show tags on the third line; other types show who made them.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.tendcloud.tenddata.TCAgent;

import java.util.Map;

/**
 * @功能描述:通用书单适配类
 */
public class CommonBooklistAdapter extends BaseListAdapter<Map<String, Object>>
		implements View.OnClickListener {
	public CommonBooklistAdapter() {
		// The inherited width and height both become the pixel size of 30dp on the current screen.
		width = SystemUtils.dipToPixel(MyApplication.getApplication(), 30);
		height = width;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_item:
			// The tag is the map set in setValue; a row bound with null has a null tag, so taps on
			// it do nothing.
			if (v.getTag(R.id.tag_id) != null) {
				Map<String, Object> object = (Map<String, Object>) v
						.getTag(R.id.tag_id);
				int type = JsonUtil.getItemInt(object, "type");
				// Type 1 is logged under the public-list label, and any other type under the
				// personal-list label.
				TCAgent.onEvent(
						v.getContext(),
						type == 1 ? "公共书单"
								: "个人书单",
						"书单来了");
				BookListInfoActivity.launch(v.getContext(),
						JsonUtil.getItemInt(object, "pk"),
						JsonUtil.getItemInt(object, "type"));
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_common_booklist_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	protected class ViewHolder extends AbsViewHolder {
		View view;
		ImageView iv1;
		ImageView iv2;
		ImageView iv3;
		ImageView iv4;
		TextView tvTitle;
		TextView tv1;
		TextView tv2;
		TextView tv3;
		TextView tvTime;

		public ViewHolder(View view) {
			this.view = view.findViewById(R.id.view_item);
			iv1 = (ImageView) view.findViewById(R.id.iv1);
			iv2 = (ImageView) view.findViewById(R.id.iv2);
			iv3 = (ImageView) view.findViewById(R.id.iv3);
			iv4 = (ImageView) view.findViewById(R.id.iv4);
			tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tv1 = (TextView) view.findViewById(R.id.tv1);
			tv2 = (TextView) view.findViewById(R.id.tv2);
			tv3 = (TextView) view.findViewById(R.id.tv3);
			tvTime = (TextView) view.findViewById(R.id.tvTime);
			this.view.setOnClickListener(CommonBooklistAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> object) {
			// This is set before the null check, so a recycled card bound to null drops the
			// previous row's map and stops reacting to taps.
			view.setTag(R.id.tag_id, object);
			if (object != null) {
				String picstr = JsonUtil.getItemString(object, "frontCover");
				BookUtils.bindBooklistImage(picstr, iv1, iv2, iv3, iv4, 74);
				tvTitle.setText(JsonUtil.getItemString(object, "name"));
				int type = JsonUtil.getItemInt(object, "type");

				int userCount = JsonUtil.getItemInt(object, "recommendUserCount");
				int bookCount = JsonUtil.getItemInt(object, "bookCount");
				int favoriteCount = JsonUtil.getItemInt(object, "favoriteCount");
				int bookCommentCount = JsonUtil.getItemInt(object, "bookCommentCount");
				String summary = BookUtils.getBooklistSummary(type, userCount, bookCount,
						favoriteCount, bookCommentCount);
				BookUtils.setTextView(tv1, summary);

				String ownedAges = JsonUtil.getItemString(object, "ownedAges");
				if (!TextUtils.isEmpty(ownedAges)) {
					// A non-empty age range gets the "适合 " prefix; an empty one is passed on as
					// is.
					ownedAges = "适合 " + ownedAges;
				}
				BookUtils.setTextView(tv2, ownedAges);

				if (type == 1) {
					String ownedTags = JsonUtil.getItemString(object,
							"ownedTags");
					// Comma-separated tags are shown with middle dots, e.g. "a,b" becomes "a · b".
					ownedTags = TextUtils.isEmpty(ownedTags) ? "" : ownedTags
							.replace(",", " · ");
					BookUtils.setTextView(tv3, ownedTags);
				} else {
					String creatorName = JsonUtil.getItemString(object,
							"creatorName");
					// A creator name gets the "制作" suffix; an empty name gives an empty string.
					creatorName = TextUtils.isEmpty(creatorName) ? ""
							: creatorName + "制作";
					BookUtils.setTextView(tv3, creatorName);
				}

				String updateTime = JsonUtil.getItemString(object, "time");
				tvTime.setText(updateTime + "更新");
			}
		}

	}

}
