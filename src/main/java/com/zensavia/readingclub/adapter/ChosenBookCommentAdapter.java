/*
 * Binds one row per book comment: the reviewer's picture, name, star remark and up to three
 * children with sex and age, then the book's cover, title, average rating, counts, author and
 * press, and finally the comment text. showBookInfo tags every clickable view with the whole item
 * map. onClick reads that map back to open the book page or the single-comment page, or to pass
 * the reviewer's userId to onIconClick. A Runnable posted after layout collapses comment text
 * longer than five lines. It caches the measured line count in the item map under txtline and
 * reads the isall flag to choose between collapsed and full display.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

public class ChosenBookCommentAdapter extends
		BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tvName:
		case R.id.ivCover:
		case R.id.llBookDetails:
			// The tag is the item map set in showBookInfo, and the book id is taken from it by
			// BookUtils.getBookId.
			Map<String, Object> bookMap = (Map<String, Object>) v.getTag();
			BookInfoActivity
					.launch(v.getContext(), BookUtils.getBookId(bookMap));
			break;

		case R.id.tvOpen:
		case R.id.tvBookComment:
			//查看更多书评
			if (v.getTag() != null) {
				// Logs an analytics event through TCAgent, then opens the comment identified by
				// the map's pk.
				TCAgent.onEvent(v.getContext(),"查看单个书评","更多书评列表");
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				SingleBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"),0,"",0);
			}
			break;

		case R.id.ivCommentUserHead:
		case R.id.tvCommentUserName:
			if (v.getTag() != null) {
				Map<String, Object> item = (Map<String, Object>) v.getTag();
				onIconClick(v.getContext(), JsonUtil.getItemInt(item, "userId"));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_chosen_bookcomment_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	private class ViewHolder extends AbsViewHolder {
		ImageView ivCommentUserHead, ivCover;
		TextView tvCommentUserName, tvCommentVote, tvCommentYear, tvName,
				tvSummary, tvBookComment, tvOpen, tvAuthor, tvPress;
		RatingBar rbar;
		LinearLayout llRating, llBookDetails;

		/**
		 * Item last bound to this holder; the posted Runnable reads it and writes to it, so the
		 * line-count cache stays with the data and not with the recycled view.
		 */
		Map<String, Object> currentItem;
		private String commentContent;
		/**
		 * Line count above which the comment is collapsed and the expand link is shown.
		 */
		private int limitSize=5;
		public ViewHolder(View view) {
			super();
			ivCover = (ImageView) view.findViewById(R.id.ivCover);
			ivCommentUserHead = (ImageView) view
					.findViewById(R.id.ivCommentUserHead);

			tvCommentUserName = (TextView) view
					.findViewById(R.id.tvCommentUserName);
			tvCommentVote = (TextView) view.findViewById(R.id.tvCommentVote);
			tvCommentYear = (TextView) view.findViewById(R.id.tvCommentYear);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvSummary = (TextView) view.findViewById(R.id.tvSummary);
			tvBookComment = (TextView) view.findViewById(R.id.tvBookComment);
			tvOpen = (TextView) view.findViewById(R.id.tvOpen);

			rbar = (RatingBar) view.findViewById(R.id.rbar);
			llRating = (LinearLayout) view.findViewById(R.id.llRating);
			llBookDetails = (LinearLayout) view
					.findViewById(R.id.llBookDetails);

			tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
			tvPress = (TextView) view.findViewById(R.id.tvPress);

			ivCover.setOnClickListener(ChosenBookCommentAdapter.this);
			tvName.setOnClickListener(ChosenBookCommentAdapter.this);
			llBookDetails.setOnClickListener(ChosenBookCommentAdapter.this);

			tvBookComment.setOnClickListener(ChosenBookCommentAdapter.this);
			tvOpen.setOnClickListener(ChosenBookCommentAdapter.this);

			ivCommentUserHead.setOnClickListener(ChosenBookCommentAdapter.this);
			tvCommentUserName.setOnClickListener(ChosenBookCommentAdapter.this);
		}

		public void setValue(Map<String, Object> item) {
			currentItem=item;
			showBookInfo(item);
		}

		private void showBookInfo(Map<String, Object> item) {
			// All seven clickable views carry the same map, which is all that onClick needs.
			ivCover.setTag(item);
			tvName.setTag(item);
			llBookDetails.setTag(item);
			tvBookComment.setTag(item);
			tvOpen.setTag(item);
			ivCommentUserHead.setTag(item);
			tvCommentUserName.setTag(item);

			setIcon(JsonUtil.getItemInt(item, "userId"),
					JsonUtil.getItemString(item, "userPicture"),
					ivCommentUserHead, 0, 0);
			tvCommentUserName.setText(StringUtil.maxChineseString(
					JsonUtil.getItemString(item, "userName"), 8));
			tvCommentVote.setText(BookUtils.getStarRemark(
					JsonUtil.getItemInt(item, "star"), "推荐"));
			
			List<Map<String,Object>> childs=JsonUtil.jsonToList(JsonUtil.getItemString(item, "childDataArrayJson"));
			// A null or empty child list hides the line altogether.
			if(childs!=null&&childs.size()>0){
				String strChilds="";
				for (int i = 0; i < childs.size(); i++) {
					
					// Only the first three children are shown, because the loop stops once i
					// reaches 3.
					if(i>2)
						break;
					//孩子列表
					Map<String,Object> childMap=childs.get(i);
					int daughterOrSon=JsonUtil.getItemInt(childMap, "daughterOrSon");
					// The two-space separator goes only between entries, never before the first; a
					// daughter then a son give a pink ♀ with her age, two spaces, then a blue ♂
					// with his age, rendered by Html.fromHtml.
					if(!TextUtils.isEmpty(strChilds))
						strChilds+="  ";
					strChilds+=daughterOrSon==1 ? "<font color='#FFC0CB'>♀</font>" : "<font color='#10AEFF'>♂</font>";
					strChilds+=DateUtils.calculateReadingChildAge(JsonUtil.getItemInt(childMap, "ageInMonth"));
				}
				tvCommentYear.setText(Html.fromHtml(strChilds));
				tvCommentYear.setVisibility(View.VISIBLE);
			}else
				tvCommentYear.setVisibility(View.GONE);	

			HImageLoader.displayImage(
					HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item,
							"frontCover"), 160, 240),
					ivCover, HImageLoader.createOptions(0, 0));

			tvName.setText(JsonUtil.getItemString(item, "bookName"));

			// An empty average counts as 0; any other text goes through Float.parseFloat, which
			// throws NumberFormatException when the text is not a number.
			String strStar = JsonUtil.getItemString(item, "bookAvgStar");
			float star = 0.0f;
			if (TextUtils.isEmpty(strStar))
				star = 0;
			else
				star = Float.parseFloat(strStar);

			// A zero rating hides the whole rating row instead of showing empty stars.
			if (star == 0)
				llRating.setVisibility(View.GONE);
			else {
				llRating.setVisibility(View.VISIBLE);
				rbar.setRating(star);
			}

			int hasThisBookUserCount = JsonUtil.getItemInt(item,
					"hasThisBookUserCount2");
			int scoreCount = JsonUtil.getItemInt(item, "scoreCount");
			int favoriteCount = JsonUtil.getItemInt(item, "favoriteCount");

			int commentCount = JsonUtil.getItemInt(item, "bookCommentCount");

			String strSummary = BookUtils.getBookSummary(hasThisBookUserCount,
					scoreCount, commentCount, favoriteCount);

			BookUtils.setTextView(tvSummary, strSummary);

			BookUtils.setTextView(tvAuthor,
					JsonUtil.getItemString(item, "author"));
			BookUtils.setTextView(tvPress,
					JsonUtil.getItemString(item, "press"));

			//书评内容
			commentContent=JsonUtil.getItemString(item, "displayContent");
			if(!TextUtils.isEmpty(commentContent)){
				tvBookComment.setVisibility(View.VISIBLE);
				tvBookComment.setMaxLines(Integer.MAX_VALUE);
				tvBookComment.setText(commentContent);
				// Posting defers the check until after layout, when getLineCount reflects the new
				// text.
				tvBookComment.post(run);
			}else
				tvBookComment.setVisibility(View.GONE);
		}

		/**
		 * One Runnable per holder, reused on every bind.
		 */
		private final Runnable run = new Runnable() {
		    @Override
		    public void run() {
		        if (tvBookComment != null) {
		        	  if (tvBookComment.getLineCount() > limitSize) {
		        		  // The count is cached only when it exceeds the limit. setValue lifts
		        		  // the line limit before the text is measured, so a recycled view
		        		  // reports all its lines.
		        		  currentItem.put("txtline", tvBookComment.getLineCount());
		        	  }
		            // The decision rests on the count stored with the item, not directly on the
		            // value just measured.
		            int count = JsonUtil.getItemInt(currentItem, "txtline");
		      
		            if (count > limitSize) {
		                tvOpen.setVisibility(View.VISIBLE);

		                // A comment of 8 lines caches 8; with isall at 0 it shows 5 lines and the
		                // expand link, and with any other value it shows all 8 lines and hides the
		                // link.
		                if (JsonUtil.getItemInt(currentItem, "isall") == 0) {
		                    // 折叠
		                	tvBookComment.setMaxLines(limitSize);
		                } else {
		                    // 完全展开
		                    tvBookComment.setText(commentContent);
		                    tvBookComment.setMaxLines(Integer.MAX_VALUE);
		                    tvOpen.setVisibility(View.GONE);
		                }
		            } else {
		                // Comments of five lines or fewer need no expand link.
		                tvOpen.setVisibility(View.GONE);
		            }
		        }
		    }
		};
	}
}
