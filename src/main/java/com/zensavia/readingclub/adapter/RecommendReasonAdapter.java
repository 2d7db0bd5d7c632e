/*
 * Shows the reasons people gave for a book, one row per map: the author's avatar plus a single
 * HTML-styled line with the user name in blue, a grey label, then the reason text. The row's map
 * is stored on the avatar under R.id.tag_id, and onClick reads it back with that key to open that
 * user's profile.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**
 * 推荐理由(赞同理由or反对理由)
 */
public class RecommendReasonAdapter extends BaseListAdapter<Map<String, Object>>implements View.OnClickListener
{

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.head:
		{
			if (v.getTag(R.id.tag_id) == null)
			{
				return;
			}
			int userId = JsonUtil.getItemInt((Map<String, Object>) v.getTag(R.id.tag_id), "userId");
			OtherPersonActivity.launch(v.getContext(), userId);
		}
			break;
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_recommend_reason;
	}

	@Override
	protected AbsViewHolder setViewHolder(View convertView)
	{
		return new ViewHolder(convertView);
	}

	@Override
	protected void setValue(AbsViewHolder holder, int position)
	{
		super.setValue(holder, position);
		Map<String, Object> map = getItem(position);
		if (map != null)
		{
			// The first row always gets the first-recommendation label, whatever its vote. Later
			// rows are labelled by vote; for example, position 3 with vote 0 reads "反对这本推荐：".
			boolean isFirst = position == 0 ? true : false;
			int vote = JsonUtil.getItemInt(map, "vote");
			String agree = vote == 1 ? "赞同" : "反对"; //1:赞同(like) 0:反对(hate)
			String content = isFirst ? "第一个推荐：" : String.format("%s这本推荐：", agree);
			String strReason = String.format("<font color='#21639a'>%s</font>" + " " + "<font color='#999999'>%s</font>%s",
					JsonUtil.getItemString(map, "userName"), content, JsonUtil.getItemString(map, "reason"));
			((ViewHolder) holder).tvcontent.setText(Html.fromHtml(strReason));

		}
	}

	protected class ViewHolder extends AbsViewHolder
	{
		ImageView headIV;
		TextView tvcontent;

		public ViewHolder(View view)
		{
			super();
			headIV = (ImageView) view.findViewById(R.id.head);
			tvcontent = (TextView) view.findViewById(R.id.tvcontent);
			headIV.setOnClickListener(RecommendReasonAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> item)
		{
			// Stored under a key rather than as the plain tag, and onClick reads it back with the
			// same R.id.tag_id key.
			headIV.setTag(R.id.tag_id, item);
			setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);

		}
	}
}
