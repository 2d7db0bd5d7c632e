/*
 * Shows a column's notes as a checkable list so the user can pick which to remove. The shared
 * state is mMaps, which holds the picked notes keyed by their pk. setValue ticks each row's
 * checkbox from it. A tap on a row adds or removes that note, then reports the number picked to
 * the static DeleteNoteForColumnActivity instance. Rows show an optional first picture, title,
 * summary, and vote and reply counts.
 */
package com.zensavia.readingclub.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.specialtopics.DeleteNoteForColumnActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

/***
 * 删除专栏笔记的选择列表
 */
@SuppressLint("UseSparseArrays") public class DeleteNoteForColumnAdapter extends BaseListAdapter<Map<String, Object>> {
	
	/** 选中的View map 类型 */
	public final Map<Integer, Map<String,Object>> mMaps;
	/**
	 * The selection starts empty for each adapter; entries survive rebinding because they are
	 * keyed by note pk, not by list position.
	 */
	public DeleteNoteForColumnAdapter() {
		mMaps = new HashMap<Integer, Map<String,Object>>();
	}


	private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
		View vCell;
		CheckBox cbx;
		ImageView ivFirstPicture;
		TextView tvTitle, tvSummary, tvVote, tvReply;
		LinearLayout llReply;

		public ViewHolder(View view) {
			vCell = view.findViewById(R.id.vCell);
			cbx = (CheckBox) view.findViewById(R.id.cbx);
			ivFirstPicture = (ImageView) view
					.findViewById(R.id.ivFirstPicture);
			tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tvSummary = (TextView) view.findViewById(R.id.tvSummary);
			tvVote = (TextView) view.findViewById(R.id.tvVote);
			tvReply = (TextView) view.findViewById(R.id.tvReply);
			llReply = (LinearLayout) view.findViewById(R.id.llReply);

			vCell.setOnClickListener(this);
		}

		@Override
		public void setValue(Map<String, Object> object) {
			// The row's map is kept as the tag that onClick reads back.
			vCell.setTag(object);
			String imgurl = JsonUtil.getItemString(object, "firstPictureUrl");
			ivFirstPicture.setVisibility(TextUtils.isEmpty(imgurl) ? View.GONE
					: View.VISIBLE);
			if (!TextUtils.isEmpty(imgurl)) {
				HImageLoader.displayImage(imgurl, ivFirstPicture,	HImageLoader.createOptions(0, 0));
			}

			// A recycled row takes its checked state from mMaps, not from the previous row.
			cbx.setChecked(mMaps.containsKey(JsonUtil.getItemInt(object, "pk")));
			tvTitle.setText(JsonUtil.getItemString(object, "title")); // 标题
			tvSummary.setText(JsonUtil.getItemString(object, "summary")); // 摘要

			int voteCount = JsonUtil.getItemInt(object, "voteCount");
			int replyCount = JsonUtil.getItemInt(object, "replyCount");
			// The counts line is hidden when both counts are zero; otherwise bindIcon hides just
			// the zero one, e.g. 3 votes and 0 replies shows only "3" on the vote label.
			if (voteCount > 0 || replyCount > 0) {
				llReply.setVisibility(View.VISIBLE);
				bindIcon(voteCount, tvVote);
				bindIcon(replyCount, tvReply);
			} else {
				llReply.setVisibility(View.GONE);
			}
		}

		private void bindIcon(int count, TextView tv) {
			tv.setText(count > 0 ? count + "" : "");
			tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onClick(View v) {
			if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())
					&& v.getTag() != null) {
				switch (v.getId()) {
				case R.id.vCell:
					if (v.getTag() != null) {
						final Map<String, Object> map = (Map<String, Object>)(v.getTag());
						// Taps toggle only while the checkbox is enabled.
						if (cbx.isEnabled()) {
							int pk = JsonUtil.getItemInt(map, "pk");
							// A second tap on the same note removes it, so each pk is in mMaps at
							// most once.
							if (mMaps.containsKey(pk)) {
								mMaps.remove(pk);
								cbx.setChecked(false);
							} else {
								mMaps.put(pk, map);
								cbx.setChecked(true);
							}
							
							// Reports how many notes are picked to the hosting screen through its
							// static instance, which has to be set while this list is shown.
							DeleteNoteForColumnActivity.deleteNoteForColumnActivity.setRigthNav
							(mMaps != null && mMaps.size() > 0 ? mMaps.size() : 0);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}


	@Override
	protected int getLayoutId() {
		return R.layout.adapter_delnote_for_column;
	}

}
