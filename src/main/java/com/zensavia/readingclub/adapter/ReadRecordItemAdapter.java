/*
 * Binds a list of reading-record maps into rows showing child labels, new and reread counts,
 * either one book card or a horizontal strip of books, the record date, vote state and recent
 * replies. Each ViewHolder tags its clickable views with its row's map and sends their clicks to
 * the adapter's single onClick, which dispatches by view id to a profile, record detail, book
 * info, the edit/delete popup or voting. A vote changes the map and the view first, then sends a
 * GET request and toggles back if the request fails or the server answers "-1". A delete asks for
 * confirmation, sends a GET request, and removes the map from the list only when the response
 * reports success.
 */
package com.zensavia.readingclub.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.SingleReadingActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * Serves as both the row binder and the shared click listener for every row it creates, so all row
 * clicks come back through onClick and read their data from the clicked view's tag.
 */
public class ReadRecordItemAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	/**
	 * Activity given at construction; it is used to launch the edit screen rather than the clicked
	 * view's context.
	 */
	private Activity fActivity;
	public ReadRecordItemAdapter(Activity act) {
		super();
		this.fActivity = act;
	}
	
	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	
	/**
	 * The clicked view's context must be a BaseActivity because it is cast before the check, and
	 * clicks are ignored unless ExitUtil reports that activity as the current page.
	 */
	@Override
	public void onClick(View v) {
		if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
			switch (v.getId()) {
			// Each case reads the row map from the view's tag; a null tag, which setValue leaves
			// after binding a null item, makes the click do nothing.
			case R.id.ivHead:
			case R.id.tvUserName:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					onIconClick(v.getContext(), JsonUtil.getItemInt(map, "userId"));
				}
				break;
			case R.id.tvContent:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					jumpSingleOrReplyView(v, map, true);
				}
				break;
			case R.id.tvMore:
				if (v.getTag() != null) {
					Map<String, Object> mapReadBook = (Map<String, Object>) v.getTag();
					showModifyWindow(v, mapReadBook);
				}
				break;
			case R.id.tvComment:
			case R.id.tvMoreReply:
				if (v.getTag() != null) {
					Map<String, Object> mapComment = (Map<String, Object>) v.getTag();
					jumpSingleOrReplyView(v, mapComment, false);
				}
				break;
			// The tag here is the single book's map, not the record map, so "pk" is the book's
			// key.
			case R.id.llSingleBook:
				if (v.getTag() != null) {
					TCAgent.onEvent(v.getContext(), "查看单本书", "阅读动态");
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
				}
				break;
			// The order matters: the vote flag is toggled in the map before vote() reads it, so
			// the request carries the new state.
			case R.id.tvGood:
				if (v.getTag() != null) {
					TCAgent.onEvent(v.getContext(), "阅读记录点赞label", "个人主页记录列表");
					Map<String, Object> mapVote = (Map<String, Object>) v.getTag();
					changeVoteImageNum(mapVote, (TextView) v, true);
					vote(mapVote, v);
				}
				break;	
			default:
				break;
			}
		}
	}

	/**
	 * At most one popup is kept; showModifyWindow closes a showing one before building the next.
	 */
	private SingleChoosePopup mSingleChoosePopup;
	private void showModifyWindow(View v, Map<String, Object> map) {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(v.getContext());			
        String[] choices = { "<font color=\"#FF5A60\">删除</font>", "修改"};
        // Choice index 0 opens a yes/no confirmation that deletes the record only on the positive
        // button; index 1 opens the publish screen with the record serialized to JSON for editing.
        mSingleChoosePopup.setData(null, choices, true, new View.OnClickListener() {					
			@Override
			public void onClick(View cv) {
				// The clicked choice's index is read from the tag_id tag and acted on only when it
				// is an Integer.
				Object o = cv.getTag(R.id.tag_id);
				if (o != null && o instanceof Integer) {
					int index = Integer.parseInt(o.toString());
					if (index == 0) {
						dialog = ((BaseActivity) cv.getContext()).createYesNoDialog(cv.getContext(), "确定", "取消", 
								"确定要删除这条阅读记录吗？", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									delReadBook(v, map);
								}
							}
						});
						dialog.show();
					}
					if (index == 1) {
						PublishReadBookActivity.launch(fActivity, JsonUtil.objectToJson(map));
					}
				}
			}
		});				
        mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);					
	}
	
	/**
	 * The reference is cleared only when the popup was showing; an already-closed popup keeps its
	 * reference until it is replaced.
	 */
	private void dismissPopup() {
		if (mSingleChoosePopup != null) {
			if (mSingleChoosePopup.isShowing()) {
				mSingleChoosePopup.dismiss();
				mSingleChoosePopup = null;
			}
		}
	}
	
	/**
	 * Holds the delete confirmation dialog built in showModifyWindow; delReadBook uses its own
	 * local loading dialog of the same name.
	 */
	private Dialog dialog;
	/**
	 * Deletes the record by its "pk" with a GET request, showing a loading dialog from start until
	 * success or failure.
	 */
	private void delReadBook(final View v, final Map<String, Object> map) {
		int pk = JsonUtil.getItemInt(map, "pk");
		String url = "http://api.readingclub.example:83/Reading.svc/deleteReadingRecordV2/" + pk;
		final Dialog dialog = Const.createAnimationDailog(v.getContext());
		XutilsHttpClient.sendHttpJson(
				v.getContext(),
				HttpRequest.HttpMethod.GET,
				url,
				new JsonObject().toString(),
		new RequestCallBack<String>() {

			@Override
			public void onStart() {
				if (v.getContext() != null) {
					dialog.show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (v.getContext() != null) {					
					dialog.dismiss();
					// Only a parsed response with M equal to "1001" is acted on: J equal to "1"
					// removes this exact map from the list and redraws, any other J shows a
					// warning toast, and every other response just closes the dialog.
					Map<String, Object> m = JsonUtil.jsonToMap(responseInfo.result);
					if (m != null) {
						String mode = m.get("M") + "";
						if (mode.equals("1001")) {
							String data = m.get("J") + "";
							if ("1".equals(data)) {
								removeItem(map);
								notifyDataSetChanged();
							} else {
								CustomToast.showWorningToast(v.getContext(), "删除失败！");
							}
						}
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (v.getContext() != null) {					
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Always opens the record detail with only the record's "pk" and zero, empty and zero for the
	 * other arguments; the isSingleView flag does not change the call.
	 */
	private void jumpSingleOrReplyView(View v, final Map<String, Object> map, boolean isSingleView) {
		TCAgent.onEvent(v.getContext(), "查看单个阅读记录", "阅读动态");
		SingleReadingActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "", 0);
	}
	
	
	/**
	 * Toggles the vote flag and adjusts the count without going below zero: vote 0 with count 3
	 * becomes vote 1 with count 4, and vote 1 with count 0 becomes vote 0 with count -1, clamped
	 * to 0.
	 */
	private void changeVoteImageNum(Map<String, Object> map, TextView v, boolean showAnimation) {
		int vote = JsonUtil.getItemInt(map, "vote");
		int voteCount = JsonUtil.getItemInt(map, "voteCount");
		vote = vote == 0  ? 1 : 0;
		voteCount += vote == 1 ? 1 : -1;
		if (voteCount  < 0) {
			voteCount = 0;
		}
		map.put("vote", vote);
		map.put("voteCount", voteCount);
		// The text and icon are redrawn only while the view is still tagged with this same map
		// object; if the row was recycled to another record meanwhile, only the map changes.
		if (v.getTag() == map) {
			// A count of zero shows as empty text, matching how setValue shows it.
			v.setText((voteCount == 0 ? "" : voteCount)+"");
			Drawable drawable = v.getResources().getDrawable(vote == 1 ? R.drawable.good : R.drawable.good_d);
			v.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
		if (showAnimation) {
			BookUtils.changeAnimation(v);
		}
	}
	
	/**
	 * Sends the current vote flag, already toggled by the click, together with the local user id
	 * and the record's "pk"; calling changeVoteImageNum again on failure flips the flag and count
	 * back without animation.
	 */
	private void vote(final Map<String, Object> item, final View v) {
		int action = JsonUtil.getItemInt(item, "vote");
		int pk = JsonUtil.getItemInt(item, "pk");
		String url = "http://api.readingclub.example:83/Reading.svc/vote/" + MainActivity.userId + "/10/" + pk + "/"
				+ action;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(),
		new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (v.getContext() != null) {
					Map<String, Object> m = JsonUtil.jsonToMap(responseInfo.result);
					if (m != null) {
						String mode = m.get("M") + "";
						// Only a response with M equal to "1001" and J equal to "-1" reverts the
						// vote; any other response leaves the new vote shown.
						if (mode.equals("1001")) {
							String data = m.get("J") + "";
							// 服务端返回 -1 时恢复点赞状态
							if (data.equals("-1")) {
								changeVoteImageNum(item, (TextView) v, false);
								CustomToast.showWorningToast(v.getContext(), "评论失败！");
							}
						}
					}
				}
			}

			@Override
			public void onStart() {
				if (v.getContext() == null) {
				}
			}

			// A network failure reverts the change the same way as a "-1" answer and shows the
			// same warning toast.
			@Override
			public void onFailure(HttpException error, String msg) {
				if (v.getContext() != null) {
					changeVoteImageNum(item, (TextView) v, false);
					CustomToast.showWorningToast(v.getContext(), "评论失败！");
				}
			}
		});

	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_read_record_item;
	}

	/**
	 * Delegates to the holder created by setViewHolder, so each row is bound through
	 * ViewHolder.setValue.
	 */
	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		((ViewHolder) holder).setValue(getItem(position), position);
	}

	/**
	 * Looks up every row view once and attaches listeners that stay for the life of the recycled
	 * row; only the tags and data change on each bind.
	 */
	private class ViewHolder extends AbsViewHolder {

		TextView tvMore, tvYear, tvDay, tvMonth, tvTypeName, tvContent, tvTime, 
		tvGood, tvComment, tvRepeatRead;
		ImageView ivCover;
		TextView tvBookName, tvBookSummary, tvBookAuthor, tvBookPress;
		ListView lvReplys;
		TextView tvMoreReply;
		
		LinearLayout llSingleBook;
		RatingBar rRecordBar;
		
		HorizontialListView hlist;
		DiscussTypeAdapter.HBookCoverNameRepeatStarAdapter hAdapter;	
		DiscussTypeAdapter.VItemAdapter mItemAdapter;
		public ViewHolder(View view) {
			tvMore = (TextView) view.findViewById(R.id.tvMore);
			ivCover = (ImageView) view.findViewById(R.id.ivCover);
			tvYear = (TextView) view.findViewById(R.id.tvYear);
			tvDay = (TextView) view.findViewById(R.id.tvDay);
			tvMonth = (TextView) view.findViewById(R.id.tvMonth);
			tvTypeName = (TextView) view.findViewById(R.id.tvTypeName);
			tvContent = (TextView) view.findViewById(R.id.tvContent);
			tvTime = (TextView) view.findViewById(R.id.tvTime);
			tvGood = (TextView) view.findViewById(R.id.tvGood);
			tvComment = (TextView) view.findViewById(R.id.tvComment);
			tvRepeatRead = (TextView) view.findViewById(R.id.tvRepeatRead);
			
			tvBookName = (TextView) view.findViewById(R.id.tvBookName);
			tvBookSummary = (TextView) view.findViewById(R.id.tvBookSummary);
			tvBookAuthor = (TextView) view.findViewById(R.id.tvBookAuthor);
			tvBookPress = (TextView) view.findViewById(R.id.tvBookPress);		
			
			lvReplys = (ListView) view.findViewById(R.id.lvReplys);
			tvMoreReply = (TextView) view.findViewById(R.id.tvMoreReply);
			
			llSingleBook = (LinearLayout) view.findViewById(R.id.llSingleBook);
			
			rRecordBar = (RatingBar) view.findViewById(R.id.rRecordBar);
			
			tvContent.setOnClickListener(ReadRecordItemAdapter.this);
			tvMore.setOnClickListener(ReadRecordItemAdapter.this);
			tvGood.setOnClickListener(ReadRecordItemAdapter.this);
			tvComment.setOnClickListener(ReadRecordItemAdapter.this);
			tvMoreReply.setOnClickListener(ReadRecordItemAdapter.this);
			llSingleBook.setOnClickListener(ReadRecordItemAdapter.this);
			
			hlist = (HorizontialListView) view.findViewById(R.id.hlist);			
			hAdapter = new DiscussTypeAdapter.HBookCoverNameRepeatStarAdapter();
			hlist.setAdapter(hAdapter);
			// The strip's own adapter supplies the tapped book map; any exception from reading it
			// or launching the screen is caught and ignored.
			hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						TCAgent.onEvent(view.getContext(), "查看单本书", "阅读动态");
						Map<String, Object> map = (Map<String, Object>) parent
								.getAdapter().getItem(position);
						BookInfoActivity.launch(view.getContext(), JsonUtil.getItemInt(map, "pk"));
					} catch (Exception e) {
					}
				}
			});

			// Because each row sits in a vertically scrolling list, the strip takes horizontal
			// drags by blocking interception while moving and gives control back on up or cancel.
			hlist.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// 解决与父View的滑动冲突
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// 允许父View截断
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					case MotionEvent.ACTION_MOVE:
						// 不允许父View截断
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					}
					// Returning false lets the strip still handle the event itself after the
					// parent is adjusted.
					return false;
				}

			});
			
			mItemAdapter = new DiscussTypeAdapter.VItemAdapter();
			lvReplys.setAdapter(mItemAdapter);
			
			// A tapped reply opens the detail of the record currently bound to this holder,
			// through singleMap, and passes the reply's author id and name with mode 1.
			lvReplys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					List<Map<String, Object>> datas = mItemAdapter.getData();
					if (datas != null && datas.size() > 0) {
						TCAgent.onEvent(view.getContext(), "查看单个阅读记录", "阅读动态");
						SingleReadingActivity.launch(view.getContext(), JsonUtil.getItemInt(singleMap, "pk"), 
								JsonUtil.getItemInt(datas.get(position), "userId"),
								JsonUtil.getItemString(datas.get(position), "userName"), 1);
					}
				}
			});
		}

		/**
		 * The record last bound to this holder, read later by the reply click listener.
		 */
		private Map<String, Object> singleMap;
		public void setValue(Map<String, Object> item, int position) {
			// Tags are set before the null check, so binding a null item clears them and later
			// clicks on these views are ignored.
			tvContent.setTag(item);
			tvMore.setTag(item);
			tvGood.setTag(item);
			tvComment.setTag(item);
			tvMoreReply.setTag(item);
			this.singleMap = item;
			if (item != null) {
				List<Map<String, Object>> listChilds = JsonUtil.jsonToList(JsonUtil.getItemString(item, "childDataArrayJson"));
				String strChilds = "";
				int type = JsonUtil.getItemInt(item, "type");
				if (listChilds != null && listChilds.size() > 0) {
					// At most three children are shown, since i stops at 2; two children, a girl
					// then a boy, give a pink ♀ label and age, two spaces, then a blue ♂ label and
					// age, each age worked out from the birthday and the record's createTime.
					for (int i = 0; i < listChilds.size() && i <= 2; i++) {
						Map<String, Object> childItem = listChilds.get(i);
						int daughterOrSon = JsonUtil.getItemInt(childItem, "daughterOrSon");
						if (!TextUtils.isEmpty(strChilds)) {
							strChilds += "  ";
						}
						strChilds += daughterOrSon == 1 ? ("<font color='#FFC0CB'>♀</font>") : 
							("<font color='#10AEFF'>♂</font>");
						strChilds += DateUtils.calculateCommentChildAge(JsonUtil.getItemString(childItem, "birthday"), 
								JsonUtil.getItemString(item, "createTime"));
					}
				}
				int newBookCount = JsonUtil.getItemInt(item, "newBookCount");
				int rereadBookCount = JsonUtil.getItemInt(item, "repeatBookCount");
				String strReadType = geneReadType(newBookCount, rereadBookCount);
				// With children the label becomes children, a full-width colon, then the read
				// type; without children it is the read type alone.
				if (TextUtils.isEmpty(strChilds)) {
					strChilds = strReadType;
				} else {
					strChilds = String.format("%s：%s", strChilds, strReadType);
				}
				tvTypeName.setText(Html.fromHtml(strChilds));
				
				int userId = JsonUtil.getItemInt(item, "userId");
				tvMore.setVisibility(MainActivity.isLocalUser(userId) ? View.VISIBLE : View.GONE);
				String content = JsonUtil.getItemString(item, "content");
				tvContent.setText(content);
				tvContent.setVisibility((!TextUtils.isEmpty(content)) ? View.VISIBLE : View.GONE);
				tvContent.setMaxLines(5);
				List<Map<String, Object>> listItem = JsonUtil
						.jsonToList(JsonUtil.getItemString(item,
								"bookArrayJson"));
				// Exactly one book shows the detailed card; zero books, more than one, or a list
				// that fails to parse falls back to the horizontal strip.
				if (listItem != null && listItem.size() == 1) {
					llSingleBook.setVisibility(View.VISIBLE);
					hlist.setVisibility(View.GONE);
					Map<String, Object> mBook = listItem.get(0);
					llSingleBook.setTag(mBook);
					HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(mBook, "frontCover"),100,150),
							ivCover, HImageLoader.createOptions(0, 0));
					tvBookName.setText(JsonUtil.getItemString(mBook, "name"));
					int repeatCount = JsonUtil.getItemInt(mBook, "repeatCount");
					tvRepeatRead.setText(String.format("%d次", repeatCount));
					tvRepeatRead.setVisibility(repeatCount > 1 ? View.VISIBLE : View.GONE);
					//书的统计信息
					int hasThisBookUserCount = JsonUtil// 有这本书的用户数
							.getItemInt(mBook, "hasThisBookUserCount");
					int scoreCount = JsonUtil.getItemInt(mBook, "scoreCount");// 评分次数
					// The favourite count is taken from the record map, while the other three
					// counts come from the book map.
					int myFavoriteCount = JsonUtil.getItemInt(item, "favoriteCount");
					int commentCount = JsonUtil.getItemInt(mBook, "commentCount");// 评论数
					String strCount = BookUtils.getBookSummary(
							hasThisBookUserCount, scoreCount, commentCount,
							myFavoriteCount);
					BookUtils.setTextView(tvBookSummary, strCount);
					BookUtils.setTextView(tvBookAuthor, JsonUtil.getItemString(mBook, "author"));
					BookUtils.setTextView(tvBookPress, JsonUtil.getItemString(mBook, "press"));
					
					// The rating bar is hidden first so a recycled row does not keep an earlier
					// rating; type 1 then shows "myStar", with an empty value read as zero.
					rRecordBar.setVisibility(View.GONE);
					//只有 type 为 1 时显示评分
					if (type == 1) {						
						String strMyStar = JsonUtil.getItemString(mBook, "myStar");
						float starNum = TextUtils.isEmpty(strMyStar) ? 0 : Float.parseFloat(strMyStar);
						rRecordBar.setRating(starNum);					
						rRecordBar.setVisibility(View.VISIBLE);
					}					
				} else {
					llSingleBook.setVisibility(View.GONE);
					hlist.setVisibility(View.VISIBLE);
					hAdapter.setBookCoverNameRepeatStarType(type);
					hAdapter.setData(listItem);	
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hlist.getLayoutParams();
					// Type 1 strip items show a rating, so the strip is set to 195 dp tall instead
					// of 175 dp.
					params.height = SystemUtils.dipToPixel(hlist.getContext(), type == 1 ? 195 : 175);
					hlist.setLayoutParams(params);
				}
				String strYear = JsonUtil.getItemString(item, "year");
				String dayMonth = JsonUtil.getItemString(item, "dayMonth");
				String strDay = " ";
				String strMonth = " ";
				// dayMonth needs at least five characters with the month at 0-1 and the day at
				// 3-4; for example "03-07" gives day "07" and month "3月" after parseInt drops the
				// leading zero.
				if (!TextUtils.isEmpty(dayMonth)) {
					strDay = dayMonth.substring(3, 5);
					strMonth = dayMonth.substring(0, 2); 
					strMonth = String.format("%d月", Integer.parseInt(strMonth));
				}				
				// The year text is set even when the year is empty and the view is hidden.
				tvYear.setVisibility(TextUtils.isEmpty(strYear) ? View.GONE : View.VISIBLE);
				tvYear.setText(String.format("%s年", strYear));				
				tvDay.setText(strDay);
				tvMonth.setText(strMonth);
				// The first ten characters of createTime are shown, so createTime must be at least
				// ten characters long.
				tvTime.setText(JsonUtil.getItemString(item, "createTime").substring(0, 10));
				int vote = JsonUtil.getItemInt(item, "vote");
				int voteCount = JsonUtil.getItemInt(item, "voteCount");
				tvGood.setText(voteCount > 0 ? (voteCount + "") : "");
				if(vote == 0 ){
					tvGood.setCompoundDrawablesWithIntrinsicBounds(tvGood.getResources().getDrawable(R.drawable.good_d), null, null, null);
				}else{
					Drawable drawable = tvGood.getResources().getDrawable(R.drawable.good);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
					tvGood.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				}
				int commentCount = JsonUtil.getItemInt(item, "commentCount");
				List<Map<String, Object>> listComments = JsonUtil
						.jsonToList(JsonUtil.getItemString(item,
								"commentArrayJson"));
				// Replies come from the embedded comment list, while the "more replies" link uses
				// the separate commentCount and is shown only when it is above zero.
				lvReplys.setVisibility(listComments != null && listComments.size() > 0 ? View.VISIBLE : View.GONE);
				mItemAdapter.setData(listComments);
				tvMoreReply.setVisibility(View.GONE);
				if (commentCount > 0) {
					tvMoreReply.setText(String.format("共%d条回复 >",commentCount));
					tvMoreReply.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Joins both counts when both are positive; when neither is positive it still returns the
		 * reread text, for example "0本再读".
		 */
		private String geneReadType(int newBookCount, int rereadBookCount) {
			String str = "", sNewBook = newBookCount + "本新读", sRereadBook = rereadBookCount + "本再读";
			if (newBookCount > 0 && rereadBookCount > 0) {					
				str = String.format("%s · %s", sNewBook, sRereadBook);
			} else if (newBookCount > 0) {
				str = sNewBook;
			} else {
				str = sRereadBook;
			}
			return str;
		}
		
	}

}
