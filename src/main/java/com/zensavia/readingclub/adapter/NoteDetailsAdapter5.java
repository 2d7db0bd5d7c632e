/*
 * Fills each list row from a note map with its title, summary, author name, avatar, and view, vote
 * and reply counters. setViewHolder wraps a row view in a ViewHolder, and its setValue keeps the
 * map so that later taps can read "pk" and "userId". A tap on the row opens WebNoteActivity by
 * "pk", and a tap on the avatar or name goes to onIconClick with "userId". Each handler first
 * returns early unless ExitUtil reports the hosting BaseActivity as the current page.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**
 * 共读笔记，带有评论，赞，阅读数的列表
 */
public class NoteDetailsAdapter5 extends BaseListAdapter<Map<String, Object>> {


	@Override
	protected int getLayoutId() {
		return R.layout.adapter_note_detail_item5;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	protected class ViewHolder extends AbsViewHolder implements View.OnClickListener{
		public TextView titleTV;
		TextView contentTV;
		ImageView headIV;
		TextView tvView,goodTV,nameTV,commentTV;
		View typeTalks;
		/**
		 * The row map from the last setValue, read by both click handlers. It stays null until the
		 * first bind.
		 */
		Map<String,Object> item;
		public ViewHolder(final View view) {
			headIV = (ImageView) view.findViewById(R.id.head);
			goodTV = (TextView) view.findViewById(R.id.good);
			commentTV = (TextView) view.findViewById(R.id.comment);
			tvView = (TextView) view.findViewById(R.id.tvView);
			nameTV = (TextView) view.findViewById(R.id.name);
			contentTV = (TextView) view.findViewById(R.id.content);
			titleTV = (TextView) view.findViewById(R.id.title);
			typeTalks = view.findViewById(R.id.type_talks);
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast assumes the row sits in a BaseActivity. Taps are ignored while that
					// activity is not the current page.
					if(!ExitUtil.getInstance().isCurrentPage((BaseActivity)v.getContext())) return;
					WebNoteActivity.launch(view.getContext(), JsonUtil.getItemInt(item, "pk"));
				}
			});
			nameTV.setOnClickListener(this);
			headIV.setOnClickListener(this);
		}
		@Override
		public void onClick(View v) {
			if(!ExitUtil.getInstance().isCurrentPage((BaseActivity)v.getContext())) return;
			switch (v.getId()) {
			case R.id.head:
			case R.id.name:
				if(item!=null){
					onIconClick(v.getContext(), JsonUtil.getItemInt(item, "userId"));
				}
				break;
			default:
				break;
			}
		}
		@Override
		public void setValue(Map<String, Object> item) {
			// The map is stored before the null check, so a null row also clears the map the
			// handlers use, while the views keep their previous text.
			this.item = item;
			if(item==null) return;
			titleTV.setText(JsonUtil.getItemString(item, "title"));
			contentTV.setText(JsonUtil.getItemString(item, "summary"));
			nameTV.setText(JsonUtil.getItemString(item, "userName"));
			int viewCount = JsonUtil.getItemInt(item, "viewCount");
			int voteCount = JsonUtil.getItemInt(item, "voteCount");
			int commentCount = JsonUtil.getItemInt(item, "replyCount");
			bindIcon(viewCount, tvView);
			bindIcon(voteCount, goodTV);
			bindIcon(commentCount, commentTV);
			// The counter strip shows when any count is positive. For example, 0 views, 0 votes
			// and 2 replies keep it visible with only the reply counter shown.
			typeTalks.setVisibility(viewCount>0 || voteCount>0 || commentCount > 0 ?View.VISIBLE:View.GONE);
			setIcon(JsonUtil.getItemInt(item, "userId"),JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);
		}
		
		/**
		 * A positive count is shown as its number. Zero or a negative count empties and hides the
		 * view.
		 */
		private void bindIcon(int count,TextView tv){
			tv.setText(count>0?count+"":"");
			tv.setVisibility(count>0?View.VISIBLE:View.GONE);
		}
	}


}
