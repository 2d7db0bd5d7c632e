/*
 * Shows replies in a book's reading discussion using the same row layout as the comment-reply
 * list. Row and reply-button taps pass the reply's map to the static SingleReadBookActivity
 * instance, with false for a row tap and true for the reply button. A user without a valid
 * MainActivity.userId is first sent to login, so an action is only handed over for a logged-in
 * user. Avatar and name taps open the replier's profile, and the static getDate labels the
 * timestamp as today, yesterday or a short date.
 */
package com.zensavia.readingclub.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.activity.tabreading.SingleReadBookActivity;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class ReadBookReplyAdapter extends BaseListAdapter<Map<String, Object>> {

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
		 * Set only when setValue receives a non-null map; the click handlers read it to know which
		 * reply the row shows.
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
					// Nothing happens unless a reply is bound and the reading activity instance
					// exists; only then is the login state checked.
					if (item != null && SingleReadBookActivity.singleReadBookActivity != null){
						if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
							// The login flow starts from the row's context, which must be a
							// BaseActivity for the cast to succeed.
							MainActivity.mainActivity.toLogin((BaseActivity) v.getContext());
						}else
							SingleReadBookActivity.singleReadBookActivity.itemClickAction(item,false);
					}
				}
			});
		}

		@Override
		public void setValue(Map<String, Object> t) {
			if (t != null) {
				item = t;
				setIcon(JsonUtil.getItemInt(t, "userId"),JsonUtil.getItemString(t, "userPicture"), ivHead, 0, 0);
				tvName.setText(JsonUtil.getItemString(t, "userName"));

				String content = JsonUtil.getItemString(t, "content");
				String atuser = JsonUtil.getItemString(t, "atUserName");
				// The @-prefix is skipped when atUserName is empty or equals MainActivity.userId;
				// otherwise "@name：" goes in front of the content.
				if (!TextUtils.isEmpty(atuser)
						&& !MainActivity.userId.equals(atuser))
					content = "@" + atuser + "：" + content;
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
					OtherPersonActivity.launch(v.getContext(),JsonUtil.getItemInt(item, "userId"));
				break;
			case R.id.tvReply:
				// Same login gate as the row tap, but passes true so the activity can tell a
				// reply-button tap apart from a row tap.
				if (item != null	&& SingleReadBookActivity.singleReadBookActivity != null){
					if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
						MainActivity.mainActivity.toLogin((BaseActivity) v.getContext());
					} else
						SingleReadBookActivity.singleReadBookActivity.itemClickAction(item, true);
				}
				break;
			}

		}

	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" and labels the result against the current time; null input
	 * returns "".
	 */
	public static String getDate(String date) {
		String result = "";
		if (date != null) {
			long ctime = System.currentTimeMillis();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date d1 = format.parse(date);
				long time = d1.getTime();
				// With the time of day cleared, a reply at 23:10 compares as 00:00 of its day, so
				// checked at 08:00 the next day the gap is 32 hours and the label is 昨天.
				time = DateUtils.startOfDay(time);
				SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
				// The limits are 86,400,000 ms and 172,800,000 ms; these labels put a space before
				// the time, giving "今天 14:05", and a reply older than 48 h uses month.day instead.
				if (ctime - time <= 24 * 60 * 60 * 1000) {
					result = "今天 " + format2.format(d1);
				} else if (ctime - time <= 24 * 60 * 60 * 2 * 1000) {
					result = "昨天 " + format2.format(d1);
				} else {
					// Neither month nor day is padded here, so the label reads like "3.7 09:15".
					result = new SimpleDateFormat("M.d HH:mm").format(d1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// If parsing fails, the label is the text up to the first space, which for a
				// date-time string is its date part.
				result = date.split(" ")[0];
			}
		}
		return result;
	}
}
