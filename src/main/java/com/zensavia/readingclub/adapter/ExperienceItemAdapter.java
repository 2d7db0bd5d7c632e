/*
 * Binds learning-summary rows from maps and handles their taps with one listener shared by every
 * row. Each bound item is stored as a tag on the row, head and name views, and onClick reads it
 * back. Head or name opens the author's page; any other tagged view opens the summary by its pk.
 * When the adapter is built with a learning-group id above 0, the level label is hidden.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.togetherread.SingleExperienceActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**
 * Rows of learning summaries (学习小结). Inside a learning group (learningGroupId > 0) the level is
 * known and not shown; elsewhere each row names its level.
 */
public class ExperienceItemAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	/**
	 * 0 or less means the rows come from outside a single group.
	 */
	private final int mLearningGroupId;

	public ExperienceItemAdapter(int learningGroupId) {
		mLearningGroupId = learningGroupId;
	}

	@Override
	public void onClick(View v) {
		// Tags are set even for a null item, so a tap on such a row does nothing.
		if (v.getTag(R.id.tag_id) == null) {
			return;
		}
		Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
		switch (v.getId()) {
		case R.id.ivHead:
		case R.id.tvName:
			onIconClick(v.getContext(), JsonUtil.getItemInt(map, "userId"));
			break;
		default:
			SingleExperienceActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "", 0);
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_experience_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	private class ViewHolder extends AbsViewHolder {
		View viewItem;
		ImageView ivHead;
		TextView tvName, tvDate, tvTitle, tvLevel, tvContent, tvPraiseNum, tvComment;

		public ViewHolder(View view) {
			viewItem = view.findViewById(R.id.view_item);
			ivHead = (ImageView) view.findViewById(R.id.ivHead);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvDate = (TextView) view.findViewById(R.id.tvDate);
			tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tvLevel = (TextView) view.findViewById(R.id.tvLevel);
			tvContent = (TextView) view.findViewById(R.id.tvContent);
			tvPraiseNum = (TextView) view.findViewById(R.id.tvPraiseNum);
			tvComment = (TextView) view.findViewById(R.id.tvComment);
			// The adapter itself listens for every row; the item travels in the view tag, not in
			// the holder.
			viewItem.setOnClickListener(ExperienceItemAdapter.this);
			ivHead.setOnClickListener(ExperienceItemAdapter.this);
			tvName.setOnClickListener(ExperienceItemAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			viewItem.setTag(R.id.tag_id, item);
			ivHead.setTag(R.id.tag_id, item);
			tvName.setTag(R.id.tag_id, item);
			if (item != null) {
				setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil.getItemString(item, "userPicture"), ivHead, 0, 0);
				tvName.setText(JsonUtil.getItemString(item, "userName"));
				tvDate.setText(JsonUtil.getItemString(item, "createDate"));
				tvTitle.setText(JsonUtil.getItemString(item, "title"));
				// Hidden inside a group. When shown it reads "code: title", so code "2" and title
				// "Intermediate" give "2: Intermediate".
				tvLevel.setVisibility(mLearningGroupId > 0 ? View.GONE : View.VISIBLE);
				tvLevel.setText(String.format("%s: %s", JsonUtil.getItemString(item, "learningGroupLevelCode"),
						JsonUtil.getItemString(item, "learningGroupLevelTitle")));
				tvContent.setText(JsonUtil.getItemString(item, "content"));
				// The praise count is drawn as already praised when vote equals 1.
				BookUtils.bindVoteNum(tvPraiseNum, JsonUtil.getItemInt(item, "vote") == 1,
						JsonUtil.getItemInt(item, "voteCount"));
				BookUtils.bindCommentNum(tvComment, JsonUtil.getItemInt(item, "commentCount"));
			}
		}
	}
}
