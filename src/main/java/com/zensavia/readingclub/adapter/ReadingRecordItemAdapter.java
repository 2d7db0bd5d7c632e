/*
 * Binds each feed entry, a map parsed from JSON, into a list row and turns taps on the row's parts
 * into navigation, sharing, voting, editing or deletion. The adapter is the one click listener for
 * every tappable view in a row. ViewHolder.setValue stores the entry map as each view's tag, and
 * onClick reads it back and branches on the entry's "type" to pick a screen. Voting flips the map
 * and the shown count before the request is sent, and the same toggle runs again to undo it if the
 * request fails or the reply reports -1. Deletion asks for confirmation and removes the entry only
 * when the server confirms.
 */
package com.zensavia.readingclub.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.CommonReplyActivity;
import com.zensavia.readingclub.activity.book.ShareBookCardActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.booklist.ViewActivityBooklistActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.ShareReadingActivity;
import com.zensavia.readingclub.activity.tabreading.SingleReadingActivity;
import com.zensavia.readingclub.activity.togetherread.SingleExperienceActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadingRecordItemAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	/**
	 * The edit/delete popup that is open now, kept so dismissPopup can close it before another one
	 * is created.
	 */
	private SingleChoosePopup mSingleChoosePopup;
	/**
	 * The activity used to launch the edit and booklist-share screens, which take this activity
	 * rather than the tapped view's context.
	 */
	private Activity fActivity;
	/**
	 * 0:来自阅读圈，其余:来自个人主页动态
	 */
	private int mComeFrom = 0;

	/**
	 * comeFrom 0 means the reading-circle feed and any other value the personal home page feed; it
	 * only changes the label sent with analytics events.
	 */
	public ReadingRecordItemAdapter(Activity act, int comeFrom) {
		fActivity = act;
		this.mComeFrom = comeFrom;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_reading_record_item;
	}

	/**
	 * The row's entry comes from the base adapter's data at this position and is handed to the
	 * holder, which binds every view for it.
	 */
	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		((ViewHolder) holder).setValue(getItem(position), position);
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored unless ExitUtil reports the view's activity as the current page. The
		// cast requires every row to live inside a BaseActivity.
		if (!ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
			return;
		}
		switch (v.getId()) {
			case R.id.ivHead:
			case R.id.tvUserName:
				// Tags are set to the entry map in setValue; a view with no tag yet is skipped.
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					onIconClick(v.getContext(), JsonUtil.getItemInt(map, "userId"));
				}

				break;
			// Sharing branches on the entry's type inside jumpShare; the analytics label only
			// reflects which feed the adapter serves.
			case R.id.tvShare: {
				TCAgent.onEvent(v.getContext(), "阅读记录转发label", mComeFrom == 0 ? "阅读圈" : "个人主页动态");
				Map<String, Object> readingMap = (Map<String, Object>) v.getTag();
				jumpShare(v, readingMap);
			}
			break;
			case R.id.tvContent:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					jumpSingleOrReplyView(v, map, true);
				}
				break;
			case R.id.tvComment:
				if (v.getTag() != null) {
					Map<String, Object> mapComment = (Map<String, Object>) v.getTag();
					jumpSingleOrReplyView(v, mapComment, false);
				}
				break;
			// Unlike the other views, llSingleBook is tagged with the single book's own map, so
			// "pk" here is the book id, not the entry id.
			case R.id.llSingleBook:
				if (v.getTag() != null) {
					TCAgent.onEvent(v.getContext(), "查看单本书", "阅读动态");
					Map<String, Object> map = (Map<String, Object>) v.getTag();

					BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
				}
				break;
			// The displayed state is flipped first, and vote then reads the already flipped "vote"
			// value as the action. For example, vote 0 with voteCount 4 becomes vote 1 with count
			// 5, and the request is sent with action 1.
			case R.id.tvGood:
				if (v.getTag() != null) {
					Map<String, Object> mapVote = (Map<String, Object>) v.getTag();
					changeVoteImageNum(mapVote, (TextView) v, true);
					vote(mapVote, v);
				}
				break;
			case R.id.ivModify:
				if (v.getTag() != null) {
					Map<String, Object> mapReadBook = (Map<String, Object>) v.getTag();
					showModifyWindow(v, mapReadBook);
				}
				break;
			// Opens the book comment whose id is the entry's "pk".
			case R.id.llCommentScore:
				if (v.getTag() != null) {
					TCAgent.onEvent(v.getContext(), "查看单个书评", "阅读动态");
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					SingleBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "", 0);
				}
				break;
			// Type 3 opens the user booklist screen and type 11 the activity booklist screen, both
			// by "booklistId". Any other type does nothing.
			case R.id.llBooklist:
				if (v.getTag() != null) {
					TCAgent.onEvent(v.getContext(),"个人书单","阅读动态");
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					if (JsonUtil.getItemInt(map, "type") == 3) {
						BookListInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "booklistId"), (2));
					}
					if (JsonUtil.getItemInt(map, "type") == 11) {
						ViewActivityBooklistActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "booklistId"));
					}
				}
				break;
		}
	}

	/**
	 * Any open popup is closed first, then a two-choice popup is shown. The chosen index is read
	 * from the clicked child's R.id.tag_id tag: 0 asks for confirmation and deletes, 1 opens
	 * PublishReadBookActivity with the entry serialized to JSON so it can be edited.
	 */
	private void showModifyWindow(final View v, final Map<String, Object> map) {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(v.getContext());
		String[] choices = new String[2];
		// The order of the choices must match the index checks below: 0 is delete and 1 is modify.
		// The delete label is HTML coloured text.
		choices[0] = "<font color=\"#FF5A60\">删除</font>";
		choices[1] = "修改";
		mSingleChoosePopup.setData(null, choices, true, new View.OnClickListener() {

			@Override
			public void onClick(View cv) {

				Object o = cv.getTag(R.id.tag_id);
				if (o != null && o instanceof Integer) {
					int index = Integer.parseInt(o.toString());
					if (index == 0) {
						//删除 ,取消
						dialog = ((BaseActivity) cv.getContext()).createYesNoDialog(cv.getContext(), "确定",
								"取消", "确定要删除这条阅读记录吗？", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										switch (which) {

											case Dialog.BUTTON_POSITIVE:
												delReadBook(v, map);
												break;

										}
									}
								});
						dialog.show();
					}
					if (index == 1) {
						//修改
						PublishReadBookActivity.launch(fActivity, JsonUtil.objectToJson(map));
					}
				}
			}
		});
		// Shown with no gravity at offset 0,0 in the window that v belongs to.
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * The last confirmation dialog created by showModifyWindow.
	 */
	private Dialog dialog;

	/**
	 * The field is cleared only when the popup is still showing. Otherwise the old reference stays
	 * until showModifyWindow replaces it.
	 */
	private void dismissPopup() {
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	//删除阅读记录
	private void delReadBook(final View v, final Map<String, Object> map) {

			// The entry's pk is appended to the delete path and sent as a GET with an empty JSON
			// object body. The loading dialog is shown in onStart and dismissed on both success
			// and failure.
			int pk = JsonUtil.getItemInt(map, "pk");

			String url = "http://www.readingclub.example:83/Reading.svc/deleteReadingRecordV2/" + pk;
			final Dialog dialog = Const.createAnimationDailog(v.getContext());
			XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (v.getContext() == null) {
						return;
					}
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					// Only a reply with M "1001" is acted on. J "1" means deleted; any other J
					// shows a failure toast. Other M values only close the loading dialog.
					if (resultMap != null && ("" + resultMap.get("M")).equals("1001")) {
						String data = "" + resultMap.get("J");
						if (!"1".equals(data)) {
							CustomToast.showWorningToast(v.getContext(), "删除失败！");
						} else {
							// The entry is dropped from the adapter data and the list is redrawn,
							// so no reload is needed.
							removeItem(map);
							notifyDataSetChanged();
						}
					}
				}

				@Override
				public void onStart() {
					if (v.getContext() == null) {
						return;
					}
					dialog.show();
				}

				@Override
				public void onFailure(HttpException e, String s) {
					if (v.getContext() == null) {
						return;
					}
					dialog.dismiss();
				}
			});

	}

	//阅读记录详情,,书单详情；
	private void jumpSingleOrReplyView(View v, Map<String, Object> map, boolean isSingle) {
		// isSingle is true for a tap on the content and false for a tap on the comment count, and
		// it only matters for type 3: the content opens the booklist, the comment count opens the
		// reply screen. Types 1, 2 and 10 open detail screens with a zero user id and an empty
		// name, unlike the reply-list tap, which passes the replying user. Type 6 opens the reply
		// screen for the entry's pk. Other types, such as 8, do nothing.
		int type = JsonUtil.getItemInt(map, "type");
		if (type == 1) {
			TCAgent.onEvent(v.getContext(),"查看单个阅读记录","阅读动态");
			SingleReadingActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "", 0);
		}
		if (type == 2) {
			TCAgent.onEvent(v.getContext(),"查看单个书评","阅读动态");
			SingleBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "", 0);
		}
		if (type == 3) {
			if (isSingle) {
				TCAgent.onEvent(v.getContext(),"个人书单","阅读动态");
				BookListInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "booklistId"), (2));
			} else {
                String strTitle = JsonUtil.getItemString(map,"title");

				CommonReplyActivity.launch((BaseActivity) v.getContext(), 3,0,
						JsonUtil.getItemInt(map, "booklistId"),
						JsonUtil.getItemInt(map, "commentCount"),
                        strTitle, 0, "");
			}
		}
		if (type == 6) {
			CommonReplyActivity.launch((BaseActivity) v.getContext(), 1, 0, JsonUtil.getItemInt(map, "pk"), JsonUtil.getItemInt(map, "commentCount"),
					"", 0, "");
		}
		if (type == 10) {
			SingleExperienceActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0,
					 "", 0);
		}
		if (type == 11) {
			ViewActivityBooklistActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "booklistId"));
		}
	}


	//转发阅读记录
	private void jumpShare(View v, Map<String, Object> map) {
		// Types 1 and 2 open their own share screens by pk. Type 3 builds a share map for the
		// generic share screen. Other types do nothing.
		int type = JsonUtil.getItemInt(map, "type");
		int pk = JsonUtil.getItemInt(map, "pk");

		if (type == 1) {//阅读记录
			ShareReadingActivity.launch(v.getContext(), pk, 1);
		} else if (type == 2) {//书评
			ShareBookCardActivity.launch(v.getContext(), pk, 1);
		} else if (type == 3) {//书单
			// The entry is copied before keys are added. Without the copy, the list item's "title"
			// would gain the prefix on every share, and the row's booklist title would show it
			// too.
			map = new HashMap<String, Object>(map);
			map.put("title", "书单：" + JsonUtil.getItemString(map, "title"));
			map.put("share_content", JsonUtil.getItemString(map, "content"));
			map.put("url", "http://www.readingclub.example:83/web/booklistreviewwithuser.aspx?userBookListId=" + JsonUtil.getItemInt(map, "booklistId"));
			map.put("imagePath", HImageLoader.getImgUrl("share_icon.png"));
			BaseShareActivity.launch(fActivity, map);
		}
	}

	//分享本书修改成后台需要的objectType类型值
	private int getObjectType(int type) {
		int returnType = 0;
		switch (type) {
			case 1:
				returnType = 10;//阅读记录
				break;
			case 3:
				returnType = 3;//书单
				break;
			case 6:
				returnType = 1;//藏书
				break;
			case 10:
				returnType = 17;//学习小结
				break;
			default:
				break;
		}
		return returnType;
	}

	/**
	 * Toggles "vote" and moves "voteCount" by one in the same direction, clamping the count at 0.
	 * For example, vote 1 with count 3 becomes vote 0 with count 2, and a second call restores
	 * vote 1 with count 3. The map is changed in place, so the list item itself carries the new
	 * state.
	 */
	private void changeVoteImageNum(Map<String, Object> map, TextView v, boolean isChange) {
		int vote = JsonUtil.getItemInt(map, "vote");
		int voteCount = JsonUtil.getItemInt(map, "voteCount");
		//当vote=1时，表明当前用户已点赞，voteCount正常显示；当vote=0时，表明用户未点赞，点赞后voteCount值加1;
		vote = vote == 0 ? 1 : 0;
		voteCount += vote == 1 ? 1 : -1;
		if (voteCount < 0) {
			voteCount = 0;
		}
		map.put("vote", vote);
		map.put("voteCount", voteCount);
		// The row may have been recycled for another entry while a request was in flight. The view
		// is redrawn only if its tag is still this map; the map is updated either way.
		if (v.getTag() == map) {
			BookUtils.bindVoteNum(v, vote == 1 ? true : false, voteCount);
		}
		// isChange is true for a user tap, which plays the animation. The undo paths pass false.
		if (isChange) {
			BookUtils.changeAnimation(v);
		}

	}

	//点赞
	private void vote(final Map<String, Object> item, final View v) {
		// By now "vote" has already been flipped, so action 1 asks for a like and 0 for its
		// removal.
		int action = JsonUtil.getItemInt(item, "vote");
		int pk = JsonUtil.getItemInt(item, "pk");
		int type = JsonUtil.getItemInt(item, "type");
		//转化为后台接口需要的类型值
		int objectType = getObjectType(type);
		if (type == 1) {
			TCAgent.onEvent(v.getContext(),"阅读记录点赞label",mComeFrom == 0 ? "阅读圈" : "个人主页动态");

		}
		if (type == 2) {
			TCAgent.onEvent(v.getContext(),"书评点赞label",mComeFrom == 0 ? "阅读圈" : "个人主页动态");

		}

		String url;
		//书评点赞单独接口
		if (type == 2) {
			url = "http://www.readingclub.example:83/Reading.svc/voteBookComment2/" + MainActivity.userId + "/" + pk + "/" + action;
		} else {
			url = "http://www.readingclub.example:83/Reading.svc/vote/" + MainActivity.userId + "/" + objectType + "/" + pk + "/" + action;
		}

		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if (v.getContext() == null) {
					return;
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (v.getContext() == null) {
					return;
				}
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap != null && ("" + resultMap.get("M")).equals("1001")) {
					// Only M "1001" with J "-1" counts as a rejection and undoes the flip. Any
					// other reply leaves the optimistic state as it is.
					if (("" + resultMap.get("J")).equals("-1")) {
						//点赞失败，恢复原来的点赞状态
						changeVoteImageNum(item, (TextView) v, false);
						CustomToast.showWorningToast(v.getContext(), "评论失败！");
						return;
					}
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				if (v.getContext() == null) {
					return;
				}
				// A network failure undoes the flip by toggling back.
				changeVoteImageNum(item, (TextView) v, false);
			}
		});
	}

	/**
	 * One holder per row view. The constructor looks up the views, registers the adapter as their
	 * click listener and creates the adapters for the horizontal book list and the reply list
	 * once. setValue rebinds everything for the entry now shown.
	 */
	private class ViewHolder extends AbsViewHolder {

		HorizontialListView hlist;
		DiscussTypeAdapter.HBookCoverNameRepeatStarAdapter hAdapter;
		DiscussTypeAdapter.VItemAdapter mItemAdapter;//评论item适配器

		ImageView ivHead;//头像
		ImageView ivModify;//修改
		TextView tvUserName;
		TextView tvCommentYear;//孩子性别和年龄
		TextView tvTypeName;//类型
		TextView tvContent;//书评内容
		TextView tvShare;//转发
		TextView tvTime;//时间
		TextView tvGood;//点赞
		TextView tvComment;//评论

		ListView lvReplys;//评论列表
		LinearLayout llCommentScore;//根据评论的分数大小来显示布局

		//书单
		LinearLayout llBooklist;//书单的大布局
		TextView tvBooklistTitle;//标题
		TextView tvRepeatRead;//再读几次
		ImageView ivCover;//封面
		TextView tvBookName;//书名
		TextView tvBookSummary;//简介
		TextView tvBookAuthor;//作者
		TextView tvBookPress;//出版社
		LinearLayout llOperate;
		View vOperateLine;
		View vNoLine;

		LinearLayout llSingleBook;
		RatingBar rRecordBar;


		public ViewHolder(View view) {
			super();
			ivHead = (ImageView) view.findViewById(R.id.ivHead);
			ivModify = (ImageView) view.findViewById(R.id.ivModify);
			ivCover = (ImageView) view.findViewById(R.id.ivCover);
			tvUserName = (TextView) view.findViewById(R.id.tvUserName);
			tvCommentYear = (TextView) view.findViewById(R.id.tvCommentYear);
			tvTypeName = (TextView) view.findViewById(R.id.tvTypeName);
			tvContent = (TextView) view.findViewById(R.id.tvContent);
			tvTime = (TextView) view.findViewById(R.id.tvTime);
			tvGood = (TextView) view.findViewById(R.id.tvGood);
			tvComment = (TextView) view.findViewById(R.id.tvComment);
			tvShare = (TextView) view.findViewById(R.id.tvShare);
			tvBooklistTitle = (TextView) view.findViewById(R.id.tvBooklistTitle);
			tvRepeatRead = (TextView) view.findViewById(R.id.tvRepeatRead);
			tvBookName = (TextView) view.findViewById(R.id.tvBookName);
			tvBookSummary = (TextView) view.findViewById(R.id.tvBookSummary);
			tvBookAuthor = (TextView) view.findViewById(R.id.tvBookAuthor);
			tvBookPress = (TextView) view.findViewById(R.id.tvBookPress);
			lvReplys = (ListView) view.findViewById(R.id.lvReplys);
			llCommentScore = (LinearLayout) view.findViewById(R.id.llCommentScore);
			llBooklist = (LinearLayout) view.findViewById(R.id.llBooklist);
			llSingleBook = (LinearLayout) view.findViewById(R.id.llSingleBook);
			rRecordBar = (RatingBar) view.findViewById(R.id.rRecordBar);
			llOperate = (LinearLayout) view.findViewById(R.id.llOperate);
			vOperateLine = view.findViewById(R.id.vOperateLine);
			vNoLine = view.findViewById(R.id.vNoLine);
			// llSingleBook gets its tag only in the single-book branch of setValue, so its tag may
			// be null or left over from an earlier entry.
			ivHead.setOnClickListener(ReadingRecordItemAdapter.this);
			tvUserName.setOnClickListener(ReadingRecordItemAdapter.this);
			tvContent.setOnClickListener(ReadingRecordItemAdapter.this);
			ivModify.setOnClickListener(ReadingRecordItemAdapter.this);
			tvGood.setOnClickListener(ReadingRecordItemAdapter.this);
			tvComment.setOnClickListener(ReadingRecordItemAdapter.this);
			tvShare.setOnClickListener(ReadingRecordItemAdapter.this);
			llCommentScore.setOnClickListener(ReadingRecordItemAdapter.this);
			llBooklist.setOnClickListener(ReadingRecordItemAdapter.this);
			llSingleBook.setOnClickListener(ReadingRecordItemAdapter.this);

			//hlist信息
			hlist = (HorizontialListView) view.findViewById(R.id.hlist);
			hAdapter = new DiscussTypeAdapter.HBookCoverNameRepeatStarAdapter();
			hlist.setAdapter(hAdapter);
			// A tap on a book in the horizontal list reads that book's map from the list's adapter
			// and opens it by "pk". Any exception is caught and the tap has no effect.
			hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						TCAgent.onEvent(view.getContext(),"查看单本书","阅读动态");
						Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);

						BookInfoActivity.launch(view.getContext(), JsonUtil.getItemInt(map, "pk"));

					} catch (Exception e) {
					}
				}
			});

			// While a finger moves, the parent is asked not to intercept touches, so the vertical
			// feed does not take over a horizontal swipe. Interception is allowed again on up or
			// cancel. Returning false lets hlist still handle the event itself.
			hlist.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_MOVE:
							v.getParent().requestDisallowInterceptTouchEvent(true);
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
					return false;
				}
			});

			//评论列表
			mItemAdapter = new DiscussTypeAdapter.VItemAdapter();
			lvReplys.setAdapter(mItemAdapter);
			// The listener is created once, so it reads the current entry through singleMap. The
			// entry supplies the type, pk, booklistId and commentCount, and the tapped reply
			// supplies userId and userName.
			lvReplys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					List<Map<String, Object>> datas = mItemAdapter.getData();
					if (datas != null && datas.size() > 0) {
						int type = JsonUtil.getItemInt(singleMap, "type");
						if (type == 1) {
							TCAgent.onEvent(view.getContext(),"查看单个阅读记录","阅读动态");
							SingleReadingActivity.launch(view.getContext(), JsonUtil.getItemInt(singleMap, "pk"), JsonUtil.getItemInt(datas.get(position), "userId"),
									JsonUtil.getItemString(datas.get(position), "userName"), 1);
						}
						if (type == 2) {
							TCAgent.onEvent(view.getContext(),"查看单个书评","阅读动态");
							SingleBookCommentActivity.launch(view.getContext(), JsonUtil.getItemInt(singleMap, "pk"), JsonUtil.getItemInt(datas.get(position), "userId"),
									JsonUtil.getItemString(datas.get(position), "userName"), 0);
						}
						if (type == 3) {
							String strTitle = JsonUtil.getItemString(singleMap,"title");
							CommonReplyActivity.launch((BaseActivity) view.getContext(), 3, 0,
									JsonUtil.getItemInt(singleMap, "booklistId"),
									JsonUtil.getItemInt(singleMap, "commentCount"),
									strTitle, JsonUtil.getItemInt(datas.get(position), "userId"),
									JsonUtil.getItemString(datas.get(position), "userName"));
						}
						if (type == 6) {
							CommonReplyActivity.launch((BaseActivity) view.getContext(), 1, 0,
									JsonUtil.getItemInt(singleMap, "pk"),
									JsonUtil.getItemInt(singleMap, "commentCount"), "",
									JsonUtil.getItemInt(datas.get(position), "userId"),
									JsonUtil.getItemString(datas.get(position), "userName"));
						}
					}
				}
			});
		}


		/**
		 * The entry last passed to setValue, kept for the reply-list listener.
		 */
		Map<String, Object> singleMap;

		public void setValue(Map<String, Object> item, int position) {
			// Tags are set even when item is null, so a recycled row never keeps a previous
			// entry's map.
			ivHead.setTag(item);
			tvUserName.setTag(item);
			tvContent.setTag(item);
			ivModify.setTag(item);
			tvGood.setTag(item);
			tvComment.setTag(item);
			tvShare.setTag(item);
			llCommentScore.setTag(item);
			llBooklist.setTag(item);

			singleMap = item;
			if (item != null) {
				int type = JsonUtil.getItemInt(item, "type");

				setIcon(JsonUtil.parseInt(item.get("userId")), JsonUtil.getItemString(item, "userPicture"), ivHead, 0, 0);
				tvUserName.setText(StringUtil.getLimitSubString(JsonUtil.getItemString(item, "userName"), 10));

				//阅读记录的孩子信息
				List<Map<String, Object>> childs = JsonUtil.jsonToList(JsonUtil.getItemString(item, "childDataArrayJson"));
				// At most two children are shown (i <= 1), separated by two spaces. Each one is a
				// coloured gender symbol, pink for daughterOrSon 1 and blue otherwise, followed by
				// the age computed at the entry's createTime. The text is HTML, hence
				// Html.fromHtml.
				if (childs != null && childs.size() > 0) {
					String strChilds = "";
					for (int i = 0; i < childs.size() && i <= 1; i++) {
						Map<String, Object> childMap = childs.get(i);
						int daughterOrSon = JsonUtil.getItemInt(childMap, "daughterOrSon");
						if (!TextUtils.isEmpty(strChilds)) {
							strChilds += "  ";
						}
						strChilds += daughterOrSon == 1 ? "<font color='#FFC0CB'>" + '\u2640' + "</font>" : "<font color='#10AEFF'>" + '\u2642' + "</font>";

						strChilds += DateUtils.calculateCommentChildAge(JsonUtil.getItemString(childMap, "birthday"), JsonUtil.getItemString(item, "createTime"));
					}
					tvCommentYear.setText(Html.fromHtml(strChilds));
					tvCommentYear.setVisibility(View.VISIBLE);
				} else {
					tvCommentYear.setVisibility(View.GONE);
				}

				int newBookCount = JsonUtil.getItemInt(item, "newBookCount");
				int repeatBookCount = JsonUtil.getItemInt(item, "repeatBookCount");
				// Reading records (type 1) show the new and repeat reading counts; other types
				// show an action title built with "bookCount".
				tvTypeName.setText(type == 1 ? geneReadType(newBookCount, repeatBookCount) : geneTypeTitle(type, JsonUtil.getItemInt(item, "bookCount")));

				String content = JsonUtil.getItemString(item, "content");

				//书评
				if (type == 2) {
					// For book comments the star rating is prefixed, so the content view is never
					// empty for type 2.
					content = geneStar(JsonUtil.getItemInt(item, "star")) + content;
				}
				tvContent.setText(content);
				// Content is shown only for types 1, 2, 3, 10 and 11, and only when it is not
				// empty.
				tvContent.setVisibility((type == 1 || type == 2 || type == 3 || type == 10 || type == 11) && !TextUtils.isEmpty(content) ? View.VISIBLE : View.GONE);
				tvContent.setMaxLines(5);
				//评论中的书评附带布局不再显示
				llCommentScore.setVisibility(View.GONE);
				llBooklist.setVisibility(View.GONE);
				// Type 11 hides the operation bar and its divider and shows vNoLine in their
				// place.
				vOperateLine.setVisibility(type == 11 ? View.GONE : View.VISIBLE);
				llOperate.setVisibility(vOperateLine.getVisibility());
				vNoLine.setVisibility(type == 11 ? View.VISIBLE : View.GONE);

				if (type == 3 || type == 11) {//书单
					llBooklist.setVisibility(View.VISIBLE);
					tvBooklistTitle.setText(JsonUtil.getItemString(item, "title"));
				}

				//书
				List<Map<String, Object>> listBooks = JsonUtil.jsonToList(JsonUtil.getItemString(item, "bookArrayJson"));
				// Exactly one book gets the detailed panel. Zero books, several books or
				// unparsable JSON (null) fall to the horizontal list, which then receives that
				// list or null.
				if (listBooks != null && listBooks.size() == 1) {
					llSingleBook.setVisibility(View.VISIBLE);
					hlist.setVisibility(View.GONE);

					Map<String, Object> bookMap = listBooks.get(0);
					llSingleBook.setTag(bookMap);

					//封面
					HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(bookMap, "frontCover"), 100, 150), ivCover, HImageLoader.createOptions(0, 0));
					//书名
					tvBookName.setText(JsonUtil.getItemString(bookMap, "name"));

					//几次再读
					int repeatCount = JsonUtil.getItemInt(bookMap, "repeatCount");
					// The repeat count is shown only on reading records and only when the book was
					// read more than once.
					tvRepeatRead.setText(String.format("%d次", repeatCount));
					tvRepeatRead.setVisibility((type == 1) && repeatCount > 1 ? View.VISIBLE : View.GONE);

					//btBook;
					int hasThisBookUserCount = JsonUtil.getItemInt(bookMap, "hasThisBookUserCount");
					int scoreCount = JsonUtil.getItemInt(bookMap, "scoreCount");
					// favoriteCount comes from the entry, while the other counts come from the
					// book map.
					int favoriteCount = JsonUtil.getItemInt(item, "favoriteCount");
					int commentCount = JsonUtil.getItemInt(bookMap, "commentCount");
					String strSummary = BookUtils.getBookSummary(hasThisBookUserCount, scoreCount, commentCount, favoriteCount);
					BookUtils.setTextView(tvBookSummary, strSummary);
					//作者
					BookUtils.setTextView(tvBookAuthor, JsonUtil.getItemString(bookMap, "author"));
					//出版社
					BookUtils.setTextView(tvBookPress, JsonUtil.getItemString(bookMap, "press"));

					rRecordBar.setVisibility(View.GONE);

					// Only reading records show the rating. myStar is parsed as a float, and an
					// empty value means 0.
					if (type == 1) {
						String strMyStar = JsonUtil.getItemString(bookMap, "myStar");
						float f = TextUtils.isEmpty(strMyStar) ? 0 : Float.parseFloat(strMyStar);
						rRecordBar.setRating(f);
						rRecordBar.setVisibility(View.VISIBLE);
					}

				} else {
					llSingleBook.setVisibility(View.GONE);
					hlist.setVisibility(View.VISIBLE);

					hAdapter.setBookCoverNameRepeatStarType(type);
					hAdapter.setData(listBooks);

					//动态修改hlist的高度
					LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) hlist.getLayoutParams();
					// The list is 195dp tall for reading records and 175dp otherwise, converted to
					// pixels for this screen.
					listParams.height = SystemUtils.dipToPixel(hlist.getContext(), type == 1 ? 195 : 175);
					hlist.setLayoutParams(listParams);
				}

				// Shows the first ten characters of createTime, so the value is expected to be at
				// least that long.
				tvTime.setText(JsonUtil.getItemString(item, "createTime").substring(0, 10));
				//阅读记录，个人看见自己的阅读记录才能显示修改按钮
				ivModify.setVisibility(type == 1 && JsonUtil.getItemInt(item, "userId") == Integer.parseInt(MainActivity.userId) ? View.VISIBLE : View.GONE);

				//点赞
				int vote = JsonUtil.getItemInt(item, "vote");
				int voteCount = JsonUtil.getItemInt(item, "voteCount");
				BookUtils.bindVoteNum(tvGood, vote == 1, voteCount);


				//评论数量
				int commentCount = JsonUtil.getItemInt(item, "commentCount");
				BookUtils.bindCommentNum(tvComment, commentCount);

				//更新书单没有评论图标
				tvComment.setVisibility(type == 8 ? View.GONE : View.VISIBLE);

				//评论列表
				List<Map<String, Object>> listComment = JsonUtil.jsonToList(JsonUtil.getItemString(item, "commentArrayJson"));
				lvReplys.setVisibility(listComment != null && listComment.size() > 0 && type != 8 ? View.VISIBLE : View.GONE);
				// The reply adapter gets the new list even when the list is hidden, so a later tap
				// never reads replies from a previous entry.
				mItemAdapter.setData(listComment);

			}
		}


		//添加星星显示，空星补足到5颗
		private String geneStar(int star) {
			String strStar = "";
			for (int i = 0; i < star; i++) {
				strStar = String.format("%s★", strStar);
			}

			for (int j = star; j < 5; j++) {
				strStar = String.format("%s☆", strStar);
			}

			return String.format("%s ", strStar);
		}

		//根据新读书，再读来显示阅读标题。如，新读3本，再读1本显示为“记录3本新读 · 1本再读”；新读3本，显示为“记录3本新读”；
		private String geneReadType(int newBookCount, int repeatBookCount) {
			String strNewBook = newBookCount + "本新读";
			String strRepeatBook = repeatBookCount + "本再读";
			String result;
			if (newBookCount > 0 && repeatBookCount > 0) {
				result = String.format("%s · %s", strNewBook, strRepeatBook);
			} else if (newBookCount > 0) {
				result = strNewBook;
			} else {
				result = strRepeatBook;
			}

			return String.format("记录%s", result);
		}

		//阅读记录最上端的标题显示
		private String geneTypeTitle(int type, int count) {
			String type_name = "";
			switch (type) {
				case 1:
					type_name = "";
					break;
				case 2:
					type_name = "分享了书评";
					break;
				case 3:
					type_name = "创建了书单";
					break;
				case 11:
					type_name = "创建了书单";
					break;
				case 6:
					type_name = String.format("添加%d本藏书", count);
					break;
				case 8:
					type_name = "更新了书单";
					break;
				default:
					break;
				case 10:
					type_name = "分享了学习小结";
					break;
			}
			return type_name;
		}

	}
}
