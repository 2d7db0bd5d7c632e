/*
 * Binds feed items of several kinds to one row layout and sends taps to the matching screen. The
 * kind comes from the integer type field; the case comments mark 2 as review, 3 and 5 as book
 * list, 4 as topic and 7 as log. setValue uses the type to choose which image area, which subject
 * chips and which type label appear. Child views carry a map under R.id.tag_id and share the
 * adapter's onClick, which dispatches first on view id, then on type. Taps on the row itself go to
 * a separate listener on the root view, which reads the holder's map field.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.bookcomment.recBookReviewsActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.note.PeanutNoteActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.specialtopics.SinglePersonalColumnActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussionActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * 贝手团广场-话题列表
 */
public class BertelsmannGroupAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		// Views that carry no tag map are ignored. On the subject chips the tag holds a subject
		// map, not the feed item, so type and pk below then refer to the subject.
		if (v.getTag(R.id.tag_id) != null) {
			Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
			
			int type = JsonUtil.getItemInt(map, "type");
			switch (v.getId()) {
				case R.id.head:
				case R.id.name:
					// The avatar and the name both pass the item's userId to onIconClick.
					onIconClick(v.getContext(),JsonUtil.getItemInt(map, "userId"));
					break;
				// The type label opens the list screen for its kind; types 3, 5 and any unlisted
				// type do nothing here.
				case R.id.lvType:
					if (type == 2) {
						recBookReviewsActivity.launch(v.getContext(),recBookReviewsActivity.class);
					}
					else if (type == 4) {
						DiscussionActivity.launch(v.getContext(),DiscussionActivity.class);
					}else if (type == 7) {
						PeanutNoteActivity.launch(v.getContext(),PeanutNoteActivity.class);
					}
					break;
				case R.id.title:
					// For a review, the title opens the reviewed book by bookId and not the review
					// itself.
					if (type == 2) {
						BookInfoActivity.launch(v.getContext(),JsonUtil.getItemInt(map, "bookId"));
					}
					else if (type == 7) {
						WebNoteActivity.launch(v.getContext(),JsonUtil.getItemInt(map, "pk"));
					}
					else if (type == 3 || type == 5) {
						// Type 3 passes 2 and type 5 passes 1 as the last argument of
						// BookListInfoActivity.launch.
						BookListInfoActivity.launch(v.getContext(),JsonUtil.getItemInt(map, "pk"), type == 3?2:1);
					}
					else if (type == 4) {
						// An analytics event is recorded through TCAgent before the topic opens.
						TCAgent.onEvent(v.getContext(), "查看话题","发现");
						DiscussDetailsActivity.launch(v.getContext(),DiscussDetailsActivity.class,JsonUtil.getItemInt(map, "pk"), -1, "");
					}
					break;
				case R.id.ivBook:
					BookInfoActivity.launch(v.getContext(),JsonUtil.getItemInt(map, "bookId"));
					break;
				// Subject type 1 opens a special topic; any other type opens a personal column,
				// both by the subject's pk.
				case R.id.tvSubject1:
				case R.id.tvSubject2:
					if (type == 1)
						SingleSpecialTopicActivity.launch(v.getContext(), SingleSpecialTopicActivity.class, JsonUtil.getItemInt(map, "pk"));
					else 
						SinglePersonalColumnActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
					break;

				default:
					break;
			}
		}
	}


	@Override
	protected int getLayoutId() {
		return R.layout.adapter_bertelsmann_group_item;
	}


	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	
	
	private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
		/**
		 * Holds the item bound last; the root view's listener reads it. It is null until the first
		 * setValue.
		 */
		Map<String, Object> map;
		
		ImageView headIV;
		TextView nameTV;
		LinearLayout lvType;
		TextView tvType;
		TextView titleTV;
		TextView contentTV;
		
		TextView tvIcon1;
		TextView tvIcon2;
		TextView tvIcon3;
		TextView tvIcon4;
		
		LinearLayout llImage;
		ImageView bookIV;
		ImageView noteIV;
		FrameLayout booklistFL;	// 书单封面
		
		LinearLayout llSubjects;
		TextView tvSubject1;	// 专栏/专题名称
		TextView tvSubject2;	// 专栏/专题名称
		
		RelativeLayout rlVoteOrReply;

        
        public ViewHolder(View view) {
        	headIV = (ImageView) view.findViewById(R.id.head);
			nameTV = (TextView) view.findViewById(R.id.name);
			lvType = (LinearLayout) view.findViewById(R.id.lvType);
			tvType = (TextView) view.findViewById(R.id.tvType);
			titleTV = (TextView) view.findViewById(R.id.title);
			contentTV = (TextView) view.findViewById(R.id.content);
			tvIcon1 = (TextView) view.findViewById(R.id.tvIcon1);
			tvIcon2 = (TextView) view.findViewById(R.id.tvIcon2);
			tvIcon3 = (TextView) view.findViewById(R.id.tvIcon3);
			tvIcon4 = (TextView) view.findViewById(R.id.tvIcon4);
			llImage = (LinearLayout) view.findViewById(R.id.llImage);
			bookIV = (ImageView) view.findViewById(R.id.ivBook);
			noteIV = (ImageView) view.findViewById(R.id.ivNote);
			booklistFL = (FrameLayout) view.findViewById(R.id.flBooklist);
			llSubjects = (LinearLayout) view.findViewById(R.id.llSubjects);
			tvSubject1 = (TextView) view.findViewById(R.id.tvSubject1);
			tvSubject2 = (TextView) view.findViewById(R.id.tvSubject2);
			
			rlVoteOrReply = (RelativeLayout) view.findViewById(R.id.rlVoteOrReply);
			
			// Only these seven child views use the adapter's onClick, and each of them gets its
			// tag map in setValue.
			headIV.setOnClickListener(BertelsmannGroupAdapter.this);
			nameTV.setOnClickListener(BertelsmannGroupAdapter.this);
			lvType.setOnClickListener(BertelsmannGroupAdapter.this);
			titleTV.setOnClickListener(BertelsmannGroupAdapter.this);
			bookIV.setOnClickListener(BertelsmannGroupAdapter.this);
			tvSubject1.setOnClickListener(BertelsmannGroupAdapter.this);
			tvSubject2.setOnClickListener(BertelsmannGroupAdapter.this);
			
			// A tap on the row body opens the item itself. Here type 2 opens the single review
			// page, while a tap on the title opens the book. Types other than 2, 3, 4, 5 and 7 do
			// nothing.
			view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if (map != null) {
						int type = JsonUtil.getItemInt(map, "type");
						int pk = JsonUtil.getItemInt(map, "pk");
						if (type == 2) {
							SingleBookCommentActivity.launch(v.getContext(), pk,0, "",0);
						}
						else if (type == 7) {
							WebNoteActivity.launch(v.getContext(),pk);
						}
						else if (type == 3 || type == 5) {
							BookListInfoActivity.launch(v.getContext(),pk, type == 3?2:1);
						}
						else if (type == 4) {
							TCAgent.onEvent(v.getContext(), "查看话题","发现");
							DiscussDetailsActivity.launch(v.getContext(),DiscussDetailsActivity.class,pk,-1,"");
						}
					}
				}
			});
		}

		@Override
		public void setValue(Map<String, Object> item) {
			// Stored for the root view's listener, since the root view has no tag to read.
			this.map = item;
			
			headIV.setTag(R.id.tag_id, item);
			nameTV.setTag(R.id.tag_id, item);
			setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil.getItemString(item, "userPicture"),headIV,0,0);
			nameTV.setText(JsonUtil.getItemString(item, "userName"));
			
			String typeName = "";
			int type = JsonUtil.getItemInt(item, "type");
			
			String frontCover = JsonUtil.getItemString(item, "frontCover");
			String firstPictureUrl = JsonUtil.getItemString(item, "firstPictureUrl");
			
			lvType.setTag(R.id.tag_id, item);
			// All four icon slots and the subject chips are hidden first, so a reused row shows
			// only what this item turns on below.
			tvIcon1.setVisibility(View.GONE);
			tvIcon2.setVisibility(View.GONE);
			tvIcon3.setVisibility(View.GONE);
			tvIcon4.setVisibility(View.GONE);
			llSubjects.setVisibility(View.GONE);
			switch (type) {
				// A review shows only the book cover image, tagged so a tap on the cover opens the
				// book.
				case 2:	// 书评
					typeName = "书评";
					llImage.setVisibility(View.VISIBLE);
					bookIV.setVisibility(View.VISIBLE);
					noteIV.setVisibility(View.GONE);
					booklistFL.setVisibility(View.GONE);
					bookIV.setTag(R.id.tag_id, item);
					HImageLoader.displayImage(HImageLoader.getBookImgUrl(frontCover),bookIV,HImageLoader.createOptions(0,0));
					break;
				case 3:	// 书单
				case 5:
					typeName = "书单";
					
					// booklistFrontCover holds covers separated by |; the cover grid is shown only
					// when the field is non-empty and the split gives at least one part, for
					// example a|b gives two.
					String bcover = JsonUtil.getItemString(item, "booklistFrontCover");
					if (!TextUtils.isEmpty(bcover) && bcover.split("\\|").length > 0) {
						llImage.setVisibility(View.VISIBLE);
						booklistFL.setVisibility(View.VISIBLE);
						bookIV.setVisibility(View.GONE);
						noteIV.setVisibility(View.GONE);
						
						// BookUtils spreads the covers over the grid's four image views.
						BookUtils.bindBooklistImage(bcover, 
								(ImageView)booklistFL.findViewById(R.id.iv1),
								(ImageView)booklistFL.findViewById(R.id.iv2),
								(ImageView)booklistFL.findViewById(R.id.iv3),
								(ImageView)booklistFL.findViewById(R.id.iv4),
								74);
					}
					else {
						// With no covers, the whole image area is hidden.
						llImage.setVisibility(View.GONE);
						booklistFL.setVisibility(View.GONE);
					}
					break;
				case 4:	// 话题
					typeName = "话题";
					// A topic shows its frontCover in the note image only when it has one; the URL
					// goes through getBookImgUrl.
					if (!TextUtils.isEmpty(frontCover)) {
						llImage.setVisibility(View.VISIBLE);
						booklistFL.setVisibility(View.GONE);
						bookIV.setVisibility(View.GONE);
						noteIV.setVisibility(View.VISIBLE);
						HImageLoader.displayImage(HImageLoader.getBookImgUrl(frontCover),noteIV,HImageLoader.createOptions(0,0));
					}
					else {
						llImage.setVisibility(View.GONE);
						noteIV.setVisibility(View.GONE);
					}
					break;
				case 7:	// 日志
					typeName = "日志";
					// columnArrayJson is parsed into a list of subjects. The first subject always
					// becomes a chip, and the second chip appears only when there are at least
					// two; any further subjects are not shown.
					String subjectJson = JsonUtil.getItemString(item, "columnArrayJson");
					List<Map<String, Object>> subjects = JsonUtil.jsonToList(subjectJson);
					if (subjects != null && subjects.size() > 0) {
						llSubjects.setVisibility(View.VISIBLE);
						bindSubject(tvSubject1, subjects.get(0));
						
						tvSubject2.setVisibility(View.GONE);
						if (subjects.size() > 1) {
							tvSubject2.setVisibility(View.VISIBLE);
							bindSubject(tvSubject2, subjects.get(1));
						}
					}
					
					// A log's firstPictureUrl is loaded as it is, not through getBookImgUrl.
					if (!TextUtils.isEmpty(firstPictureUrl)) {
						llImage.setVisibility(View.VISIBLE);
						booklistFL.setVisibility(View.GONE);
						bookIV.setVisibility(View.GONE);
						noteIV.setVisibility(View.VISIBLE);
						HImageLoader.displayImage(firstPictureUrl,noteIV,HImageLoader.createOptions(0,0));
					}
					else {
						llImage.setVisibility(View.GONE);
						noteIV.setVisibility(View.GONE);
					}
					break;

				// Any other type leaves typeName empty.
				default:
					break;
			}
			
			tvType.setText(typeName);
			titleTV.setText(JsonUtil.getItemString(item, "title"));
			titleTV.setTag(R.id.tag_id, item);
			contentTV.setText(JsonUtil.getItemString(item, "content"));
			// contentTV gets a tag but has no click listener of its own.
			contentTV.setTag(R.id.tag_id, item);
			
			// view and favorite counts are read but not shown
			JsonUtil.getItemInt(item, "viewCount");
			int viewCount = 0;
			int voteCount = JsonUtil.getItemInt(item, "voteCount");
			int commentCount = JsonUtil.getItemInt(item, "commentCount");
			JsonUtil.getItemInt(item, "favoriteCount");
			int favoriteCount = 0;
			
			// icons fill the slots tvIcon1..tvIcon4 in order, skipping zero counts
			int index = 1;
			if (viewCount > 0) {
				showIconCount(index++, 1, viewCount);
			}
			
			// For example, with voteCount 3 and commentCount 0, only tvIcon1 is bound, showing the
			// good_d icon and the text 3, and index ends at 2.
			if (voteCount > 0) {
				showIconCount(index++, 2, voteCount);
			}
			
			if (commentCount > 0) {
				showIconCount(index++, 3, commentCount);
			}
			
			if (favoriteCount > 0) {
				showIconCount(index++, 4, favoriteCount);
			}
			
			// The vote and reply bar is hidden when no count was shown, that is when index is
			// still 1.
			rlVoteOrReply.setVisibility(index > 1 ? View.VISIBLE : View.GONE);
		}
		
		/**
		 * Binds one subject chip and stores the subject map as its tag, which onClick uses to
		 * choose the column screen.
		 */
		private void bindSubject(TextView tv, Map<String, Object> map) {
			tv.setTag(R.id.tag_id, map);
			// The subject name is shortened through StringUtil.maxChineseString with a limit of
			// 10.
			tv.setText(StringUtil.maxChineseString(JsonUtil.getItemString(map, "name"), 10));
			
			int type = JsonUtil.getItemInt(map, "type");
			
			// Subject type 1 gets a red border and red text; any other type gets green.
			tv.setBackgroundResource(type == 1 ? R.drawable.xml_white_bg_red_border : R.drawable.xml_white_bg_green_border);
			tv.setTextColor(tv.getResources().getColor(type == 1 ? R.color.red : R.color.green));
		}
		
		/**
		 * The count kind (1 view, 2 vote, 3 reply, 4 favourite) picks the drawable, and the slot
		 * number picks tvIcon1 to tvIcon4. A slot outside 1 to 4 binds nothing, and an unknown
		 * kind leaves the icon id at 0.
		 */
		private void showIconCount(int index, int type, int count) {
			int intIcon = 0;
			switch (type) {
				case 1:
					intIcon = R.drawable.icon_view;
					break;
				case 2:
					intIcon = R.drawable.good_d;
					break;
				case 3:
					intIcon = R.drawable.reply;
					break;
				case 4:
					intIcon = R.drawable.icon_favorite;
					break;
				default:
					break;
			}
			
			switch (index) {
				case 1:
					bindIcon(tvIcon1, intIcon, count);
					break;
				case 2:
					bindIcon(tvIcon2, intIcon, count);
					break;
				case 3:
					bindIcon(tvIcon3, intIcon, count);
					break;
				case 4:
					bindIcon(tvIcon4, intIcon, count);
					break;
				default:
					break;
			}
		}
		
		private void bindIcon(TextView tv, int intIcon, int count) {
			// The slot is made visible here because setValue hides all four before binding.
			tv.setVisibility(View.VISIBLE);
			tv.setText(count + "");
			tv.setCompoundDrawablesWithIntrinsicBounds(tv.getResources().getDrawable(intIcon), null, null, null);
		}

		@Override
		public void onClick(View arg0) {
		}
    }
}
