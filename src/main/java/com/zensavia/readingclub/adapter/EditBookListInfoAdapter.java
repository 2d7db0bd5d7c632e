/*
 * Binds each book entry of a book list to a row showing cover, name, rating, summary, author,
 * press, the vote tally and up to three voter avatars. The adapter is the click listener for the
 * row's tappable views. setValue tags each of those views with its book map, and onClick reads
 * that tag to open book details, open the voter list, or send an approve or oppose vote. A vote
 * posts to the server and, on a 1001 reply, either drops the book when no votes remain or copies
 * the returned counts and vote into the same map and redraws.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.booklist.BooklistVoteUserActivity;
import com.zensavia.readingclub.activity.booklist.UserAndRecommendBooklistsActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class EditBookListInfoAdapter extends BaseListAdapter<Map<String,Object>> implements View.OnClickListener {
	/**
	 * Book list id handed to the other screen's refresh after a successful vote.
	 */
	private int mBookListId;
	
	public EditBookListInfoAdapter(int bookListId) {
		mBookListId = bookListId;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvName:
		case R.id.ivCover:
		case R.id.tvAuthor:
		case R.id.tvSummary:
		case R.id.tvPress:
			// Book-detail views keep their map under the R.id.tag_id key, while the vote views use
			// the plain tag, so the two groups read different tags.
			if (v.getTag(R.id.tag_id) != null) {
				BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt((Map<String,Object>)v.getTag(R.id.tag_id), "bookId"));
			}
			break;
		case R.id.tvApproval:
			if (v.getTag() != null) {
				Map<String,Object> item = (Map<String,Object>)v.getTag();
				// 1 is approve; the opposition case passes -1, the same values setValue uses to
				// select the buttons.
				voteBooklistBook(v.getContext(), item, 1);
			}
			break;
		case R.id.tvOpposition:
			if (v.getTag() != null) {
				Map<String,Object> item = (Map<String,Object>)v.getTag();
				voteBooklistBook(v.getContext(), item, -1);
			}
			break;
		case R.id.rlVoteUser:
			if (v.getTag() != null) {
				Map<String,Object> item = (Map<String,Object>)v.getTag();
				// The voter list opens by the entry's pk, the same id the vote request sends as
				// booklistBookId.
				BooklistVoteUserActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "pk"));
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 推荐书单中的书
	 */
	private void voteBooklistBook(final Context cxt, final Map<String, Object> map, int voteState) {
		JsonObject jsonAll = new JsonObject();
		JsonObject json = new JsonObject();
		int vote = JsonUtil.getItemInt(map, "vote");
		json.addProperty("userId", MainActivity.userId);
		json.addProperty("booklistBookId", JsonUtil.getItemInt(map, "pk"));
		// Tapping the vote already cast sends 0 to clear it; otherwise the tapped vote is sent.
		// With current vote 1, tapping approve sends 0; with current vote -1, tapping approve
		// sends 1.
		json.addProperty("vote", vote == voteState ? 0 : voteState);
		json.addProperty("reason", "");
		
		// The inner object travels as a JSON string under J, not as a nested object, with C fixed
		// at 0.
		jsonAll.addProperty("J", json.toString());
		jsonAll.addProperty("C", 0);
		String url = "http://www.readingclub.example:83/Reading.svc/voteBooklistBook2";
		// Created before the request so onStart can show it and both result callbacks can dismiss
		// it.
		final Dialog dialog = Const.createAnimationDailog(cxt);
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.POST, url, jsonAll.toString(), new RequestCallBack<String>(){
			@Override
			public void onStart() {
				if (cxt != null) {
					dialog.show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if (cxt == null) {
					return;
				}
				dialog.dismiss();
				
				Map<String, Object> map2 = JsonUtil.jsonToMap(arg0.result);
				if (map2 != null) {
					// Only an M of 1001 counts as success and any other code shows a failure
					// toast; a reply that does not parse to a map just closes the dialog.
					if (("" + map2.get("M")).equals("1001")) {
						String j = "" + map2.get("J");
						// J holds Base64 text of GZIP-compressed UTF-8 JSON, decoded and then
						// decompressed into the list of updated entries.
						List<Map<String,Object>> listVotedBooklistBook = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(j), "UTF-8"));
						// Nothing is updated unless the book list screen still exists and the
						// reply holds at least one entry; only the first entry is read.
						if (BookListInfoActivity.bookListInfoActivity != null) {
							if (listVotedBooklistBook != null) {
								if (listVotedBooklistBook.size() > 0) {
									Map<String, Object> votedMap = listVotedBooklistBook.get(0);
									int approvalCount = JsonUtil.getItemInt(votedMap, "approvalCount");
									int oppositionCount = JsonUtil.getItemInt(votedMap, "oppositionCount");
								    
									// The other screen refreshes this book list whether the entry
									// is removed or updated, provided that screen exists.
									if(UserAndRecommendBooklistsActivity.userAndRecommendBooklistsActivity != null) {
										UserAndRecommendBooklistsActivity.userAndRecommendBooklistsActivity.refreshSingleBookList(mBookListId, 1);
									}
									// With no approvals or oppositions left, the entry is removed;
									// List.remove drops the first element equal to this map.
									if (approvalCount + oppositionCount == 0) {
										//remove from list
										mDataList.remove(map);
										notifyDataSetChanged();
									} else {
										// The tapped map is updated in place, so
										// notifyDataSetChanged redraws its row without searching
										// the list.
										map.put("vote", JsonUtil.getItemInt(votedMap, "vote"));
										map.put("approvalCount", approvalCount);
										map.put("oppositionCount", oppositionCount);
										map.put("voteUserArrayJson", JsonUtil.getItemString(votedMap, "voteUserArrayJson"));
										notifyDataSetChanged();
									}
								}
							}
						}
					} else {
						CustomToast.showWorningToast(cxt, "操作失败");
					}
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if (cxt == null) {
					return;
				}
				// On failure only the dialog closes; the row keeps its previous vote.
				dialog.dismiss();
			}
		});
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_editbooklistinfo_item;
	}
	
	private class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {
		
		private ImageView ivCover;
		private ImageView ivZanUser1;
		private ImageView ivZanUser2;
		private ImageView ivZanUser3;
		private TextView tvName;
		private TextView tvSummary;
		private LinearLayout llRating;
		private RatingBar rbar;
		private TextView tvAuthor;
		private TextView tvPress;
		private TextView tvDes;
		private TextView tvZanNum;
		private TextView tvApproval;
		private TextView tvOpposition;
		private RelativeLayout rlVoteUser;

		public ViewHolder(View v){
			ivCover = (ImageView) v.findViewById(R.id.ivCover);
			ivZanUser1 = (ImageView) v.findViewById(R.id.ivZanUser1);
			ivZanUser2 = (ImageView) v.findViewById(R.id.ivZanUser2);
			ivZanUser3 = (ImageView) v.findViewById(R.id.ivZanUser3);
			tvName = (TextView) v.findViewById(R.id.tvName);
			tvSummary = (TextView) v.findViewById(R.id.tvSummary);
			rbar = (RatingBar) v.findViewById(R.id.rbar);
			llRating = (LinearLayout) v.findViewById(R.id.llRating);
			tvAuthor = (TextView) v.findViewById(R.id.tvAuthor);
			tvPress = (TextView) v.findViewById(R.id.tvPress);
			tvDes = (TextView) v.findViewById(R.id.tvDes);
			tvZanNum = (TextView) v.findViewById(R.id.tvZanNum);
			tvApproval = (TextView) v.findViewById(R.id.tvApproval);
			tvOpposition = (TextView) v.findViewById(R.id.tvOpposition);
			rlVoteUser = (RelativeLayout) v.findViewById(R.id.rlVoteUser);
			
			// Eight views get this adapter as listener; tvDes, the rating and the avatar images
			// get none of their own.
			ivCover.setOnClickListener(EditBookListInfoAdapter.this);
			tvName.setOnClickListener(EditBookListInfoAdapter.this);
			tvSummary.setOnClickListener(EditBookListInfoAdapter.this);
			tvAuthor.setOnClickListener(EditBookListInfoAdapter.this);
			tvPress.setOnClickListener(EditBookListInfoAdapter.this);
			rlVoteUser.setOnClickListener(EditBookListInfoAdapter.this);
			tvApproval.setOnClickListener(EditBookListInfoAdapter.this);
			tvOpposition.setOnClickListener(EditBookListInfoAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> bookMap) {
			// These tags feed onClick: the book map goes under R.id.tag_id on the detail views and
			// as the plain tag on the vote views.
			ivCover.setTag(R.id.tag_id, bookMap);
			tvName.setTag(R.id.tag_id, bookMap);
			tvSummary.setTag(R.id.tag_id, bookMap);
			tvAuthor.setTag(R.id.tag_id, bookMap);
			tvPress.setTag(R.id.tag_id, bookMap);
			rlVoteUser.setTag(bookMap);
			tvApproval.setTag(bookMap);
			tvOpposition.setTag(bookMap);

			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(bookMap, "frontCover"),
							160, 240), ivCover, HImageLoader.createOptions(0, 0));
			tvName.setText(JsonUtil.getItemString(bookMap, "name"));
			String star = JsonUtil.getItemString(bookMap, "star");
			float frating;
			// An empty star means unrated, and a non-numeric value makes Float.parseFloat throw. A
			// rating of 0 hides the whole rating row.
			if (TextUtils.isEmpty(star)) {
				frating = 0;
			} else {
				frating = Float.parseFloat(star);
			}
			if (frating == 0) {
				llRating.setVisibility(View.GONE);
			} else {
				llRating.setVisibility(View.VISIBLE);
				rbar.setRating(frating);
			}

			// tvSummary
			int hasThisBookUserCount = JsonUtil.getItemInt(bookMap, "hasThisBookUserCount");
			int scoreCount = JsonUtil.getItemInt(bookMap, "scoreCount");
			int favoriteCount = JsonUtil.getItemInt(bookMap, "favoriteCount");
			int commentCount = JsonUtil.getItemInt(bookMap, "commentCount");

			String strSummary = BookUtils.getBookSummary(hasThisBookUserCount, scoreCount, commentCount, favoriteCount);
			BookUtils.setTextView(tvSummary, strSummary);
			BookUtils.setTextView(tvAuthor, JsonUtil.getItemString(bookMap, "author"));
			BookUtils.setTextView(tvPress, JsonUtil.getItemString(bookMap, "press"));
			tvDes.setVisibility(View.GONE);
			
			int approvalCount = JsonUtil.getItemInt(bookMap, "approvalCount");
			int oppositionCount = JsonUtil.getItemInt(bookMap, "oppositionCount");
			// Total votes, e.g. 3 approvals and 2 oppositions show "5人投票".
			String dataNumStr = String.format("%d人投票", approvalCount + oppositionCount);
			tvZanNum.setText(dataNumStr);
			String strVoteUserArrayJson = JsonUtil.getItemString(bookMap, "voteUserArrayJson");
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> listVoteUser = JsonUtil.jsonToList(strVoteUserArrayJson);
			// Fills up to three avatars: with two voters the third stays hidden, and a null list
			// hides all three.
			bindVoteUser(ivZanUser1, listVoteUser, 0);
			bindVoteUser(ivZanUser2, listVoteUser, 1);
			bindVoteUser(ivZanUser3, listVoteUser, 2);
			int vote = JsonUtil.getItemInt(bookMap, "vote");
			tvApproval.setText(geneVote(1, approvalCount));
			// A vote of 1 selects approval, -1 selects opposition, and 0 selects neither.
			tvApproval.setSelected(vote == 1 ? true : false);
			tvOpposition.setText(geneVote(2, oppositionCount));
			tvOpposition.setSelected(vote == -1 ? true : false);
		}

		private String geneVote(int nType, int nNum) {
			// A zero count shows the label alone; otherwise the count follows, so (1, 4) gives "赞成
			// 4". Any type other than 1 gets the opposition label.
			if (nNum == 0) {
				return nType == 1 ? "赞成" : "不赞成";
			} else {
				return String.format("%s %d", nType == 1 ? "赞成" : "不赞成", nNum);
			}
		}
		
		private void bindVoteUser(ImageView iv, List<Map<String,Object>> listVoteUser, int nIndex) {
			// Hidden first so the view shows only when an entry exists at nIndex, whatever state
			// it had before.
			iv.setVisibility(View.GONE);
			if(listVoteUser != null) {
				if(nIndex < listVoteUser.size()) {
					iv.setVisibility(View.VISIBLE);
					setIcon(JsonUtil.getItemInt(listVoteUser.get(nIndex), "userId"), JsonUtil.getItemString(listVoteUser.get(nIndex), "picture"), iv, 0, 0);
				}
			}
		}
	}

	@Override
	protected AbsViewHolder setViewHolder(View v) {
		// The holder's constructor registers this adapter as click listener on the row's tappable
		// views.
		return new ViewHolder(v);
	}
}
