/*
 * Shows one book review and its replies in a pull-to-refresh list, and lets the user like,
 * favorite, share, follow the author and post or delete replies. onCreate reads the review id and
 * an optional @ target from the intent, inflates the header and calls getBookComment; that
 * request's success handler passes the first record to onsetInfo, which stores it in item, fills
 * the header and calls onRefresh, which loads the replies through queryAllComment. The like,
 * favorite, follow, reply and delete actions each send a request, and the review data or the reply
 * list changes only when the response's M field is "1001". Several of them then push new counts to
 * other screens through those screens' static instances. A layout listener on the root view
 * detects the soft keyboard and swaps the comment input with the reply/like bar.
 */
package com.zensavia.readingclub.activity.bookcomment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ActivityEvent;
import com.zensavia.readingclub.activity.base.CommentView;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.book.BookCommentActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.MoreBookcommentActivity;
import com.zensavia.readingclub.activity.book.MyBookCommentActivity;
import com.zensavia.readingclub.activity.book.ShareBookCardActivity;
import com.zensavia.readingclub.activity.bookfriend.MemberBookCommentActivity;
import com.zensavia.readingclub.activity.tabmy.MyBookCommentsActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.activity.tabreading.OtherPersonReadedBooksActivity;
import com.zensavia.readingclub.activity.tabreading.UserReadingDynamicsActivity;
import com.zensavia.readingclub.adapter.CommentReplyAdapter;
import com.zensavia.readingclub.adapter.SquareImgAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.ReadingFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SpaceUtils;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.RoundImageView;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 单个书评
 */
public class SingleBookCommentActivity extends PullToRefreshBottomLoadActivity implements ActivityEvent {

	/**
	 * -1 marks "no id given": onCreate closes the screen when the intent has none, and every
	 * request URL below embeds this id.
	 */
	private int commentId = -1;		//书评Id
	private EditText inputTextET;
	private ImageView ivLeft, ivShare;//ivLeft返回，ivShare分享
	private CommentView mCommentView;	//评论View
	private CommentReplyAdapter mAdapter;	//评论adapter
	/**
	 * Set before a reply is posted and cleared in both the success and failure callbacks, so a
	 * second tap while a post is in flight sends nothing.
	 */
	private boolean hasSendReply = false;	//是否正在发送回复
	/**
	 * Static reference to the live instance, set in onCreate and cleared in onDestroy, so other
	 * code can reach this screen only while it exists.
	 */
	public static SingleBookCommentActivity singleBookCommentActivity;

	private FrameLayout flComment;
	private TextView tvReply, tvZan, tvCollect;
	private TextView tvAddComment; 

	private LinearLayout llYears, llFootYears, llVoteCount;
	private RoundImageView ivFootHead;
	private ImageView ivHead, ivCommentBook, ivGoodComment;
	private TextView tvName, tvAuthor, tvSummary, tvTime, tvMore, tvArrow, tvBookCommentModify, tvShareBookComment, 
	tvCommentContent, tvFootName, tvFocus, tvFeature, tvFootHeadNum;
	private TextView tvCommentTitle;		//书评标题
	private GridView mGridView;
	private RatingBar rbar;
	private View vHead;
	private RelativeLayout rlBookInfo;

	/**
	 * 0 and -1 both mean no @ target; setInputHint treats either as a plain reply.
	 */
	private int atUserId;		//@的用户标识
	private String atUserName;		//@的用户名称
	/**
	 * Value 1 opens the comment input as soon as the screen is created.
	 */
	private int isShow;		//是否弹出评论

	/**
	 * Last loaded review record. It stays null until getBookComment succeeds, and the click
	 * handlers that need review data do nothing while it is null. vote, favoriteClick and
	 * addFollow change it in place.
	 */
	private Map<String, Object> item;		//当前书评实体

	/**
	 * onCreate reads these extras back; pass isShow 1 to open the input already addressed to
	 * atUserId/atUserName.
	 */
	public static void launch(Context cxt, int commentId, int atUserId, String atUserName, int isShow){
		Intent intent = new Intent(cxt, SingleBookCommentActivity.class);
		intent.putExtra("commentId", commentId);
		intent.putExtra("atUserId", atUserId);
		intent.putExtra("atUserName", atUserName);
		intent.putExtra("isShow", isShow);
		cxt.startActivity(intent);
	}

