/*
 * Renders replies to a note: the author's avatar, name and display date, the reply text, and a
 * quoted line with the replied-to user's name and text. Each ViewHolder keeps its row map. It
 * sends row taps, reply-button taps and long presses on the reply text to the static
 * NoteReplyActivity.noteReplyActivity, and does nothing while that field is null. Taps on the
 * avatar, name or quoted line open OtherPersonActivity for the row's "userId". Both texts are
 * HTML-escaped before Html.fromHtml, so markup in the content appears as literal characters; only
 * the fixed font tag around the quoted name takes effect.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.note.NoteReplyActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**回复笔记的adapter*/
public class NoteReplyDetailAdapter extends BaseListAdapter<Map<String, Object>>{

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_note_reply_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	/**回复笔记的viewHolder*/
	private class ViewHolder extends AbsViewHolder implements View.OnClickListener{
		ImageView headIV;
		TextView replyTV,quoteTV,nameTV,dateTV;
	    /**
	     * Set only when setValue gets a non-null map, so a null row leaves the previous row's map
	     * in place for the listeners.
	     */
	    Map<String,Object> item;
		public ViewHolder(View view) {
			headIV = (ImageView) view.findViewById(R.id.head);
			replyTV = (TextView) view.findViewById(R.id.replyContent);
			quoteTV = (TextView) view.findViewById(R.id.quoteContent);
			nameTV = (TextView) view.findViewById(R.id.name);
			dateTV = (TextView) view.findViewById(R.id.date);
			view.findViewById(R.id.view_item).setOnClickListener(this);
			view.findViewById(R.id.tvReply).setOnClickListener(this);
			replyTV.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returns true, consuming the long press, only when it was handed to the
					// activity. Otherwise false lets the default long-press handling run.
					if(item!=null && NoteReplyActivity.noteReplyActivity!=null){
						NoteReplyActivity.noteReplyActivity.itemLongClickAction(JsonUtil.getItemString(item, "content"),true);
						return true;
					}
					return false;
				}
			});
			headIV.setOnClickListener(this);
			nameTV.setOnClickListener(this);
			quoteTV.setOnClickListener(this);		
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			//跟帖
			case R.id.tvReply:
			case R.id.view_item:
				if(item!=null && NoteReplyActivity.noteReplyActivity!=null){
					// The second argument tells the activity whether the reply button (true) or
					// the row body (false) was tapped.
					NoteReplyActivity.noteReplyActivity.itemClickAction(item,(v.getId()==R.id.tvReply));
				}
				break;
			//跳转到个人主页
			case R.id.head:
			case R.id.name:
			case R.id.quoteContent:
				if(item!=null){
					OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "userId"));
				}
				break;
			default:
				break;
			}
		}
		@Override
		public void setValue(Map<String, Object> item) {
			if(item != null){
				this.item = item;
				nameTV.setText(JsonUtil.getItemString(item, "userName"));
				dateTV.setText(JsonUtil.getItemString(item, "createTimeDisplayString"));
				//回复内容
				replyTV.setText(Html.fromHtml(TextUtils.htmlEncode(JsonUtil.getItemString(item, "content"))));
				//引用内容
				quoteTV.setText(Html.fromHtml("<font color=\"#21639a\">"+TextUtils.htmlEncode(JsonUtil.getItemString(item, "atUserName"))+"</font> "+TextUtils.htmlEncode(JsonUtil.getItemString(item, "atContent")))); 
				
				//内容为空则隐藏
				if(replyTV.getText().toString()!=null && !"".equals(replyTV.getText().toString().trim())){
					// Visibility is judged on the rendered text, so content made only of whitespace
					// counts as empty.
					replyTV.setVisibility(View.VISIBLE);
				}else{
					replyTV.setVisibility(View.GONE);
				}
				//内容为空则隐藏
				if(quoteTV.getText().toString()!=null && !"".equals(quoteTV.getText().toString().trim())){
					quoteTV.setVisibility(View.VISIBLE);
				}else{
					quoteTV.setVisibility(View.GONE);
				}
				// The avatar is loaded from "userId" and "userPicture", with zero for both
				// trailing arguments.
				setIcon(JsonUtil.getItemInt(item, "userId"),JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);
			}
		}	
	}


}
