/*
 * Binds reply-message rows, each a map of fields, into a list item showing avatar, name, text and
 * time, and routes taps on them. Taps on the avatar or name open that user's profile page. Taps on
 * the row or the reply label open login when no user id is set. Otherwise they pass the row's map
 * to whichever of four detail screens currently has a static instance. The holder keeps the last
 * bound map so that click handling works from the data that was shown.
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
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.activity.tabreading.SingleReadingActivity;
import com.zensavia.readingclub.activity.togetherread.SingleExperienceActivity;
import com.zensavia.readingclub.activity.togetherread.SingleNotesActivity;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;

import java.util.Map;

/**
 * 回复消息
 */
@SuppressLint("SimpleDateFormat")
public class CommentReplyAdapter extends BaseListAdapter<Map<String, Object>>{
	
	/**
	 * Holds one row's views and is the click listener for all four tappable views, so onClick
	 * tells them apart by view id.
	 */
	private class ViewHolder extends AbsViewHolder implements View.OnClickListener{
		ImageView ivHead;
		TextView tvName;
		TextView tvInfo;
		TextView tvTime;
		TextView tvReply;
		/**
		 * The last map bound by setValue; it stays null until a non-null map is bound, and the
		 * click branches do nothing while it is null.
		 */
		Map<String, Object> item;
		public ViewHolder(View view) {
			ivHead = (ImageView) view.findViewById(R.id.ivHead);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvInfo = (TextView) view.findViewById(R.id.tvInfo);
			tvTime = (TextView) view.findViewById(R.id.tvTime);
			tvReply = (TextView) view.findViewById(R.id.tvReply);

			ivHead.setOnClickListener(this);
			tvName.setOnClickListener(this);
			view.findViewById(R.id.view_item).setOnClickListener(this);
			tvReply.setOnClickListener(this);
		}

		@Override
		public void setValue(Map<String, Object> object) {
			if(object != null) {
				item = object;
				setIcon(JsonUtil.getItemInt(object, "userId"), JsonUtil.getItemString(object, "userPicture"), ivHead, 0, 0);
				tvName.setText(JsonUtil.getItemString(object, "userName"));
				String content = JsonUtil.getItemString(object, "content");
				String atuser = JsonUtil.getItemString(object, "atUserName");
				// Prefixes the addressee, e.g. atUserName "A" and content "ok" give "@A：ok"; there
				// is no prefix when atUserName is empty or equals MainActivity.userId.
				if(!TextUtils.isEmpty(atuser) && !MainActivity.userId.equals(atuser)) {
					content = "@" + atuser + "：" + content;
				}
				tvInfo.setText(content);
				tvTime.setText(JsonUtil.getItemString(object, "createTimeDisplayString"));
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvName:
			case R.id.ivHead:
				if(item != null) {
					OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "userId"));
				}
				break;
			case R.id.tvReply:
			case R.id.view_item:
				if(item != null) {
					// With no logged-in user id (empty or zero) the tap opens login instead and
					// nothing is forwarded.
					if(StringUtil.isEmptyOrZero(MainActivity.userId)) {
						MainActivity.mainActivity.toLogin((BaseActivity)v.getContext());
						return;
					}
					// Each non-null screen instance gets the call, not just the first; the flag is
					// true only for taps on the reply label.
					if(SingleBookCommentActivity.singleBookCommentActivity != null) {
						SingleBookCommentActivity.singleBookCommentActivity.itemClickAction(item, v.getId() == R.id.tvReply);
					}
					if(SingleReadingActivity.singleReadingActivity != null) {
						SingleReadingActivity.singleReadingActivity.itemClickAction(item, v.getId() == R.id.tvReply);
					}
					if(SingleExperienceActivity.singleExperienceActivity != null) {
						SingleExperienceActivity.singleExperienceActivity.itemClickAction(item, v.getId() == R.id.tvReply);
					}
					if(SingleNotesActivity.singleNotesActivity != null) {
						SingleNotesActivity.singleNotesActivity.itemClickAction(item, v.getId() == R.id.tvReply);
					}
				}
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_comment_reply_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

}
