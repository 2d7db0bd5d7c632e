/*
 * Binds the replies under a book-exchange offer, one map per reply, and routes taps on them.
 * Tapping the head or name opens that user's page. Tapping the row or its reply button hands the
 * reply to the open SingleExchangeBookActivity, or first sends a signed-out user to login. The
 * holder keeps the bound map so its click handler can read it.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.exchangebook.SingleExchangeBookActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;

import java.util.Map;

/**
 * 换书意向下的讨论。点一行或"回复"交给 SingleExchangeBookActivity：回复该用户，或删除自己的讨论。
 */
public class ExchangeBookReplyAdapter extends BaseListAdapter<Map<String, Object>> {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_readbook_reply_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View v) {
		return new ViewHolder(v);
	}

	private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
		ImageView ivHead;
		TextView tvName, tvInfo, tvTime, tvReply;
		Map<String, Object> item;

		public ViewHolder(View v) {
			ivHead = (ImageView) v.findViewById(R.id.ivHead);
			tvName = (TextView) v.findViewById(R.id.tvName);
			tvInfo = (TextView) v.findViewById(R.id.tvInfo);
			tvTime = (TextView) v.findViewById(R.id.tvTime);
			tvReply = (TextView) v.findViewById(R.id.tvReply);
			ivHead.setOnClickListener(this);
			tvName.setOnClickListener(this);
			tvReply.setOnClickListener(this);
			v.setOnClickListener(this);
		}

		@Override
		public void setValue(Map<String, Object> t) {
			if (t != null) {
				item = t;
				setIcon(JsonUtil.getItemInt(t, "userId"), JsonUtil.getItemString(t, "userPicture"), ivHead, 0, 0);
				tvName.setText(JsonUtil.getItemString(t, "userName"));
				String content = JsonUtil.getItemString(t, "content");
				String atUser = JsonUtil.getItemString(t, "atUserName");
				if (!TextUtils.isEmpty(atUser)) {
					// A reply addressed to someone is shown as "@name：text".
					content = "@" + atUser + "：" + content;
				}
				tvInfo.setText(content);
				tvTime.setText(ReadBookReplyAdapter.getDate(JsonUtil.getItemString(t, "createTime")));
			}
		}

		@Override
		public void onClick(View v) {
			// Null until a non-null item has been bound.
			if (item == null) {
				return;
			}
			switch (v.getId()) {
			case R.id.tvName:
			case R.id.ivHead:
				OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "userId"));
				break;
			default:
				// The tap is dropped when that screen is not alive.
				if (SingleExchangeBookActivity.singleExchangeBookActivity != null) {
					if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
						MainActivity.mainActivity.toLogin((BaseActivity) v.getContext());
					} else {
						// The second argument is true only for the reply button and false for a
						// tap elsewhere on the row.
						SingleExchangeBookActivity.singleExchangeBookActivity.itemClickAction(item, v.getId() == R.id.tvReply);
					}
				}
				break;
			}
		}
	}
}
