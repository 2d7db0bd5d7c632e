/*
 * Shows one learning-group experience summary with its comment thread, and lets the signed-in user
 * comment, like, favorite, edit or delete it. onCreate reads the summary id from the launch intent
 * and builds a list header for the summary. It then starts two independent requests:
 * getLearningGroupExperience fills the header through onsetInfo, and onRefresh loads the comments
 * through queryAllComment. Every response is a map with a status "M" and a payload "J"; list
 * payloads are Base64 text of gzip-compressed JSON. The shared `item` map holds the current
 * summary, and hasUpdateData records changes so the back button can tell other screens to refresh.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ActivityEvent;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.base.CommentView;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentVoteUserActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.activity.tabreading.UserReadingDynamicsActivity;
import com.zensavia.readingclub.adapter.CommentReplyAdapter;
import com.zensavia.readingclub.adapter.SquareImgClickAdapter;
import com.zensavia.readingclub.fragment.ReadingFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * The ActivityEvent callbacks below (onShowCommentView, onCommentBtnClick, onCommentBackBtnClick)
 * drive the shared CommentView input bar at the bottom of the screen.
 */
public class SingleExperienceActivity extends BottomLoadActivity implements
		ActivityEvent {

	/**
	 * Set in onCreate before the id check and cleared in onDestroy, so it points at the live
	 * instance even when onCreate finishes early.
	 */
	public static SingleExperienceActivity singleExperienceActivity;
	
	/**
	 * expId must not be -1, or onCreate finishes at once; isShow 1 opens the keyboard on arrival
	 * with atUserId/atUserName preset as the reply target.
	 */
	public static void launch(Context cxt, int expId, int atUserId, String atUserName, int isShow) {
		Intent intent = new Intent(cxt, SingleExperienceActivity.class);
		intent.putExtra("expId", expId);
		intent.putExtra("atUserId", atUserId);
		intent.putExtra("atUserName", atUserName);
		intent.putExtra("isShow", isShow);
		cxt.startActivity(intent);
	}

	private CommentReplyAdapter mAdapter;
	/**
	 * -1 is the sentinel for "no id in the intent", checked right after reading the extra.
	 */
	private int mExpId = -1;// 当前展示的Id
	private View vHead;
	private ImageView ivHead;
	private ImageView rightIV;
	private TextView tvName;
	private TextView tvExpTitle;
	private TextView tvLevelName;
	private TextView tvDate;
	private TextView tvParent;
	private TextView tvFrequency;
	private TextView tvHowLong;
	private TextView tvContent;
	private RelativeLayout rlModify;
	private TextView tvModify;
	private TextView tvMore;
	private GridView mGridView;
	private TextView tvDiff;
	private TextView tvReplyCount;
	private TextView tvZan;
	private TextView tvReply;
	private TextView tvCollect;
	private LinearLayout llVoteCount;
	private FrameLayout flComment;
	private EditText inputTextET;
	private CommentView mCommentView;
	/**
	 * Stops a second post while one is in flight; both onSuccess and onFailure reset it.
	 */
	private boolean hasSendReply = false;
	/**
	 * Set after an edit, vote or comment change; read only by the back button to decide whether to
	 * broadcast refreshes.
	 */
	private boolean hasUpdateData = false;
	/**
	 * 0 or -1 means the reply targets the summary itself rather than a user.
	 */
	private int atUserId;
	private String atUserName;
	private int isShow;

	private View vSpace;
	/**
	 * Current summary map from the server; null until the first load, and the click, vote and
	 * favorite handlers do nothing while it is null.
	 */
	private Map<String, Object> item;
	private SingleChoosePopup mSingleChoosePopup;
	private Dialog dialog;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_load_comment);
		singleExperienceActivity = this;
		rightIV = (ImageView) findViewById(R.id.title_right);
		rightIV.setImageResource(R.drawable.icon_share);
		// The share icon is set up but kept hidden.
		rightIV.setVisibility(View.GONE);
		rightIV.setOnClickListener(this);
		findViewById(R.id.title_left).setOnClickListener(this);
		Intent intent = getIntent();
		// The default is the field's own -1, so a missing extra trips the check below.
		mExpId = intent.getIntExtra("expId", mExpId);
		if (mExpId == -1) {
			finish();
			return;
		}
		// Falls back to the field's initial 0 when the extra is absent, which setInputHint treats
		// as no target.
		atUserId = intent.getIntExtra("atUserId", atUserId);
		atUserName = intent.getStringExtra("atUserName");
		isShow = intent.getIntExtra("isShow", this.isShow);
		tvReply = (TextView) findViewById(R.id.tvReply);
		tvZan = (TextView) findViewById(R.id.tvZan);
		tvCollect = (TextView) findViewById(R.id.tvCollect);
		tvReply.setOnClickListener(this);
		tvZan.setOnClickListener(this);
		tvCollect.setOnClickListener(this);
		findViewById(R.id.tvAddComment).setOnClickListener(this);

		vHead = LayoutInflater.from(this).inflate(
				R.layout.header_single_experience, null);
		// Added before setAdapter is called below, because older ListView versions reject headers
		// added after an adapter is set; onsetInfo also checks the header count before binding.
		mLoadListView.addHeaderView(vHead);
		ivHead = (ImageView) vHead.findViewById(R.id.ivHead);
		tvName = (TextView) vHead.findViewById(R.id.tvName);
		tvExpTitle = (TextView) vHead.findViewById(R.id.tvExpTitle);
		tvLevelName = (TextView) vHead.findViewById(R.id.tvLevelName);
		tvDate = (TextView) vHead.findViewById(R.id.tvDate);
		tvParent = (TextView) vHead.findViewById(R.id.tvParent);
		tvFrequency = (TextView) vHead.findViewById(R.id.tvFrequency);
		tvHowLong = (TextView) vHead.findViewById(R.id.tvHowLong);
		tvDiff = (TextView) vHead.findViewById(R.id.tvDiff);
		tvContent = (TextView) vHead.findViewById(R.id.tvContent);
		rlModify = (RelativeLayout) vHead.findViewById(R.id.rlModify);
		tvModify = (TextView) vHead.findViewById(R.id.tvModify);
		tvModify.setOnClickListener(this);
		tvMore = (TextView) vHead.findViewById(R.id.tvMore);
		llVoteCount = (LinearLayout) vHead.findViewById(R.id.llVoteCount);
		llVoteCount.setOnClickListener(this);
		mGridView = (GridView) vHead.findViewById(R.id.gridview);
		tvReplyCount = (TextView) vHead.findViewById(R.id.tvReplyCount);
		vSpace = vHead.findViewById(R.id.vSpace);

		// comment
		flComment = (FrameLayout) findViewById(R.id.vcomment);
		inputTextET = (EditText) findViewById(R.id.et);
		inputTextET.setHintTextColor(getResources().getColor(R.color.light_gray));
		// Runs after atUserId/atUserName are read, so a preset target shows as "回复" plus that
		// name.
		setInputHint();

		ivHead.setOnClickListener(this);
		tvName.setOnClickListener(this);

		// The response arrives asynchronously and only touches header views, which are all bound
		// above.
		getLearningGroupExperience();

		// Must exist before onRefresh, because queryAllComment calls mAdapter.clear() first.
		mAdapter = new CommentReplyAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);

		// The comment bar is hidden for signed-out users.
		flComment.setVisibility(StringUtil.isEmptyOrZero(MainActivity.userId) ? View.GONE
				: View.VISIBLE);

		mCommentView = new CommentView(findViewById(R.id.view_comment));
		// isShow 1 opens the input with the target passed at launch.
		if (isShow == 1) {// 弹出键盘
			onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
		}

		final View activityRootView = findViewById(R.id.root);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Compares the window's root height with the activity root; for example 1920 −
					// 1100 = 820 > 100, so a gap above 100 pixels is taken as the soft keyboard
					// being up and the input view replaces the reply/like bar.
					int heightDiff = activityRootView.getRootView()
						.getHeight() - activityRootView.getHeight();
					if (heightDiff > 100) {
						findViewById(R.id.view_comment).setVisibility(
							View.VISIBLE);
						findViewById(R.id.llReplyAndZan).setVisibility(
							View.GONE);
					} else {
						findViewById(R.id.view_comment).setVisibility(
							View.GONE);
						findViewById(R.id.llReplyAndZan).setVisibility(
							View.VISIBLE);
					}
				}
			});

		// Loads the comment list without scrolling to the bottom.
		onRefresh();
	}

	/**
	 * For example count 1200 shows "1200条回应" in the header and "999+" on the bottom button; count
	 * 0 hides the header line and leaves the button text empty.
	 */
	private void setReplyNum(int count) {
		tvReplyCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		tvReplyCount.setText(String.format("%d条回应", count));
		tvReply.setText(getLimitNumber(count));
	}
	
	/**
	 * Resets the reply target to the summary itself after a comment is posted.
	 */
	private void initInput(){
		atUserId = 0;
		atUserName = "";
		setInputHint();
		mCommentView.setTxt("", atUserId, atUserName);
	}
	
	private void setInputHint(){
		// Both 0 and -1 mean no user target, so only the plain prompt is shown.
		if(atUserId == 0 || atUserId == -1 ){
			inputTextET.setHint( "回复");
		}else{
			inputTextET.setHint( "回复"+atUserName);
		}
	}

	@Override
	protected void onDestroy() {
		singleExperienceActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvName:
		case R.id.ivHead:
			// Ignored until the summary has loaded.
			if (item != null)
				OtherPersonActivity
					.launch(this, JsonUtil.getItemInt(item, "userId"));
			break;
		case R.id.title_left:// 左上角返回
			// Refresh broadcasts go out only when something changed here, passing the same 10 and
			// id to each list screen.
			if (hasUpdateData) {
				if (MoreExperienceActivity.moreExperienceActivity != null)
					MoreExperienceActivity.moreExperienceActivity
						.refreshSingleData(mExpId);
				ReadingFragment.sendOneRefreshCommentChange(activity, 10,
					mExpId);
				UserReadingDynamicsActivity.sendSingleRefReadingDynamicChange(
					activity, 10, mExpId);
			}
			finish();
			break;
		case R.id.tvAddComment:
			// Signed-out users are sent to login instead of getting the keyboard.
			if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
				MainActivity.mainActivity.toLogin(this);
				return;
			}
			showSoftInput(mCommentView.getEt());
			break;
		case R.id.tvReply:// 点击评论
			// Position 1 is the first row after the single header, i.e. the start of the comments.
			mLoadListView.setSelection(1);
			break;
		case R.id.tvZan:// 点赞
			BookUtils.changeAnimation(v);
			vote(v);
			break;
		case R.id.tvCollect:// 收藏
			BookUtils.changeAnimation(v);
			favorite(v);
			break;
		case R.id.llVoteCount:
			// Uses the same object type 17 as the comment and vote requests.
			SingleBookCommentVoteUserActivity.launch(activity, mExpId,
				17);
			break;
		case R.id.tvModify:
			showModifyWindow(v);
			break;
		}
	}

	public void onRefresh() {
		queryAllComment(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {

	}

	/**
	 * Drops the reference only when the popup is showing; a hidden popup is simply replaced by the
	 * caller.
	 */
	private void dismissPopup() {
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	private void showModifyWindow(View v) {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(SingleExperienceActivity.this);

		// Row 0 is delete and row 1 is modify; the popup reports the chosen row through the
		// R.id.tag_id tag.
		final String[] data = { "<font color=\"#FF5A60\">删除</font>", "修改" };
		mSingleChoosePopup.setData(null, data, true, new View.OnClickListener() {
			@Override
			public void onClick(View cv) {
				Object o = cv.getTag(R.id.tag_id);
				// Ignores rows without an Integer tag.
				if (o != null && o instanceof Integer) {
					int index = Integer.parseInt(o.toString());
					if (index == 0) {
						// Casts the popup's context to BaseActivity to reuse its yes/no dialog;
						// the result is kept in the dialog field.
						dialog = ((BaseActivity) cv.getContext())
							.createYesNoDialog(cv.getContext(), "确定", "取消",
								"确定要删除这条小结吗？", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										// Only the positive button deletes; any other button just
										// closes the dialog.
										if (arg1 == Dialog.BUTTON_POSITIVE) {
											deleteSingleExp();
										}
									}
								});
						dialog.show();
					}
					
					if(index == 1){
						// Passes the whole summary map as JSON to the edit screen.
						ModifyLearningGroupExperienceActivity.launch(SingleExperienceActivity.this.activity, JsonUtil.objectToJson(item));
					}
				}
			}
		});
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * Single-row menu for deleting one of the user's own replies, anchored at the input field.
	 */
	private void showDeleteWindow(final Map<String, Object> map, View v) {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(SingleExperienceActivity.this);

		final String[] data = { "<font color=\"#FF5A60\">删除</font>" };
		mSingleChoosePopup.setData(null, data, true, new View.OnClickListener() {
			@Override
			public void onClick(View cv) {
				Object o = cv.getTag(R.id.tag_id);
				if (o != null && o instanceof Integer) {
					int index = Integer.parseInt(o.toString());
					if (index == 0) {
						delCommentReply(map);
					}
				}
			}
		});
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * Replaces the summary, redraws the header, and marks the data as changed for the back button.
	 */
	public void refreshDataChange(Map<String, Object> map) {
		this.item = map;
		onsetInfo(item);
		hasUpdateData = true;
	}

	@Override
	public void onCommentBackBtnClick() {
		// Hides the keyboard and discards any typed text.
		hideSoftInput(mCommentView.getEt());
		mCommentView.getEt().setText("");
	}

	@Override
	public void onShowCommentView(Object... args) {
		showSoftInput(mCommentView.getEt());
		// Expects (view, Integer target id, String target name); missing trailing args fall back
		// to 0 and "", and the typed text is cleared.
		mCommentView.setTxt("", args.length > 1 ? (Integer) args[1] : 0,
			args.length > 2 ? (String) args[2] : "");
	}

	@Override
	public void onCommentBtnClick(Object... args) {
		hideSoftInput(mCommentView.getEt());
		// Reads the target id at index 1 as a Long and the text at index 2; missing args fall back
		// to 0 and "", and an empty text is rejected downstream.
		if (args != null) {
			onCommentButtonCliked((args.length > 1 ? (Long) args[1] : 0),
				(args.length > 2 ? (String) args[2] : ""));
		}
	}

	/**
	 * 点击回复 回复回复
	 * @param map 原数据
	 * @param replay true点击回复了 false长按删除回复回复
	 */
	public void itemClickAction(Map<String, Object> map, boolean replay) {
		// With replay true the tap opens the input; replying to one's own reply clears the target
		// so it posts as a plain reply.
		int replyUserId = JsonUtil.getItemInt(map, "userId");
		if (replay) {
			if(MainActivity.isLocalUser(replyUserId)){
				atUserId = 0;
				atUserName = "";
			}else{
				atUserId = replyUserId;
				atUserName = JsonUtil.getItemString(map, "userName");
			}
			setInputHint();
			onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
		} else {
			// Long-press offers delete only for the local user's own replies; other users' replies
			// do nothing.
			if (MainActivity.isLocalUser(replyUserId)) {// 只能删自己
				hideSoftInput(mCommentView.getEt());
				showDeleteWindow(map, inputTextET);
			}
		}
	}

	protected void onsetInfo(Map<String, Object> item) {

		// Skips binding when there is no data or the header is not attached yet.
		if (item != null && mLoadListView.getHeaderViewsCount() > 0) {
			this.item = item;
			String strUserName = JsonUtil.getItemString(item, "userName");
			setTitle(String.format("%s的小结", strUserName));
			

			tvExpTitle.setText(JsonUtil.getItemString(this.item, "title"));
			tvLevelName.setText(String.format("%s: %s",
				JsonUtil.getItemString(item, "learningGroupLevelCode"),
				JsonUtil.getItemString(item, "learningGroupLevelTitle")));
			// 头像
			String strHeadUrl = HImageLoader.getHeadUrl(
				JsonUtil.getItemInt(item, "userId"),
				JsonUtil.getItemString(item, "userPicture"));
			HImageLoader.displayImage(strHeadUrl, ivHead,
				HImageLoader.createOptions(0, 0));

			// 姓名
			tvName.setText(strUserName);
			tvDate.setText(JsonUtil.getItemString(this.item, "createDate"));
			// 孩子类型、年龄
			int childGender = JsonUtil.getItemInt(this.item, "childGender");
			// childGender 1 shows girl, any other value shows boy; the age comes from the month
			// count.
			tvParent.setText(String.format("%s, %s", childGender == 1 ? "女孩" : "男孩",
				DateUtils.calculateReadingChildAge(JsonUtil.getItemInt(item,
					"childAgeInMonth"))));
			// 共读频率
			tvFrequency
				.setText(String.format("每%s%s次，共约%s小时", JsonUtil.getItemString(
					this.item, "learningFrequencyTime"), JsonUtil
					.getItemString(this.item, "learningFrequencyNumberOfTimes"),
					JsonUtil
						.getItemString(this.item, "learningFrequencyHour")));
			// 共读多久
			tvHowLong.setText(String.format(
				"已学%s%s，完成%s%s",
				JsonUtil.getItemString(this.item, "learnHowLongTimeCount"),
				JsonUtil.getItemString(this.item, "learnHowLongTimeUnit"),
				JsonUtil.getItemString(this.item, "learnHowLongFinishCount"),
				JsonUtil.getItemString(this.item, "learnHowLongFinishUnit")));
			// 难易程度、内容
			int difficultyEvaluation = JsonUtil.getItemInt(this.item,
				"difficultyEvaluation");
			// The difficulty value picks both the label and the icon drawn above it.
			tvDiff.setText(BookUtils.geneDifficultyForId(difficultyEvaluation));
			tvDiff.setCompoundDrawablesWithIntrinsicBounds(
				null,
				tvDiff.getResources().getDrawable(
					BookUtils.geneDifficultyResource(difficultyEvaluation)),
				null, null);
			tvContent.setText(JsonUtil.getItemString(item, "content"));

			// 评论数
			int replyCount = JsonUtil.getItemInt(item, "commentCount");
			// Seeds the header and bottom button with the server's count; queryAllComment later
			// overwrites it with the loaded list size.
			setReplyNum(replyCount);

			// 修改 只能自己改
			rlModify.setVisibility(
				MainActivity.isLocalUser(JsonUtil.getItemInt(item, "userId")) ? View.VISIBLE
					: View.GONE);
			// 点赞
			zanUserInfo(item);
			// vote 0 means not liked by the current user; any other value draws the selected icon.
			int vote = JsonUtil.getItemInt(item, "vote");
			int voteCount = JsonUtil.getItemInt(item, "voteCount");
			setZanStyle(vote);
			tvZan.setText(getLimitNumber(voteCount));
			// 收藏
			int favorite = JsonUtil.getItemInt(item, "favorite");
			int favoriteCount = JsonUtil.getItemInt(item, "favoriteCount");
			setCollectStyle(favorite);
			tvCollect.setText(getLimitNumber(favoriteCount));

			tvReplyCount.setVisibility(replyCount > 0 ? View.VISIBLE : View.GONE);
			tvReplyCount.setText(String.format("%d条回应", replyCount));

			// The spacer follows the reply-count line, so both hide together when there are no
			// replies.
			vSpace.setVisibility(tvReplyCount.getVisibility());

			// 图片
			String pictureInfoArrayJson = JsonUtil.getItemString(item,
				"pictureInfoArrayJson");
			List<Map<String, Object>> pictureInfoArray = JsonUtil
				.jsonToList(pictureInfoArrayJson);
			// An empty or unparsable picture list hides the grid.
			if(pictureInfoArray != null&&pictureInfoArray.size()>0){
				mGridView.setVisibility(View.VISIBLE);
				// The adapter receives the raw JSON as well as the parsed list.
				SquareImgClickAdapter adapter = new SquareImgClickAdapter(
					pictureInfoArrayJson);
				mGridView.setAdapter(adapter);
				adapter.setData(pictureInfoArray);
			}else {
				mGridView.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * 发表评论
	 */
	private void onCommentButtonCliked(long userId, String commentTxt) {
		// Empty text shows a warning and sends nothing.
		if (TextUtils.isEmpty(commentTxt)) {
			CustomToast.showWorningToast(this, "评论内容为空");
			return;
		}
		// Drops repeat taps while a post is in flight.
		if (hasSendReply)
			return;
		hasSendReply = true;

		JsonObject body = new JsonObject();
		// ------------------------
		JsonObject header = new JsonObject();
		// The request fields go into a nested JSON object that is sent as a string under "J".
		header.addProperty("object_type", 17);
		header.addProperty("object_id", mExpId);
		header.addProperty("user_id", MainActivity.userId);
		header.addProperty("at_user_id", userId);
		header.addProperty("content", commentTxt);
		// ------------------------

		body.addProperty("J", header.toString());
		// "C" is sent as 0 on every comment post.
		body.addProperty("C", 0);
		String url = "http://api.server.example:83/Reading.svc/postComment";
		// A local loading dialog, separate from the delete-confirm dialog field.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
			body.toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// Reset before the activity check so the guard can never stay set.
					hasSendReply = false;
					if (activity == null)
						return;
					dialog.dismiss();
					Map<String, Object> map = JsonUtil
						.jsonToMap(responseInfo.result);
					if (map != null) {
						// "" + value turns a missing key into "null", which fails the status check
						// and shows the request-failed toast.
						String M = "" + map.get("M");
						String JSON = "" + map.get("J");
						// Status "1001" with J other than "-1" means success, and J is then parsed
						// as the new comment count, so it must be an integer string.
						if (M.equals("1001")) {
							if (JSON.equals("-1")) {
								CustomToast.showWorningToast(activity, "评论失败");
							} else {
								CustomToast.showRightToast(activity, "评论成功");
								// Order matters: reset the target, hide and clear the input, flag
								// the change, then reload the list and scroll to its last row.
								initInput();
								onCommentBackBtnClick();
								refreshReplyNum(Integer.parseInt(JSON));
								queryAllComment(true);
							}
						} else {
							CustomToast.showWorningToast(activity, "评论请求失败");
						}
					}
				}

				@Override
				public void onStart() {
					if (activity == null)
						return;
					dialog.show();
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					hasSendReply = false;
					if (activity == null)
						return;
					// Failure only closes the loading dialog; no message is shown.
					dialog.dismiss();
				}

			});
	}

	/**
	 * Deletes the whole summary by user id and summary id; on success it tells the list screens to
	 * drop it and closes this screen.
	 */
	private void deleteSingleExp() {
		String url = "http://api.server.example:83/Reading.svc/deleteLearningGroupExperience/" + MainActivity.userId
				+ "/" + mExpId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
			new JsonObject().toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (activity == null)
						return;
					dialog.dismiss();
					Map<String, Object> map = JsonUtil
						.jsonToMap(responseInfo.result);
					if (map != null) {
						String M = "" + map.get("M");
						if (M.equals("1001")) {
							String J = "" + map.get("J");
							// J "-1" is the server's failure marker; any other J counts as
							// deleted.
							if ("-1".equals(J))
								CustomToast.showWorningToast(activity, "删除失败！");
							else {
								CustomToast.showRightToast(activity, "已删除");
								if(MoreExperienceActivity.moreExperienceActivity!=null)
									MoreExperienceActivity.moreExperienceActivity.refreshDeleteSuccess(mExpId);
								ReadingFragment.sendRefreshRemoveData
									(activity, 10, mExpId);
								SingleExperienceActivity.this.finish();
							}
						} else
							CustomToast.showWorningToast(activity, "删除请求失败！");
					}
				}

				@Override
				public void onStart() {
					if (activity == null)
						return;
					dialog.show();
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (activity == null)
						return;
					dialog.dismiss();
				}

			});
	}

	/**
	 * Deletes one reply by its "pk" and removes it locally instead of reloading the list.
	 */
	private void delCommentReply(final Map<String, Object> map) {
		String url = "http://api.server.example:83/Reading.svc/deleteComment/" + JsonUtil.getItemInt(map, "pk");
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
			new JsonObject().toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (activity == null)
						return;
					dialog.dismiss();
					Map<String, Object> m = JsonUtil
						.jsonToMap(responseInfo.result);
					if (m != null) {
						String M = "" + m.get("M");
						String J = "" + m.get("J");
						if (M.equals("1001")) {
							// Success path returns early so the failure toast below is not shown.
							if (!"-1".equals(J)) {
								CustomToast.showRightToast(activity, "已删除");
								mAdapter.removeItem(map);
								mAdapter.notifyDataSetChanged();
								// The header count now comes from the adapter's remaining rows,
								// not from J.
								setReplyNum(mAdapter.getCount());
								refreshReplyNum(Integer.parseInt(J));
								return;
							}
						}
						// Reached when the status is not "1001" or J is "-1".
						CustomToast.showWorningToast(activity, "删除失败！");
					}
				}

				@Override
				public void onStart() {
					if (activity == null)
						return;
					dialog.show();
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (activity == null)
						return;
					dialog.dismiss();
				}

			});
	}

	/**
	 * Toggles the like: vote 0 sends 1 and adds one, otherwise sends 0 and subtracts one; for
	 * example vote 0 and voteCount 4 send isVote 1 and show 5. Nothing changes on screen until the
	 * server confirms.
	 */
	private void vote(View v) {
		if (item != null) {
			int isVote = JsonUtil.getItemInt(item, "vote") == 0 ? 1 : 0;
			int pk = JsonUtil.getItemInt(item, "pk");
			int voteCount = JsonUtil.getItemInt(item, "voteCount")
					+ (isVote == 1 ? 1 : -1);
			String url = "http://api.server.example:83/Reading.svc/voteV2/" + MainActivity.userId + "/"
					+ 17 + "/" + pk + "/" + isVote;
			JsonObject body = new JsonObject();
			final int voteState = isVote;
			final int voteNumber = voteCount;
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				body.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (SingleExperienceActivity.this == null)
							return;
						Map<String, Object> map = JsonUtil
							.jsonToMap(responseInfo.result);
						if (map != null
								&& ("" + map.get("M")).equals("1001")) {
							if (activity != null) {
								item.put("vote", voteState);
								item.put("voteCount", voteNumber);
								// Refetches the summary, which replaces item with the server copy
								// and redraws the voter avatars.
								getLearningGroupExperience();
								setZanStyle(voteState);
								tvZan.setText(getLimitNumber(voteNumber));
								refreshVoteNum(voteState, voteNumber);
							}
						}

					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}

				});
		}
	}

	/**
	 * Same toggle as vote, e.g. favorite 1 and favoriteCount 3 send 0 and show 2; no refetch, and
	 * the toast appears only when adding.
	 */
	private void favorite(View v) {
		if (item != null) {
			int isfavorite = JsonUtil.getItemInt(item, "favorite") == 0 ? 1 : 0;
			int pk = JsonUtil.getItemInt(item, "pk");
			int vn = JsonUtil.getItemInt(item, "favoriteCount")
					+ (isfavorite == 1 ? 1 : -1);
			String url = "http://api.server.example:83/Reading.svc/favoriteLearningGroupExperience/"
					+ MainActivity.userId + "/" + pk + "/" + isfavorite;
			JsonObject body = new JsonObject();
			final int favoriteState = isfavorite;
			final int favoriteNumber = vn;
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
					body.toString(), new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (SingleExperienceActivity.this == null)
								return;
							Map<String, Object> map = JsonUtil
									.jsonToMap(responseInfo.result);
							if (map != null
								&& ("" + map.get("M")).equals("1001")) {
								if (activity != null) {
									item.put("favorite", favoriteState);
									item.put("favoriteCount", favoriteNumber);
									if (favoriteState == 1)
										CustomToast.showRightToast(activity,
											"已收藏");
									setCollectStyle(favoriteState);
									tvCollect.setText(getLimitNumber(favoriteNumber));
								}
							}

						}

						@Override
						public void onStart() {

						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}

					});
		}

	}

	/**
	 * Clears the list first, so it stays empty until the response arrives; isBottom scrolls to the
	 * last row after loading.
	 */
	private void queryAllComment(final boolean isBottom) {
		mAdapter.clear();
		// queryAllComment/{userid}/{objecttype}/{objectid}
		String url = "http://api.server.example:83/Reading.svc/queryAllComment/" + MainActivity.userId + "/"
				+ 17 + "/" + mExpId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
			new JsonObject().toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (activity == null)
						return;
					endLoad(true);
					Map<String, Object> map = JsonUtil
						.jsonToMap(responseInfo.result);
					if (map != null) {
						String M = "" + map.get("M");
						if (M.equals("1001")) {
							String J = "" + map.get("J");
							List<Map<String, Object>> datas = JsonUtil
								.jsonToList(MessageGZIP.uncompressToString(Base64
									.decode(J), "UTF-8"));
							// All comments arrive in one response, so bottom loading is switched
							// off below and onBottomLoad has nothing to do.
							mAdapter.setData(datas);
							// The reply count shown is the size of the loaded list.
							setReplyNum(datas.size());
							mLoadListView.hasMoreLoad(false);
							mLoadListView.hideBottomView();
							if (isBottom) {
								// getCount includes the header row, so count − 1 is the last
								// comment.
								mLoadListView.setSelection(mLoadListView
										.getCount() - 1);
							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}

				@Override
				public void onStart() {
					if (activity == null)
						return;
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (activity == null)
						return;
					endLoad(false);
				}

			});
	}

	/**
	 * Fetches the summary by user id and summary id; the payload is a list and only its first
	 * entry is shown, while an empty list leaves the header as it was.
	 */
	private void getLearningGroupExperience() {
		String url = "http://api.server.example:83/Reading.svc/getLearningGroupExperience/" + MainActivity.userId + "/"
				+ mExpId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
			new JsonObject().toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (activity == null)
						return;
					Map<String, Object> map = JsonUtil
						.jsonToMap(responseInfo.result);
					if (map != null) {
						String M = "" + map.get("M");
						if (M.equals("1001")) {
							String J = "" + map.get("J");
							List<Map<String, Object>> datas = JsonUtil
								.jsonToList(MessageGZIP.uncompressToString(Base64
									.decode(J), "UTF-8"));
							if (datas != null && datas.size() > 0) {
								onsetInfo(datas.get(0));
							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}

				@Override
				public void onStart() {
					if (activity == null)
						return;
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (activity == null)
						return;
				}

			});

	}

	/**
	 * Only records that data changed, so the back button broadcasts refreshes.
	 */
	private void refreshVoteNum(int vote, int voteNum) {
		hasUpdateData = true;
	}

	/**
	 * Only records that data changed; the count itself is not stored.
	 */
	private void refreshReplyNum(int replyNum) {
		hasUpdateData = true;

	}

	/**
	 * 0 gives an empty label, 42 gives "42", and 1000 gives "999+"; a negative count is shown as
	 * its digits.
	 */
	private String getLimitNumber(int number) {
		return number == 0 ? "" : ((number > 999) ? "999+" : (number + ""));
	}

	/**
	 * 0 picks the unselected thumb icon, drawn on the left; any other value picks the selected
	 * one.
	 */
	private void setZanStyle(int vote) {
		tvZan.setCompoundDrawablesWithIntrinsicBounds(tvZan.getResources()
				.getDrawable(
						vote == 0 ? R.drawable.act_thumb_up_n
								: R.drawable.act_thumb_up_s), null, null, null);
	}

	/**
	 * 0 picks the unselected heart icon; any other value picks the selected one.
	 */
	private void setCollectStyle(int collect) {
		tvCollect.setCompoundDrawablesWithIntrinsicBounds(tvCollect
				.getResources().getDrawable(
						collect == 0 ? R.drawable.act_love_n
								: R.drawable.act_love_s), null, null, null);
	}

	/**
	 * Hides all six avatar slots, then fills one slot per voter in list order; voters beyond the
	 * sixth get no slot.
	 */
	private void zanUserInfo(Map<String, Object> map) {
		String voteUserArrayJson = JsonUtil.getItemString(map,
			"voteUserArrayJson");
		List<Map<String, Object>> voteUserArray = JsonUtil
			.jsonToList(voteUserArrayJson);
		boolean isVisible = voteUserArray != null && voteUserArray.size() > 0;
		llVoteCount.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		vHead.findViewById(R.id.llVoteCountLine).setVisibility(
			llVoteCount.getVisibility());
		vHead.findViewById(R.id.llZanUser1).setVisibility(View.GONE);
		vHead.findViewById(R.id.llZanUser2).setVisibility(View.GONE);
		vHead.findViewById(R.id.llZanUser3).setVisibility(View.GONE);
		vHead.findViewById(R.id.llZanUser4).setVisibility(View.GONE);
		vHead.findViewById(R.id.llZanUser5).setVisibility(View.GONE);
		vHead.findViewById(R.id.llZanUser6).setVisibility(View.GONE);
		if (isVisible) {
			// The "more" label shows whenever at least one voter exists, whatever the count.
			tvMore.setVisibility(View.VISIBLE);

			for (int i = 0; i < voteUserArray.size(); i++) {
				Map<String, Object> vMap = voteUserArray.get(i);
				ImageView vUserHead = getVoteImageView(i + 1);
				if (vUserHead != null) {
					HImageLoader.displayImage(HImageLoader.getHeadUrl(
						JsonUtil.getItemInt(vMap, "userId"),
						JsonUtil.getItemString(vMap, "picture")), vUserHead,
						HImageLoader.createOptions(0, 0));
					vUserHead.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Maps positions 1–6 to avatar slots and returns null outside that range, which zanUserInfo
	 * skips; default is reached only for 6.
	 */
	private ImageView getVoteImageView(int type) {
		ImageView view = null;
		if (type >= 1 && type <= 6) {
			switch (type) {
			case 1:
				view = setZanUserVisible(R.id.llZanUser1, R.id.ivZanUser1);
				break;
			case 2:
				view = setZanUserVisible(R.id.llZanUser2, R.id.ivZanUser2);
				break;
			case 3:
				view = setZanUserVisible(R.id.llZanUser3, R.id.ivZanUser3);
				break;
			case 4:
				view = setZanUserVisible(R.id.llZanUser4, R.id.ivZanUser4);
				break;
			case 5:
				view = setZanUserVisible(R.id.llZanUser5, R.id.ivZanUser5);
				break;
			default:
				view = setZanUserVisible(R.id.llZanUser6, R.id.ivZanUser6);
				break;
			}
		}
		return view;

	}

	/**
	 * Makes the slot's container visible and returns its image view for the caller to fill.
	 */
	private ImageView setZanUserVisible(int llId, int ivId) {
		vHead.findViewById(llId).setVisibility(View.VISIBLE);
		return (ImageView) vHead.findViewById(ivId);
	}

}
