/*
 * Shows replies to a comment: avatar, user name, reply text with an optional @-prefix, and a
 * relative timestamp. A tap on the row or the reply button hands the reply's map to whichever of
 * two static activity instances is set, passing false for a row tap and true for the reply button.
 * Avatar and name taps open the replier's profile. getDate is a static helper that turns the
 * server's timestamp string into a today/yesterday/date label.
 */
package com.zensavia.readingclub.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.CommonReplyActivity;
import com.zensavia.readingclub.activity.showpicture.SingleShowPictureActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class ReCommentItemAdapter extends BaseListAdapter<Map<String, Object>> {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_readbook_reply_item;
	}

	@Override
	protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(
			View v) {
		return new ViewHolder(v);
	}

	private class ViewHolder extends AbsViewHolder implements
			View.OnClickListener {
		ImageView ivHead;

		TextView tvName, tvInfo, tvTime;
		TextView tvReply;

		/**
		 * Holds the map from the last non-null setValue, so a null bind leaves the earlier reply
		 * in place for the click handlers.
		 */
		Map<String, Object> item;

		public ViewHolder(View v) {
			super();
			ivHead = (ImageView) v.findViewById(R.id.ivHead);
			tvName = (TextView) v.findViewById(R.id.tvName);

			tvInfo = (TextView) v.findViewById(R.id.tvInfo);
			tvTime = (TextView) v.findViewById(R.id.tvTime);
			tvReply = (TextView) v.findViewById(R.id.tvReply);

			ivHead.setOnClickListener(this);
			tvName.setOnClickListener(this);
			tvReply.setOnClickListener(this);

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The two activity checks are independent: if both static instances are set,
					// both receive the same reply.
					if (item != null
							&& CommonReplyActivity.commonReplyActivity != null)
						CommonReplyActivity.commonReplyActivity.itemClickAction(
								item, false);
					if (item != null
							&& SingleShowPictureActivity.singleShowPictureActivity != null)
						SingleShowPictureActivity.singleShowPictureActivity
								.itemClickAction(item, false);
				}
			});
		}

		@Override
		public void setValue(Map<String, Object> t) {
			if (t != null) {
				item = t;
				setIcon(JsonUtil.getItemInt(t, "userId"),
						JsonUtil.getItemString(t, "userPicture"), ivHead, 0, 0);
				tvName.setText(JsonUtil.getItemString(t, "userName"));

				String content = JsonUtil.getItemString(t, "content");
				String atuser = JsonUtil.getItemString(t, "atUserName");
				// The prefix is added unless atUserName is empty or equals MainActivity.userId;
				// with atUserName "Lin" and content "Agreed" the row shows "@Lin：Agreed".
				if (!TextUtils.isEmpty(atuser)
						&& !MainActivity.userId.equals(atuser)) {
					content = "@" + atuser + "：" + content;
				}
				tvInfo.setText(content);
				tvTime.setText(getDate(JsonUtil.getItemString(t, "createTime")));
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvName:
			case R.id.ivHead:
				if (item != null)
					OtherPersonActivity.launch(v.getContext(),
							JsonUtil.getItemInt(item, "userId"));
				break;
			case R.id.tvReply:
				if (item != null
						&& CommonReplyActivity.commonReplyActivity != null)
					CommonReplyActivity.commonReplyActivity.itemClickAction(
							item, true);
				if (item != null
						&& SingleShowPictureActivity.singleShowPictureActivity != null)
					SingleShowPictureActivity.singleShowPictureActivity
							.itemClickAction(item, true);
				break;
			}

		}

	}

	/**
	 * Returns "" for null input; the label chosen depends on the current clock, so the same
	 * timestamp can read differently later on.
	 */
	public static String getDate(String date) {
		String result = "";
		if (date != null) {
			long ctime = System.currentTimeMillis();
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			try {
				Date d1 = format.parse(date);
				long time = d1.getTime();
				// The time of day is set to 0 before comparing with now. A reply at 15:30 compares as
				// 00:00 of that day, so at 20:00 the same day the gap is 20 hours.
				time = DateUtils.startOfDay(time);
				SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
				// Both limits are int products that fit without overflow: 86,400,000 ms (24 h) and
				// 172,800,000 ms (48 h). A gap up to 24 h gives 今天 (today) plus the time; up to 48
				// h gives 昨天 (yesterday); anything older falls through to month.day.
				if (ctime - time <= 24 * 60 * 60 * 1000) {
					result = "今天" + format2.format(d1);
				} else if (ctime - time <= 24 * 60 * 60 * 2 * 1000) {
					result = "昨天" + format2.format(d1);
				} else {
					// Older replies get a zero-padded month and an unpadded day, such as "03.7
					// 09:15".
					result = new SimpleDateFormat("MM.d HH:mm").format(d1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A string that does not match the pattern falls back to the text before its first
				// space, and a string with no space is returned whole.
				result = date.split(" ")[0];
			}
		}
		return result;
	}
}