	@SuppressLint("InflateParams") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookcomment);
		
		// Paired with onPageEnd in onDestroy under the same page label.
		TCAgent.onPageStart(activity, "单个书评");

		singleBookCommentActivity = this;

		//头部
		ivLeft = (ImageView) findViewById(R.id.title_left);
		ivShare = (ImageView) findViewById(R.id.title_share);
		tvReply = (TextView) findViewById(R.id.tvReply);
		tvZan = (TextView) findViewById(R.id.tvZan);
		tvCollect = (TextView) findViewById(R.id.tvCollect);
		tvAddComment = (TextView) findViewById(R.id.tvAddComment);

		ivLeft.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		tvReply.setOnClickListener(this);
		tvZan.setOnClickListener(this);
		tvCollect.setOnClickListener(this);
		tvAddComment.setOnClickListener(this);

		Intent intent = getIntent();
		// Keeps the -1 default when the extra is absent.
		commentId = intent.getIntExtra("commentId", commentId);

		// With no id there is nothing to load, so the screen closes without setting up views or
		// requests.
		if (commentId == -1) {
			finish();
		}else {
			atUserId = intent.getIntExtra("atUserId", atUserId);
			atUserName = intent.getStringExtra("atUserName");
			isShow = intent.getIntExtra("isShow", isShow);

			//带头的listview
			vHead = LayoutInflater.from(this).inflate(R.layout.header_single_comment, null);
			vHead.setVisibility(View.GONE);
			// Added before setAdapter further down, because ListView on older platform versions
			// requires header views to be added before the adapter is set.
			mLoadListView.addHeaderView(vHead);

			//查找原生UI
			ivHead = (ImageView) vHead.findViewById(R.id.ivHead);
			ivCommentBook = (ImageView) vHead.findViewById(R.id.ivCommentBook);
			tvCommentTitle = (TextView) vHead.findViewById(R.id.tvCommentTitle);
			tvSummary = (TextView) vHead.findViewById(R.id.tvSummary);
			tvAuthor = (TextView) vHead.findViewById(R.id.tvAuthor);
			tvName = (TextView) vHead.findViewById(R.id.tvName);
			tvFeature = (TextView) vHead.findViewById(R.id.tvFeature);
			tvCommentContent = (TextView) vHead.findViewById(R.id.tvCommentContent);
			tvTime = (TextView) vHead.findViewById(R.id.tvTime);
			ivGoodComment = (ImageView) vHead.findViewById(R.id.ivGoodComment);
			llYears = (LinearLayout) vHead.findViewById(R.id.llYears);
			ivFootHead = (RoundImageView) vHead.findViewById(R.id.ivFootHead);
			tvFootName = (TextView) vHead.findViewById(R.id.tvFootName);
			llFootYears = (LinearLayout) vHead.findViewById(R.id.llFootYears);
			tvFootHeadNum = (TextView) vHead.findViewById(R.id.tvFootHeadNum);
			tvFocus = (TextView) vHead.findViewById(R.id.tvFocus);
			tvFocus.setOnClickListener(this);
			tvBookCommentModify = (TextView) vHead.findViewById(R.id.tvBookCommentModify);
			tvBookCommentModify.setOnClickListener(this);
			tvShareBookComment = (TextView) vHead.findViewById(R.id.tvShareBookComment);
			tvShareBookComment.setOnClickListener(this);
			vHead.findViewById(R.id.tvBookCommentReplyCount).setOnClickListener(this);
			rbar = (RatingBar) vHead.findViewById(R.id.rbar);
			mGridView = (GridView) vHead.findViewById(R.id.gridview);
			rlBookInfo = (RelativeLayout) vHead.findViewById(R.id.rlBookInfo);
			llVoteCount = (LinearLayout) vHead.findViewById(R.id.llVoteCount);
			llVoteCount.setOnClickListener(this);
			tvMore = (TextView) vHead.findViewById(R.id.tvMore);
			tvArrow = (TextView) vHead.findViewById(R.id.tvArrow);
			flComment = (FrameLayout) findViewById(R.id.vcomment);
			inputTextET = (EditText) this.findViewById(R.id.et);
			inputTextET.setHintTextColor(getResources().getColor(R.color.light_gray));
			// The hint depends on atUserId, so this call must come after the intent extras are
			// read.
			setInputHint();

			rlBookInfo.setOnClickListener(this);
			ivHead.setOnClickListener(this);
			ivFootHead.setOnClickListener(this);
			tvName.setOnClickListener(this);
			tvFootName.setOnClickListener(this);

			// The response arrives in a callback after onCreate returns. By then mAdapter below is
			// set, and onsetInfo → onRefresh → queryAllComment fills it.
			getBookComment();

			//评论回复列表
			mAdapter = new CommentReplyAdapter();
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);

			//如果用户未登陆则隐藏评论框
			flComment.setVisibility(StringUtil.isEmptyOrZero(MainActivity.userId)? View.GONE : View.VISIBLE);

			//初始化评论View组件
			mCommentView = new CommentView(findViewById(R.id.view_comment));

			// Opens the input at once, addressed to the @ user passed by launch.
			if (isShow == 1) {
				onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
			}

			//根Layout
			final View activityRootView = findViewById(R.id.root);
			// Keyboard detection: when the root view's total height exceeds the activity root's
			// height by more than 100 px, the keyboard is taken as shown.
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					//根视图高度与当前布局高度之差大于100时认为软键盘已弹出
					int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

					if (heightDiff > 100) {
						findViewById(R.id.view_comment).setVisibility(View.VISIBLE);
						findViewById(R.id.llReplyAndZan).setVisibility(View.GONE);
					}else {
						findViewById(R.id.view_comment).setVisibility(View.GONE);
						findViewById(R.id.llReplyAndZan).setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
	
	/**
	 * 设置回复数显示
	 * @param count
	 */
	private void setReplyNum(int count){
		// Hidden at zero; a count of 3 shows "3条回应".
		vHead.findViewById(R.id.tvBookCommentReplyCount).setVisibility(count > 0? View.VISIBLE : View.GONE);
		((TextView)vHead.findViewById(R.id.tvBookCommentReplyCount)).setText(String.format("%d条回应", count));
		// The bottom bar goes through getLimitNumber, so 0 shows empty text and 1200 shows "999+".
		tvReply.setText(getLimitNumber(count));
	}

	/**
	 * 初始化输入框
	 */
	private void initInput() {
		// Clears the @ target so the next reply goes to the review itself rather than to a user.
		atUserId = 0;
		atUserName = "";
		setInputHint();
		mCommentView.setTxt("", atUserId, atUserName);
	}

	/**
	 * 设置输入框提示
	 */
	private void setInputHint() {
		// Both 0 and -1 mean no target; otherwise the hint names the user being replied to.
		if ((atUserId == 0 || atUserId == -1)) {
			inputTextET.setHint("回复");
		} else {
			inputTextET.setHint("回复" + atUserName);
		}
	}

	/**
	 * 分享按钮点击
	 */
	private void shareClick(int showShare) {
		if (item != null) {
			// showShare is 1 from the title share button and 0 from the poster button; it is
			// passed through unchanged.
			ShareBookCardActivity.launch(activity, commentId, showShare);
		}
	}

	@Override
	protected void onDestroy() {
		
		TCAgent.onPageEnd(activity, "单个书评");

		singleBookCommentActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// All four cases open the profile of the review's author (item's userId), not of any reply
		// author.
		case R.id.tvName://用户名点击
		case R.id.ivHead:	//头像点击
		case R.id.ivFootHead: //头部头像点击
		case R.id.tvFootName: //头部用户名
			if (item != null) {
				OtherPersonActivity.launch(SingleBookCommentActivity.this, JsonUtil.getItemInt(item, "userId"));
			}
			break;
		case R.id.title_left:		//返回按钮
			finish();
			break;
		case R.id.title_share:		//分享按钮
			TCAgent.onEvent(activity, "单个书评分享");
			shareClick(1);
			break;
		case R.id.tvAddComment:		//添加评论
			// Logged-out users are sent to login instead of getting the keyboard.
			if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
				MainActivity.mainActivity.toLogin(this);
			}else {
				showSoftInput(mCommentView.getEt());
			}
			break;
		case R.id.tvReply:		//底部回应
			// Position 1 is the first row after the single header view, i.e. the first reply.
			mLoadListView.setSelection(1);
			break;
		case R.id.tvZan:		//点赞按钮
			TCAgent.onEvent(activity, "书评点赞label", "单条书评");
			// vote changes item before the request completes and reverts it on failure.
			BookUtils.changeAnimation(v);
			vote(v);
			break;
		case R.id.tvCollect:		//收藏按钮
			BookUtils.changeAnimation(v);
			favoriteClick();
			break;
		case R.id.llVoteCount:		//点赞用户列表
			SingleBookCommentVoteUserActivity.launch(activity, commentId, 2);
			break;
		// Clears any @ target before opening the input, so the reply addresses the review.
		case R.id.comment:
			if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
				MainActivity.mainActivity.toLogin(this);
			}else {
				initInput();
				onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
			}
			break;
		case R.id.rlBookInfo:		//书信息
			if (item != null) {
				BookInfoActivity.launch(SingleBookCommentActivity.this, JsonUtil.getItemInt(item, "bookId"));
			}
			break;
		case R.id.tvBookCommentModify:	//修改书评
			if (item != null) {
				// MyBookCommentActivity takes a JSON array, so the single record is wrapped in a
				// one-element list.
				List<Map<String, Object>> temp = new ArrayList<Map<String,Object>>();
				temp.add(item);
				MyBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "bookId"), JsonUtil.getItemString(item, "bookName"),JsonUtil.objectToJson(temp));
			}
			break;
		case R.id.tvShareBookComment://生成画报
			TCAgent.onEvent(activity, "生成画报");
			shareClick(0);
			break;
		case R.id.tvFocus:
			if (item != null) {
				addFollow(v.getContext(), v, item);
			}
			break;
		case R.id.tvBookCommentReplyCount:	//全部回应
			if (item != null) {
				// Opens the full reply list for this review, using object type 2 as in
				// queryAllComment's note, with the current reply count and book name.
				BookCommentActivity.launch(activity, 2, JsonUtil.getItemInt(item, "bookId"), commentId,
						JsonUtil.getItemInt(item, "commentCount"), JsonUtil.getItemString(item, "bookName"), 0, "");
			}
			break;
		}
	}

	/**
	 * After a login the input bar is re-evaluated and the review is reloaded, because the like,
	 * favorite and follow flags come from the user id in the request URL.
	 */
	public void successLoginRefresh()
	{
		flComment.setVisibility(StringUtil.isEmptyOrZero(MainActivity.userId)? View.GONE : View.VISIBLE);
		getBookComment();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads only the replies; the header review is not fetched again.
		queryAllComment(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
	}

	private SingleChoosePopup mSingleChoosePopup;
	private void dismissPopup()
	{
		// The reference is dropped only when the popup was still showing.
		if(mSingleChoosePopup != null && mSingleChoosePopup.isShowing()){
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	/**
	 * 显示删除框
	 */
	private void showDeleteWindow(final Map<String, Object> map, View v)
	{
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(this);
		// A single option, at index 0.
		final String[] data = {"<font color=\"#FF5A60\">删除</font>"};
		mSingleChoosePopup.setData(null, data, true, new View.OnClickListener() {

			@Override
			public void onClick(View cv) {
				// The clicked option's index is expected under tag_id; only index 0, the delete
				// entry, triggers deletion.
				Object o = cv.getTag(R.id.tag_id);
				if(o != null && o instanceof Integer 
						&& Integer.parseInt(o.toString()) == 0){
					SingleBookCommentActivity.this.delCommentReply(map);
				}
			}
		});
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}

	@Override
	public void onCommentBackBtnClick() {
		// Closes the keyboard and discards any typed text.
		hideSoftInput(mCommentView.getEt());
		mCommentView.getEt().setText("");
	}

	@Override
	public void onShowCommentView(Object... args) {
		showSoftInput(mCommentView.getEt());
		// args are laid out as (EditText, userId, userName), as passed from onCreate and
		// itemClickAction; missing entries default to 0 and "".
		mCommentView.setTxt("", args.length > 1?(Integer)args[1]:0, args.length>2?(String)args[2]:"");
	}

	@Override
	public void onCommentBtnClick(Object... args) {
		hideSoftInput(mCommentView.getEt());
		if(args != null){
			// call server api
			onCommentButtonCliked(args.length > 1?((Long)args[1]).longValue() : 0, args.length > 2?(String)args[2]:"");
		}
	}

	/**
	 * 评论列表项的点击处理
	 * @param replay 是否回复，否则自己的评论弹出删除框
	 */
	public void itemClickAction(final Map<String, Object> map, boolean replay) {

		int replyUserId = JsonUtil.getItemInt(map,"userId");

		if (replay) {
			// Replying to one's own reply clears the target. The comparison is on strings, for
			// example "42" against 42 + "".
			if (MainActivity.userId.equals(replyUserId + "")) {
				atUserId = 0;
				atUserName = "";
			}else {
				atUserId = replyUserId;
				atUserName = JsonUtil.getItemString(map, "userName");
			}
			setInputHint();
			onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
		}else{
			// A click that is not a reply acts only on the current user's own reply, offering
			// deletion.
			if (MainActivity.userId.equals(replyUserId + "")) {
				hideSoftInput(mCommentView.getEt());
				showDeleteWindow(map, inputTextET);
			}
		}
	}

	/**
	 * 设置书评
	 */
	protected void onsetInfo(final Map<String, Object> map)
	{
		// A null map is ignored, and nothing is filled once the header has been removed from the
		// list.
		if (map != null && mLoadListView.getHeaderViewsCount() > 0) {

			item = map;

			// The replies reload every time the header data is set, including when favoriteClick
			// re-applies item.
			onRefresh();

			String createTime = JsonUtil.getItemString(map, "createTime");

			tvArrow.setVisibility(View.VISIBLE);

			//书评标题
			tvCommentTitle.setText(JsonUtil.getItemString(map, "bookName"));

			//书封面图
			HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")), ivCommentBook, HImageLoader.createOptions(0, 0));

			//摘要
			int hasCount = JsonUtil.getItemInt(map, "hasThisBookUserCount2");
			int scoreCount = JsonUtil.getItemInt(map, "scoreCount");
			// Read from item, which was just set to map.
			int favoriteCount = JsonUtil.getItemInt(item, "favoriteCount");
			int commentCount = JsonUtil.getItemInt(map, "bookCommentCount");
			
			// These are book-level counts; the review's own favorite count is favoriteCount2
			// further down.
			String strSummary = BookUtils.getBookSummary(hasCount, scoreCount, commentCount, favoriteCount);

			tvSummary.setVisibility(TextUtils.isEmpty(strSummary)?View.GONE:View.VISIBLE);
			tvSummary.setText(strSummary);

			//显示作者
			String strAuthor = JsonUtil.getItemString(map, "author");
			String strPress = JsonUtil.getItemString(map, "press");
			// Example: author "A" and press "P" give "A / P"; only a press gives "P"; neither
			// hides the row.
			String strAuthorAndPress = strAuthor;

			if (!TextUtils.isEmpty(strPress)) {
				if (TextUtils.isEmpty(strAuthorAndPress)) {
					strAuthorAndPress = strPress;
				}else{
					strAuthorAndPress += (" / " + strPress);
				}
			}

			tvAuthor.setVisibility(TextUtils.isEmpty(strAuthorAndPress)?View.GONE:View.VISIBLE);
			tvAuthor.setText(strAuthorAndPress);

			//评论用户头像
			HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userPicture")),
					ivHead, HImageLoader.createOptions(0, 0));

			HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userPicture")),
					ivFootHead, HImageLoader.createOptions(0, 0));

			//评论用户名
			tvName.setText(JsonUtil.getItemString(map, "userName"));
			tvFootName.setText(JsonUtil.getItemString(map, "userName"));

			//-------------------------------好评----------------------------------
			ivGoodComment.setVisibility(JsonUtil.getItemInt(map, "recommendFlag") == 1? View.VISIBLE : View.GONE);

			//头部年份
			String strChildJson = JsonUtil.getItemString(map, "childDataArrayJson");

			// Both an empty string and "[]" count as having no children data, and both hide the
			// row.
			if (TextUtils.isEmpty(strChildJson)==false && strChildJson.equals("[]") == false) {

				llYears.setVisibility(View.VISIBLE);

				SpaceUtils.createChildData(llYears, strChildJson, 2);

			}else {
				llYears.setVisibility(View.GONE);
			}

			//书本标签
			String strFeatures = JsonUtil.getItemString(map, "bookFeaturesArrayJson");
			BookUtils.bindBookFeature(tvFeature, strFeatures);

			//书评内容
			tvCommentContent.setText(JsonUtil.getItemString(map, "content"));

			//底部的孩子
			String strUserChildJson = JsonUtil.getItemString(map, "userChildArrayJson");

			if (TextUtils.isEmpty(strUserChildJson)==false && strUserChildJson.equals("[]") == false) {
				llFootYears.setVisibility(View.VISIBLE);
				SpaceUtils.createChildData(llFootYears, strUserChildJson, 2);
			}else {
				llFootYears.setVisibility(View.GONE);
			}

			//星级
			rbar.setRating(JsonUtil.getItemInt(map, "star"));
			rbar.setVisibility(View.VISIBLE);

			//评论回复数
			int replyCount = JsonUtil.getItemInt(map, "commentCount");
			
			setReplyNum(replyCount);
			
			//获取投票状态和次数
			int vote = JsonUtil.getItemInt(map,"vote");
			int voteCount = JsonUtil.getItemInt(map, "voteCount");
			setZanStyle(vote);
			tvZan.setText(getLimitNumber(voteCount));

			//判断是否已经是自己的书评，是就显示编辑
			tvBookCommentModify.setVisibility(JsonUtil.getItemInt(map, "userId") == Integer.parseInt(MainActivity.userId) ? 
					View.VISIBLE : View.GONE);

			//是否收藏
			int favorite = JsonUtil.getItemInt(map, "favorite");
			// The review's favorite total, separate from the book-level favoriteCount used in the
			// summary.
			int fcount = JsonUtil.getItemInt(map, "favoriteCount2");	//获取书评收藏总数
			setCollectStyle(favorite);
			tvCollect.setText(getLimitNumber(fcount));

			//头部点赞
			String voteUserArrayJson = JsonUtil.getItemString(map,"voteUserArrayJson");

			List<Map<String, Object>> voteUserArray = JsonUtil.jsonToList(voteUserArrayJson);

			boolean hasVoteUser = false;

			if (voteUserArray != null && voteUserArray.size() > 0) {
				hasVoteUser = true;
			}

			llVoteCount.setVisibility(hasVoteUser? View.VISIBLE : View.GONE);

			//赞头像
			vHead.findViewById(R.id.llZanUser1).setVisibility(View.GONE);
			vHead.findViewById(R.id.llZanUser2).setVisibility(View.GONE);
			vHead.findViewById(R.id.llZanUser3).setVisibility(View.GONE);
			vHead.findViewById(R.id.llZanUser4).setVisibility(View.GONE);
			vHead.findViewById(R.id.llZanUser5).setVisibility(View.GONE);
			vHead.findViewById(R.id.llZanUser6).setVisibility(View.GONE);

			if (hasVoteUser) {
				tvMore.setVisibility(View.VISIBLE);

				// Only the first six voters get avatars; getVoteImageView returns null from the
				// seventh on, and those are skipped.
				for (int i = 0; i < voteUserArray.size(); i++) {
					Map<String, Object> vMap = voteUserArray.get(i);
					ImageView vUserHead = getVoteImageView(i+1);
					if(vUserHead != null){
						HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(vMap, "userId"), JsonUtil.getItemString(vMap, "picture")), 
								vUserHead, HImageLoader.createOptions(0, 0));
						vUserHead.setVisibility(View.VISIBLE);
					}
				}
			}

			// Hides the follow button on the user's own review and reflects the current follow
			// state.
			tvFocus.setVisibility(JsonUtil.getItemInt(map, "userId") == Integer.parseInt(MainActivity.userId)? View.GONE : View.VISIBLE);
			setFocusStyle(tvFocus, JsonUtil.getItemInt(map, "followFlag"));
			vHead.findViewById(R.id.tvBookCommentReplyCount).setVisibility(replyCount > 0? View.VISIBLE : View.GONE);

			((TextView)vHead.findViewById(R.id.tvBookCommentReplyCount)).setText(String.format("%d条回应", replyCount));

			int userBookCommentCount = JsonUtil.getItemInt(map, "userBookCommentCount");
			int fansCount = JsonUtil.getItemInt(map, "fansCount");

			String strBookCommentAndFans = "";
			// Example: 5 reviews and 12 fans give "书评5 · 12人关注"; only fans give "12人关注"; both zero
			// hide the line.
			if (userBookCommentCount > 0) {
				strBookCommentAndFans = String.format("书评%d", userBookCommentCount);
			}

			if (fansCount > 0) {
				strBookCommentAndFans = String.format("%s%s%d人关注", strBookCommentAndFans, TextUtils.isEmpty(strBookCommentAndFans) ? "" : " · ", fansCount);
			}

			tvFootHeadNum.setVisibility(TextUtils.isEmpty(strBookCommentAndFans)?View.GONE:View.VISIBLE);
			tvFootHeadNum.setText(strBookCommentAndFans);

			//时间
			tvTime.setText(createTime.substring(0, 10));
			
			final List<Map<String, Object>> pictureInfoArray = JsonUtil.jsonToList(JsonUtil.getItemString(map, "pictureInfoArrayJson"));
			
			if (pictureInfoArray != null && pictureInfoArray.size() > 0) {
				mGridView.setVisibility(View.VISIBLE);
				SquareImgAdapter adapter = new SquareImgAdapter();
				mGridView.setAdapter(adapter);
				adapter.setData(pictureInfoArray);
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						if (pictureInfoArray != null && pictureInfoArray.size() > 0) {
							// Builds the tapped image's URL plus the URLs of every image, sized
							// through computeBigPictureSize, so the viewer opens at the tapped
							// picture within the full set.
							Map<String, Object> mapBookSize = SystemUtils.computeBigPictureSize(JsonUtil.getItemInt(pictureInfoArray.get(position), "width"), 
									JsonUtil.getItemInt(pictureInfoArray.get(position), "height"));
							String pic = HImageLoader.getBookImgUrl2(JsonUtil.getItemString(pictureInfoArray.get(position), "fileName"), JsonUtil.getItemInt(mapBookSize, "width"), JsonUtil.getItemInt(mapBookSize, "height"));
							ArrayList<String> pics = new ArrayList<String>();
							for(Map<String, Object> map : pictureInfoArray){
								mapBookSize = SystemUtils.computeBigPictureSize(JsonUtil.getItemInt(map, "width"), JsonUtil.getItemInt(map, "height"));
								pics.add(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "fileName"), JsonUtil.getItemInt(mapBookSize, "width"), JsonUtil.getItemInt(mapBookSize, "height")));
							}
							LookPhotoActivity.launch(view.getContext(), pic, pics);
						}
						
					}
				});
			}else {
				mGridView.setVisibility(View.GONE);
			}

			// Revealed only after every field is filled.
			vHead.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取投票View对象
	 * @param i
	 * @return
	 */
	private ImageView getVoteImageView(int i)
	{
		// Maps positions 1 to 6 to avatar slots; any other value returns null.
		ImageView			ivVote = null;

		switch (i) {
		case 1:		//赞用户1
			ivVote = setZanUserVisible(R.id.llZanUser1, R.id.ivZanUser1);
			break;
		case 2:		//赞用户2
			ivVote = setZanUserVisible(R.id.llZanUser2, R.id.ivZanUser2);
			break;
		case 3:		//赞用户3
			ivVote = setZanUserVisible(R.id.llZanUser3, R.id.ivZanUser3);
			break;
		case 4:		//赞用户4
			ivVote = setZanUserVisible(R.id.llZanUser4, R.id.ivZanUser4);
			break;
		case 5:		//赞用户5
			ivVote = setZanUserVisible(R.id.llZanUser5, R.id.ivZanUser5);
			break;
		case 6:		//赞用户6
			ivVote = setZanUserVisible(R.id.llZanUser6, R.id.ivZanUser6);
			break;
		}

		return ivVote;
	}

	/**
	 * 设置赞用户显示
	 * @return
	 */
	private ImageView setZanUserVisible(int resllId, int restId)
	{
		// Side effect: makes the slot's container visible before returning its image view.
		vHead.findViewById(resllId).setVisibility(View.VISIBLE);
		return (ImageView) vHead.findViewById(restId);
	}

	/**
	 * 回复按钮点击
	 */
	private void onCommentButtonCliked(long atUserId, String content) {

		// Empty text is rejected before the in-flight guard is touched.
		if (TextUtils.isEmpty(content)) {
			CustomToast.showWorningToast(SingleBookCommentActivity.this, "评论内容为空");
			return;
		}

		if(hasSendReply == false){

			hasSendReply = true;

			//请求参数
			JsonObject			jsonObject	= new JsonObject();
			JsonObject			dataObject	= new JsonObject();

			// Object type 2 is a book review, matching the note in queryAllComment.
			dataObject.addProperty("object_type", 2);
			dataObject.addProperty("object_id", commentId);
			dataObject.addProperty("user_id", MainActivity.userId);
			dataObject.addProperty("at_user_id", atUserId);
			dataObject.addProperty("content", content);

			// The body carries the data object serialized as a string under "J", with "C" set to
			// 0.
			jsonObject.addProperty("J", dataObject.toString());
			jsonObject.addProperty("C", 0);

			//接口地址
			String				url			= "http://www.readingclub.example:83/Reading.svc/postComment";

			final Dialog dialog = Const.createAnimationDailog(SingleBookCommentActivity.this);

			XutilsHttpClient.sendHttpJson(SingleBookCommentActivity.this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {

				@Override
				public void onStart() {
					if(activity != null)
					{
						dialog.show();
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// Cleared first, even if the screen is gone, so a later post is not blocked.
					hasSendReply = false;
					if(activity != null)
					{
						dialog.dismiss();
						String msg = responseInfo.result;

						@SuppressWarnings("unchecked")
						Map<String, Object> result = JsonUtil.jsonToMap(msg);

						if (result != null) {
							String M = result.get("M") + "";
							String J = result.get("J") + "";

							// M "1001" means the request was handled. J "-1" means the comment
							// failed; any other J is parsed as the new reply count.
							if (M.equals("1001")) {

								if (J.equals("-1")) {

									CustomToast.showWorningToast(SingleBookCommentActivity.this.activity, "评论失败");
								} else {
									CustomToast.showRightToast(SingleBookCommentActivity.this.activity, "评论成功");

									// initInput drops the @ target, then onCommentBackBtnClick
									// hides the keyboard and clears the text.
									initInput();
									onCommentBackBtnClick();

									ReadingFragment.sendOneRefreshCommentChange(SingleBookCommentActivity.this.activity, 2, commentId);	//通知阅读分享改变
									UserReadingDynamicsActivity.sendSingleRefReadingDynamicChange(SingleBookCommentActivity.this.activity, 2, commentId); //通知动态改变
									OtherPersonReadedBooksActivity.sendSingleReadingRecordChange(SingleBookCommentActivity.this.activity, 2, commentId);		//通知阅读记录改变
									refreshReplyNum(Integer.parseInt(J));

									// true scrolls to the last row so the new reply is visible.
									queryAllComment(true);
								}

							} else {

								CustomToast.showWorningToast(SingleBookCommentActivity.this.activity, "评论请求失败");
							}
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String arg1) {
					hasSendReply = false;
					if(activity != null)
					{
						dialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * 删除回复
	 */
	@SuppressWarnings("unchecked")
	private void delCommentReply(final Map<String, Object> map)
	{
		// The reply's pk is appended to the path.
		String url = "http://www.readingclub.example:83/Reading.svc/deleteComment/" + JsonUtil.getItemInt(map, "pk");

		final Dialog dialog = Const.createAnimationDailog(this);

		JsonObject JObject = new JsonObject();

		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, JObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if(activity != null)
				{
					dialog.show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity != null)
				{
					dialog.dismiss();
					String msg = responseInfo.result;

					final Map<String, Object> result = JsonUtil.jsonToMap(msg);
					if (result != null) {
						String M = result.get("M") + "";
						if (M.equals("1001")) {
							String j = result.get("J") + "";
							if (!"-1".equals(j)) {
								CustomToast.showRightToast(activity, "已删除");

								//从当前列表移除
								mAdapter.removeItem(map);
								mAdapter.notifyDataSetChanged();

								setReplyNum(mAdapter.getCount());

								if(activity != null)
								{
									ReadingFragment.sendOneRefreshCommentChange(activity, 2, commentId);				//阅读分享
									UserReadingDynamicsActivity.sendSingleRefReadingDynamicChange(activity, 2, commentId);		//通知动态改变
									OtherPersonReadedBooksActivity.sendSingleReadingRecordChange(activity, 2, commentId);		//通知阅读记录改变
								}

								refreshReplyNum(Integer.parseInt(j));
								return;
							}
						}
						// Reached when M is not "1001" or J is "-1"; nothing is shown when the
						// response does not parse.
						CustomToast.showWorningToast(activity, "删除失败！");
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity != null)
				{
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * 点赞
	 */
	private void vote(View v)
	{
		if (item != null) {
			int vote = JsonUtil.getItemInt(item,"vote");

			// Toggle: 0 becomes 1 (like); any other value becomes 0.
			vote = vote == 0 ? 1 : 0;

			int pk = JsonUtil.getItemInt(item, "pk");

			// Example: voteCount 4, not yet liked → vote 1, count 5; already liked → count 3.
			int voteCount = JsonUtil.getItemInt(item, "voteCount") + (vote==1?1:-1);

			// Written before the request so item already holds the new state; onFailure undoes it.
			item.put("vote", vote);
			item.put("voteCount", voteCount);

			String url = "http://www.readingclub.example:83/Reading.svc/voteBookComment2/"+ MainActivity.userId +"/"+ pk +"/" + vote;

			JsonObject JObject = new JsonObject();

			final int voteFlag = vote;

			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, JObject.toString(), new RequestCallBack<String>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {

					if(this != null)
					{
						String msg = responseInfo.result;

						@SuppressWarnings("unchecked")
						Map<String, Object> result = JsonUtil.jsonToMap(msg);

						if (result != null) {
							String M = result.get("M") + "";

							if (M.equals("1001")) {
								if(activity != null)
								{
									// Reloads the whole review so the header, including the voter
									// avatars, shows the server's state.
									getBookComment();

									// Other screens are notified with the review's pk.
									ReadingFragment.sendOneRefreshCommentChange(activity, 2, pk);
									UserReadingDynamicsActivity.sendSingleRefReadingDynamicChange(activity, 2, pk);
									OtherPersonReadedBooksActivity.sendSingleReadingRecordChange(activity, 2, pk);

									refreshVoteNum(voteFlag, voteCount);
								}
							}
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (item != null) {
						// Undoes the change made before the request: after a 4→5 like it puts vote
						// back to 0 and the count to 5 - 1 = 4.
						item.put("vote", voteFlag == 1 ? 0 : 1);
						item.put("voteCount", voteCount + (voteFlag == 1 ? -1 : 1));
					}
					if (activity != null) {
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				}
			});
		}
	}

	/**
	 * 收藏
	 */
	private void favoriteClick()
	{
		//获取收藏状态
		int favorite = JsonUtil.getItemInt(item,"favorite");

		//切换收藏状态
		favorite = favorite == 0 ? 1 : 0;

		//请求地址
		String url = "http://www.readingclub.example:83/Reading.svc/favoriteBookComment/"+ MainActivity.userId +"/"+ commentId +"/" + favorite;

		JsonObject			jsonObject	= new JsonObject();

		final int action = favorite;

		// Unlike vote, item changes here only after a successful response.
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

			@Override
			public void onStart() {

				if(activity == null)
				{
				}
			}

			@Override
			public void onFailure(HttpException error, String arg1) {

				if(activity == null)
				{
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				if(activity != null)
				{

					String msg = responseInfo.result;

					@SuppressWarnings("unchecked")
					Map<String, Object> result = JsonUtil.jsonToMap(msg);

					if (result != null) {
						String M = result.get("M") + "";

						if (M.equals("1001")) {

							String s = result.get("J") + "";

							if (!"-1".equals(s)) {

								item.put("favorite", action);

								// Example: 7 favorites and action 1 give 8; action 0 gives 6.
								item.put("favoriteCount2", JsonUtil.getItemInt(item, "favoriteCount2") + (action == 1 ? 1 : -1));	//获取书评收藏总数

								// Redraws the header from item, which also reloads the replies
								// through onRefresh.
								onsetInfo(item);

								if (action == 1) {
									CustomToast.showRightToast(activity, "已收藏");
								}
							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}
		});
	}

	/**
	 * 查询书评回复
	 * @param isBottom 是否选中底部
	 */
	private void queryAllComment(final boolean isBottom)
	{
		String url = "http://www.readingclub.example:83/Reading.svc/queryAllComment/" + MainActivity.userId + "/2/" + commentId;	//object_type:2书评
		JsonObject jsonObject = new JsonObject();

		XutilsHttpClient.sendHttpJson(SingleBookCommentActivity.this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

			@Override
			public void onStart() {

				if(activity==null)
				{
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				if(activity != null)
				{
					// Ends the pull-to-refresh state before the response is examined.
					endLoad(true);
					String msg = responseInfo.result;

					@SuppressWarnings("unchecked")
					Map<String, Object> result = JsonUtil.jsonToMap(msg);

					if (result != null) {
						String M = result.get("M") + "";
						String s = result.get("J") + "";

						if (M.equals("1001")) {

							@SuppressWarnings("unchecked")
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(s), "UTF-8"));

							// Old rows are cleared first, so a refresh replaces the list rather
							// than appending to it.
							mAdapter.clear(mLoadListView);
							mAdapter.setData(datas);
							
							// The reply count comes from the list size, not from the review
							// record.
							setReplyNum(datas.size());

							// The full list comes in one response, so bottom loading is turned
							// off.
							mLoadListView.hasMoreLoad(false);
							mLoadListView.hideBottomView();
							
							if (isBottom) {
								// getCount includes the header, so count - 1 is the last reply
								// row.
								mLoadListView.setSelection(mLoadListView.getCount() - 1);
							}

						} else {
							CustomToast.showWorningToast(SingleBookCommentActivity.this.activity, "请求失败！");
						}
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String arg1) {

				if(activity != null)
				{
					endLoad(false);
				}
			}
		});
	}

	/**
	 * 获取书评
	 */
	@SuppressWarnings("unchecked")
	public void getBookComment() {
		String url = "http://www.readingclub.example:83/Reading.svc/getBookComment/" + MainActivity.userId + "/" + commentId;
		final Dialog dialog = Const.createAnimationDailog(SingleBookCommentActivity.this);
		XutilsHttpClient.sendHttpJson(SingleBookCommentActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onStart() {

				if(activity != null)
				{
					dialog.show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				if(activity != null)
				{

					dialog.dismiss();
					String msg = responseInfo.result;

					final Map<String, Object> result = JsonUtil.jsonToMap(msg);

					if (result != null) {
						String code = result.get("M") + "";
						if (code.equals("1001")) {
							String s = result.get("J") + "";

							// Decoded like the reply list; only the first record is used.
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(s), "UTF-8"));

							if (datas != null && datas.size() > 0) 
							{
								onsetInfo(datas.get(0));
							}
						} else {
							CustomToast.showWorningToast(SingleBookCommentActivity.this.activity, "请求失败！");
						}
					}

				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if(activity != null)
				{
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * 当activity结束回调此方法
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login screen, started with REQUEST_LOGIN, reports success through the successLogin
		// extra.
		if (resultCode == RESULT_OK && requestCode == MyConfig.REQUEST_LOGIN) {
			boolean hadLogin = data.getBooleanExtra("successLogin", false);
			if (hadLogin) {
				successLoginRefresh();
		    }
		}
	}
	
	/**
	 * 刷新所有点赞数
	 * @param vote
	 * @param voteNum
	 */
	private void refreshVoteNum(int vote, int voteNum)
	{
		// Each list screen that may show this review gets the new like state through its static
		// instance, and only while that screen is alive.
		if (recBookReviewsActivity.mRecBookReviewsActivity != null) {
			recBookReviewsActivity.mRecBookReviewsActivity.refreshVoteNum(commentId, vote, voteNum);
		}
		
		if (RecommendBookCommentActivity.mRecommendBookCommentActivity != null) {
			RecommendBookCommentActivity.mRecommendBookCommentActivity.refreshVoteNum(commentId, vote, voteNum);
		}
		
		if (MoreBookcommentActivity.mMoreBookcommentActivity != null) {
			MoreBookcommentActivity.mMoreBookcommentActivity.refreshVoteNum(commentId, vote, voteNum);
		}
		
		if (BookInfoActivity.bookInfoActivity != null) {
			BookInfoActivity.bookInfoActivity.refreshVoteNum(commentId, vote, voteNum);
		}
		
		if (MyBookCommentsActivity.myBookCommentsActivity != null) {
			MyBookCommentsActivity.myBookCommentsActivity.refreshVoteNum(commentId, vote, voteNum);
		}
		
		if (MemberBookCommentActivity.mMemberBookCommentActivity != null) {
			MemberBookCommentActivity.mMemberBookCommentActivity.refreshVoteNum(commentId, vote, voteNum);
		}
		
		if (HomeChosenBookCommentsActivity.homeChosenBookCommentsActivity != null) {
			HomeChosenBookCommentsActivity.homeChosenBookCommentsActivity.refreshVoteNum(commentId, vote, voteNum);
		}
		
	}
	
	/**
	 * 刷新书评回复数
	 * @param replyNum
	 */
	private void refreshReplyNum(int replyNum){
		
		// These screens take the new count directly.
		if (recBookReviewsActivity.mRecBookReviewsActivity != null) {
			recBookReviewsActivity.mRecBookReviewsActivity.refreshReplyNum(commentId, replyNum);
		}
		
		if (RecommendBookCommentActivity.mRecommendBookCommentActivity != null) {
			RecommendBookCommentActivity.mRecommendBookCommentActivity.refreshReplyNum(commentId, replyNum);
		}
		
		if (MoreBookcommentActivity.mMoreBookcommentActivity != null) {
			MoreBookcommentActivity.mMoreBookcommentActivity.refreshReplyNum(commentId, replyNum);
		}
		
		if (BookInfoActivity.bookInfoActivity != null) {
			BookInfoActivity.bookInfoActivity.refreshReplyNum(commentId, replyNum);
		}
		
		/**
		 * 需要查询最新数据
		 */
		if (MyBookCommentsActivity.myBookCommentsActivity != null) {
			queryLatestComment(replyNum);
		}
		
		if (HomeChosenBookCommentsActivity.homeChosenBookCommentsActivity != null) {
			queryLatestComment(replyNum);
		}
		
		if (MemberBookCommentActivity.mMemberBookCommentActivity != null) {
			queryLatestComment(replyNum);
		}
		
	}
	
	/**
	 * 查询书评回复最新的
	 */
	private void queryLatestComment(final int replyNum)
	{
		// The response is decoded like the others, and the decoded JSON string is passed to each
		// screen that is still alive.
		String url = "http://www.readingclub.example:83/Reading.svc/queryLatestComment/" + MainActivity.userId + "/2/" + commentId + "/6";
		JsonObject jsonObject = new JsonObject();

		XutilsHttpClient.sendHttpJson(SingleBookCommentActivity.this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

			@Override
			public void onStart() {

				if(activity == null)
				{
				}
			}

			@Override
			public void onFailure(HttpException error, String arg1) {

				if(activity == null)
				{
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				if(activity != null)
				{
					String msg = responseInfo.result;

					@SuppressWarnings("unchecked")
					Map<String, Object> result = JsonUtil.jsonToMap(msg);

					if (result != null) {
						String M = result.get("M") + "";

						if (M.equals("1001")) {
							String s = result.get("J") + "";
							s = MessageGZIP.uncompressToString(Base64.decode(s), "UTF-8");

							if (MyBookCommentsActivity.myBookCommentsActivity != null) {	//我的书评界面
								MyBookCommentsActivity.myBookCommentsActivity.refreshReplyNum(commentId, replyNum, s);
							}
							
							if (HomeChosenBookCommentsActivity.homeChosenBookCommentsActivity != null) {	//首页精选书评列表
								HomeChosenBookCommentsActivity.homeChosenBookCommentsActivity.refreshReplyNum(commentId, replyNum, s);
							}
							
							if (MemberBookCommentActivity.mMemberBookCommentActivity != null) {	//他/她的书评列表界面
								MemberBookCommentActivity.mMemberBookCommentActivity.refreshReplyNum(commentId, replyNum, s);
							}
							
						} else {
							CustomToast.showWorningToast(SingleBookCommentActivity.this.activity, "请求失败！");
						}
					}
				}
			}
		});
	}
	
	/**
	 * 添加关注
	 */
	private void addFollow(final Context cxt, final View v, final Map<String, Object> map)
	{
		// Toggle: 1 becomes 0; any other value becomes 1.
		int currentFollowFlag = JsonUtil.getItemInt(map, "followFlag");

		currentFollowFlag = (currentFollowFlag == 1? 0 : 1);

		JsonObject	JObject = new JsonObject();

		String url = "http://www.readingclub.example:83/Reading.svc/follow/" + MainActivity.userId + "/"+ JsonUtil.getItemInt(map, "userId") + "/" + currentFollowFlag;

		final Dialog dialog = Const.createAnimationDailog(cxt);

		final int currentFollowFlag2 = currentFollowFlag;

		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, JObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if(cxt != null)
				{
					dialog.show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(cxt != null)
				{
					dialog.dismiss();
					String msg = responseInfo.result;

					@SuppressWarnings("unchecked")
					Map<String, Object> result = JsonUtil.jsonToMap(msg);
					if (result != null) {
						String M = result.get("M") + "";
						String j = result.get("J") + "";
						if (M.equals("1001") && !j.equals("-1")) {

							// Updates the passed map (item when called from onClick) so the next
							// tap toggles from the new state.
							map.put("followFlag", currentFollowFlag2);

							setFocusStyle((TextView)v, currentFollowFlag2);

						} else {
							CustomToast.showWorningToast(cxt, "请求失败");
						}
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

				if(cxt != null)
				{
					dialog.dismiss();
				}
			}
		});
	}
	
	/*--------------------------------------------style---------------------------------------*/
	
	/**
	 * 设置关注style
	 * @param tv
	 */
	private void setFocusStyle(TextView tv, int focus)
	{
		// 1 shows the followed style; any other value shows the follow invitation.
		tv.setText(focus == 1? "已关注" : "加关注");
		tv.setTextColor(tv.getResources().getColor(focus == 1? R.color.text_light_gray : R.color.red));
		tv.setBackgroundResource(focus == 1? R.drawable.xml_cbxtext_bg : R.drawable.xml_red_stroke);
	}
	
	/**
	 * 设置数量显示
	 * @param number
	 * @return
	 */
	private String getLimitNumber(int number)
	{
		// Example: 0 → "", 42 → "42", 1000 → "999+".
		return number == 0? "" : number > 999 ? "999+" : number + "";
	}
	
	/**
	 * 设置赞style
	 */
	private void setZanStyle(int vote)
	{
		// 0 shows the unselected thumb; any other value shows it selected.
		tvZan.setCompoundDrawablesWithIntrinsicBounds(tvZan.getResources().getDrawable(vote == 0? R.drawable.act_thumb_up_n : R.drawable.act_thumb_up_s),
						null, null, null);
	}
	
	/**
	 * 设置收藏style
	 */
	private void setCollectStyle(int collect)
	{
		// 0 shows the unselected heart; any other value shows it selected.
		tvCollect.setCompoundDrawablesWithIntrinsicBounds(tvCollect.getResources().getDrawable(collect == 0? R.drawable.act_love_n : R.drawable.act_love_s),
					null, null, null);
	}

}
