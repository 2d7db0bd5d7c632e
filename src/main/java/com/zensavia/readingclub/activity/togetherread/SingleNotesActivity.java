/*
 * Shows a single learning note, chosen by the notesId intent extra, as a list header with its
 * replies in the list below it. On this screen the user can vote, reply to the note or to another
 * user, delete their own replies, and edit or delete their own note. onCreate builds the header,
 * then starts two requests: getLearningGroupExperience fills the header through onsetInfo, and
 * onRefresh fills the reply adapter through queryAllComment. Shared state ties these together:
 * item holds the note's fields, atUserId and atUserName hold the reply target, and hasUpdateData
 * tells the back button whether the notes list screens must refresh this note.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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
import com.zensavia.readingclub.adapter.CommentReplyAdapter;
import com.zensavia.readingclub.adapter.SquareImgClickAdapter;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.List;
import java.util.Map;

public class SingleNotesActivity extends BottomLoadActivity implements ActivityEvent {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive; being
	 * public and static, it lets code outside this class reach the current screen.
	 */
	public static SingleNotesActivity singleNotesActivity;
	private CommentReplyAdapter mAdapter;
	private ImageView rightIV;
	private TextView tvName,tvReply, tvAddComment, tvZan, tvCollect,tvContent,tvTitle,tvDate;
	private FrameLayout flComment;
	private View vHead;
	private EditText inputTextET;
	private TextView  tvMore,tvReplyCount,tvCommentYear;
	private LinearLayout llVoteCount;
	private GridView mGridView;
	private RelativeLayout rlModify;
	private TextView tvModify;
	/**
	 * -1 means no note id was passed; onCreate finishes the screen in that case.
	 */
	private int mNotesId = -1;
	/**
	 * Reply target used for the input hint and for the comment box; 0 or -1 means the reply goes
	 * to the note itself rather than to a user.
	 */
	private int atUserId;
	private String atUserName;
	/**
	 * hasSendReply blocks a second comment post while one is in flight; hasUpdateData records that
	 * a vote, reply or edit changed the note, so the back button asks the list screens to refresh
	 * it.
	 */
	private boolean hasSendReply = false, hasUpdateData = false;
	private Dialog dialog;
	private CommentView mCommentView;
	/**
	 * The note's current field map, assigned by onsetInfo; vote changes its vote and voteCount
	 * entries before the server answers.
	 */
	private Map<String, Object> item;
	private ImageView ivHead;
	private SingleChoosePopup mSingleChoosePopup;
	/**
	 * 1 opens the comment box as soon as the screen is created.
	 */
	private int isShow;
	private View vSpace;
	
	/**
	 * Passing isShow 1 opens the input at once, already aimed at atUserId/atUserName.
	 */
	public static void launch(Context cxt, int notesId, int atUserId, String atUserName ,int isShow) {
		Intent intent = new Intent(cxt, SingleNotesActivity.class);
		intent.putExtra("notesId", notesId);
		intent.putExtra("atUserId", atUserId);
		intent.putExtra("atUserName", atUserName);
		intent.putExtra("isShow", isShow);
		cxt.startActivity(intent);
	}
	
	@SuppressLint("InflateParams") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//备注笔记详情页面  的 布局
		setContentView(R.layout.activity_bottom_load_comment);
		singleNotesActivity = this;
		// 右侧分享图标，默认不显示
		rightIV = (ImageView) findViewById(R.id.title_right);
		//分享图标
		rightIV.setImageResource(R.drawable.icon_share);
		// The share icon is set up but hidden; nothing in this class shows it again.
		rightIV.setVisibility(View.GONE);
		rightIV.setOnClickListener(this);
		//设置 标题栏  左侧  返回  事件
		findViewById(R.id.title_left).setOnClickListener(this);
		
		Intent intent = getIntent();
		// The default is the -1 sentinel, so a missing extra makes the branch below finish the
		// screen.
		mNotesId = intent.getIntExtra("notesId", mNotesId);
		if (mNotesId == -1) {
			finish();
		} else {
			atUserId = intent.getIntExtra("atUserId", atUserId);
			atUserName = intent.getStringExtra("atUserName");
			isShow=intent.getIntExtra("isShow", isShow);
			
			tvReply = (TextView) findViewById(R.id.tvReply);
			tvReply.setOnClickListener(this);
			tvZan = (TextView) findViewById(R.id.tvZan);
			tvZan.setOnClickListener(this);
			tvCollect = (TextView) findViewById(R.id.tvCollect);
			// The collect button is never shown on this screen.
			tvCollect.setVisibility(View.GONE);
			tvAddComment = (TextView) findViewById(R.id.tvAddComment);
			
			// header
			vHead = LayoutInflater.from(this).inflate(R.layout.header_single_notes, null);
			// On older Android versions ListView requires headers to be added before setAdapter,
			// which is why the header is added here ahead of the adapter below.
			mLoadListView.addHeaderView(vHead);
			ivHead = (ImageView) vHead.findViewById(R.id.ivHead);
			tvTitle=(TextView) vHead.findViewById(R.id.tvTitle);
			tvName=(TextView) vHead.findViewById(R.id.tvName);
			tvCommentYear=(TextView) vHead.findViewById(R.id.tvCommentYear);
			tvDate=(TextView) vHead.findViewById(R.id.tvDate);
			tvContent=(TextView) vHead.findViewById(R.id.tvContent);
			vSpace=vHead.findViewById(R.id.vSpace);
			rlModify=(RelativeLayout) vHead.findViewById(R.id.rlModify);
			tvModify=(TextView) vHead.findViewById(R.id.tvModify);
			tvModify.setOnClickListener(this);
			
			mGridView=(GridView) vHead.findViewById(R.id.gridview);
			
			llVoteCount = (LinearLayout) vHead.findViewById(R.id.llVoteCount);
			llVoteCount.setOnClickListener(this);
			tvMore = (TextView) vHead.findViewById(R.id.tvMore);
			tvReplyCount = (TextView) vHead.findViewById(R.id.tvReplyCount);
			
			flComment = (FrameLayout) findViewById(R.id.vcomment);
			inputTextET = (EditText) findViewById(R.id.et);
			inputTextET.setHintTextColor(getResources().getColor(R.color.light_gray));
			// Uses the target from the intent, so a launch aimed at a user shows that user's name
			// in the hint.
			setInputHint();
			
			ivHead.setOnClickListener(this);
			tvName.setOnClickListener(this);
			tvAddComment.setOnClickListener(this);
			
			// Asynchronous; the header is filled when the response arrives, after the adapter has
			// been attached.
			getLearningGroupExperience();
			
			mAdapter = new CommentReplyAdapter();
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			
			// 如果没有登录，则不能评论
			flComment.setVisibility(StringUtil.isEmptyOrZero(MainActivity.userId) ? View.GONE : View.VISIBLE);
			
			// 评论框
			mCommentView = new CommentView(findViewById(R.id.view_comment));
			if(isShow==1){
				// Opens the keyboard with the target taken from the intent.
				onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
			}
			
			final View activityRootView = findViewById(R.id.root);
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			        // The gap between the window height and the activity root height is treated as
			        // the soft keyboard. For example, 1920 - 1100 = 820 > 100 means the keyboard
			        // is open, so the comment box shows and the reply/vote bar hides. A gap of 100
			        // pixels or less means the keyboard is closed.
			        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
			        if (heightDiff > 100) {
			        	findViewById(R.id.view_comment).setVisibility(View.VISIBLE);
			        	findViewById(R.id.llReplyAndZan).setVisibility(View.GONE);
			        } else {
			        	findViewById(R.id.view_comment).setVisibility(View.GONE);
			        	findViewById(R.id.llReplyAndZan).setVisibility(View.VISIBLE);
			        }
			    }
			});
			
			// Loads replies without scrolling to the end.
			onRefresh();
		}
	}
	
	/**
	 * 设置评论数量
	 * @param number
	 */
	private void setReplyNum(int number) {
		// Example: 0 hides the count and leaves tvReply empty through getLimitNumber, while 1200
		// shows the full count in the header and "999+" on the bar.
		tvReplyCount.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
		tvReplyCount.setText(String.format("%d条回应", number));
		tvReply.setText(getLimitNumber(number));
	}
	
	/**
	 * 评论框初始化
	 */
	private void initInput() {
		// Resets the target so the next reply goes to the note itself, then clears the comment box
		// to match.
		atUserId = 0; atUserName = "";
		setInputHint();
		mCommentView.setTxt("", atUserId, atUserName);
	}
	
	/**
	 * 设置评论输入框初始提示
	 */
	private void setInputHint() {
		// Both 0 and -1 count as no target, so the hint then has no name appended.
		if (atUserId == 0 || atUserId == -1) {
			inputTextET.setHint("回复");
		} else {
			inputTextET.setHint("回复"+atUserName);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cleared so the static field does not keep holding a destroyed screen.
		singleNotesActivity = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvName:
		case R.id.ivHead:
			if (item != null) {
				// Opens the author's profile, but only once the note has loaded into item.
				OtherPersonActivity.launch(this, JsonUtil.getItemInt(item, "userId"));
			}
			break;
		case R.id.title_left:
			// Only when something changed does this ask any open notes list screen to reload this
			// note by id before closing.
			if (hasUpdateData) {
				if (MoreNotesActivity.moreNotesActivity != null) {
					MoreNotesActivity.moreNotesActivity.refreshSingleData(mNotesId);
				}
				if (MyNotesActivity.myNotesActivity != null) {
					MyNotesActivity.myNotesActivity.refreshSingleData(mNotesId);
				}
			}
			finish();
			break;
		case R.id.tvAddComment:
			// Logged-out users are sent to login instead of getting the keyboard.
			if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
				MainActivity.mainActivity.toLogin(this);
			} else {
				showSoftInput(mCommentView.getEt());
			}
			break;
		case R.id.tvReply:
			// Position 0 is the header view, so 1 scrolls to the first reply.
			mLoadListView.setSelection(1);
			break;
		case R.id.tvZan:
			if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
				MainActivity.mainActivity.toLogin(this);
			} else {
				// Plays the button animation first, then sends the vote toggle.
				BookUtils.changeAnimation(v);
				vote(v);
			}
			break;
		case R.id.llVoteCount: // 点赞用户列表
			// 18 is the same object type code sent in the comment, vote and query requests.
			SingleBookCommentVoteUserActivity.launch(activity, mNotesId, 18);
			break;
		case R.id.tvModify: //修改按钮
			showModifyWindow(v);
			break;
		default:
			break;
		}
	}
	
	public void onRefresh() {
		// false keeps the list at its current position instead of jumping to the last reply.
		queryAllComment(false);
	}
	
	/**
	 * Left empty because queryAllComment loads every reply in one request and turns paging off.
	 */
	@Override
	public void onBottomLoad(ListView listView) {
	}
	
	private void dismissPopup() {
		// Any open popup is dismissed and dropped before a new one is built, so only one is ever
		// showing.
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}
	
	private void showModifyWindow(View v) {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(this);
		// Option index 0 deletes and index 1 edits; the font tag colours the delete entry.
		String[] data = { "<font color=\"#FF5A60\">删除</font>", "修改" };
		mSingleChoosePopup.setData(null, data, true, new View.OnClickListener() {
			@Override
			public void onClick(View cv) {
				Object o = cv.getTag(R.id.tag_id);
				if (o != null && o instanceof Integer) {
					// The popup stores the tapped option's index in the R.id.tag_id tag, and any
					// other tag is ignored.
					int index = Integer.parseInt(o.toString());
					if(index==0){
						 // Asks for confirmation first, and only the positive button triggers
						 // deleteSingleNotes.
						 dialog = ((BaseActivity)cv.getContext()).createYesNoDialog(cv.getContext(), "确定", "取消", "确定要删除这条笔记吗？", new DialogInterface.OnClickListener() {
							 
				            public void onClick(DialogInterface arg0, int arg1) {
				                if (arg1 == DialogInterface.BUTTON_POSITIVE) {
				                	deleteSingleNotes();
				                }
				               
				            }
				 
				        });
						dialog.show();
					}
					//点击修改按钮后跳转到写心得界面
					if(index==1){
						// Opens the writing screen with mode 2 and this note's id, with the
						// remaining arguments left zero or empty.
						WriteNotesActivity.launch(activity, 2, mNotesId, 0, 0, "", "");
					}
				}
			}
		});
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}
	
	
	/**
	 * Single-option popup whose only entry deletes the given reply map.
	 */
	private void showDeleteWindow(final Map<String, Object> map, View v) {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(this);
		String[] data = { "<font color=\"#FF5A60\">删除</font>" };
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
	 * Refills the existing item map in place rather than replacing it, redraws the header from it,
	 * and flags the change for the back button. It expects the note to have loaded already, since
	 * it calls item.clear().
	 */
	public void refreshDataChange(Map<String, Object> map) {
		item.clear();
		item.putAll(map);
		onsetInfo(item);
		hasUpdateData = true;
	}
	
	@Override
	public void onCommentBackBtnClick() {
		// 输入框点击返回，则隐藏
		hideSoftInput(mCommentView.getEt());
		// Clears any typed text so a reopened box starts empty.
		mCommentView.getEt().setText("");
	}
	
	@Override
	public void onShowCommentView(Object... args) {
		showSoftInput(mCommentView.getEt());
		// 显示输入框
		mCommentView.setTxt("", args.length > 1 ? (Integer) args[1] : 0, args.length > 2 ? (String) args[2] : "");
	}
	
	@Override
	public void onCommentBtnClick(Object... args) {
		hideSoftInput(mCommentView.getEt());
		if (args != null) {
			// Here args[1] is read as a Long user id and args[2] as the comment text, unlike
			// onShowCommentView where args[2] is a name.
			onCommentButtonCliked(args.length > 1 ? (Long) args[1] : 0L, args.length > 2 ? (String) args[2] : "");
		}
	}
	
	/**
	 * 点击事件
	 * @param map
	 * @param replay: true, 回复; false, 删除
	 */
	public void itemClickAction(final Map<String, Object> map, boolean replay) {
		// 回复
		int replyUserId = JsonUtil.getItemInt(map, "userId");
		// replay true means reply: replying to your own comment targets the note, and replying to
		// anyone else's targets that user.
		if (replay) {
			if (MainActivity.isLocalUser(replyUserId)) {
				atUserId = 0; atUserName = "";
			} else {
				atUserId = replyUserId;atUserName = JsonUtil.getItemString(map, "userName");
			}
			setInputHint();
			// 针对此人的回复
			onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
		} else {
			// 删除
			if(MainActivity.isLocalUser(replyUserId)){
				hideSoftInput(mCommentView.getEt());
				showDeleteWindow(map, inputTextET);
			}
		}
	}
	
	/**
	 * 信息填充
	 * @param map
	 */
	protected void onsetInfo(final Map<String, Object> map) {
		// Does nothing for a null map or before the header has been added.
		if (map != null && mLoadListView.getHeaderViewsCount() > 0) {
			// Keeps the caller's map itself, which refreshDataChange later clears and refills.
			item = map;
			String strUserName = JsonUtil.getItemString(map, "userName");
			setTitle(String.format("%s的学习笔记", strUserName));
			
			//头像
			String strHeadUrl = HImageLoader.getHeadUrl(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userPicture"));
			HImageLoader.displayImage(strHeadUrl, ivHead, HImageLoader.createOptions(0, 0));
			//用户名
			tvName.setText(strUserName);
			//小孩年龄
			List<Map<String, Object>> childs = JsonUtil.jsonToList(JsonUtil.getItemString(map, "userChildArrayJson"));
			if (childs != null && childs.size() > 0) {
				String strChilds = "";
				// Shows at most the first two children (i <= 1). With three children, two entries
				// are built, separated by two spaces.
				for (int i = 0; i < childs.size() && i <= 1; i++) {
					Map<String, Object> childMap = childs.get(i);
					int daughterOrSon = JsonUtil.getItemInt(childMap, "daughterOrSon");
					if (!TextUtils.isEmpty(strChilds)) { strChilds += "  "; }
					// daughterOrSon 1 gives a pink female sign, and any other value gives a blue
					// male sign, each followed by the computed age text.
					strChilds += daughterOrSon == 1 ? "<font color='#FFC0CB'>♀</font>" : "<font color='#10AEFF'>♂</font>";
					strChilds += DateUtils.calculateReadingChildAge(JsonUtil.getItemInt(childMap, "ageInMonth"));
				}
				tvCommentYear.setText(Html.fromHtml(strChilds));
				tvCommentYear.setVisibility(View.VISIBLE);
			} else {
				tvCommentYear.setVisibility(View.GONE);
			}
			// 标题
			String strTitle = String.format("%s: %s", JsonUtil.getItemString(item, "learningGroupLevelCode"), JsonUtil.getItemString(item, "learningGroupLevelTitle"));
			tvTitle.setText(strTitle);
			//笔记内容
			String strContent = JsonUtil.getItemString(map, "content");
			tvContent.setText(strContent);
			tvContent.setVisibility(TextUtils.isEmpty(strContent) ? View.GONE : View.VISIBLE);
			//评论数
			int commentCount = JsonUtil.getItemInt(map, "commentCount");
			setReplyNum(commentCount);
			//修改按钮
			rlModify.setVisibility(MainActivity.isLocalUser(JsonUtil.getItemInt(map, "userId")) ? View.VISIBLE : View.GONE);
			//点赞按钮
			int vote=JsonUtil.getItemInt(map, "vote");
			int voteCount = JsonUtil.getItemInt(map, "voteCount");
			// vote 0 shows the outline thumb icon, and anything else shows the selected one.
			setZanStyle(vote);
			tvZan.setText(getLimitNumber(voteCount));
			
			// 点赞人列表展示
			String voteUserArrayJson = JsonUtil.getItemString(map, "voteUserArrayJson");
			List<Map<String, Object>> voteUserArray = JsonUtil.jsonToList(voteUserArrayJson);
			boolean hasVoteUser = voteUserArray != null && voteUserArray.size() > 0;
			llVoteCount.setVisibility(hasVoteUser ? View.VISIBLE : View.GONE);
			// All six voter avatar slots are hidden first, then one is shown per voter. Voters
			// beyond the sixth get null from getVoteImageView and are skipped.
			vHead.findViewById(R.id.llZanUser1).setVisibility(View.GONE);
			vHead.findViewById(R.id.llZanUser2).setVisibility(View.GONE);
			vHead.findViewById(R.id.llZanUser3).setVisibility(View.GONE);
			vHead.findViewById(R.id.llZanUser4).setVisibility(View.GONE);
			vHead.findViewById(R.id.llZanUser5).setVisibility(View.GONE);
			vHead.findViewById(R.id.llZanUser6).setVisibility(View.GONE);
			if (hasVoteUser) {
				tvMore.setVisibility(View.VISIBLE);
				for (int i = 0; i < voteUserArray.size(); i++) {
					Map<String, Object> vMap = voteUserArray.get(i);
					// Converts the 0-based list index to the 1..6 slot number.
					ImageView vUserHead = getVoteImageView(i + 1);
					if (vUserHead != null) {
						HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(vMap, "userId"), JsonUtil.getItemString(vMap, "picture")), 
								vUserHead, HImageLoader.createOptions(0, 0));
						vUserHead.setVisibility(View.VISIBLE);
					}
				}
			}
			
			//回复的多少条
			tvReplyCount.setVisibility(commentCount > 0 ? View.VISIBLE : View.GONE);
			// The spacer follows the reply count's visibility, so both appear only when
			// commentCount > 0.
			vSpace.setVisibility(tvReplyCount.getVisibility());
			tvReplyCount.setText(String.format("%d条回应", commentCount));
			
			//笔记的创建时间
			tvDate.setText(JsonUtil.getItemString(map, "createDate"));
			
			//显示图片
			String pictureInfoArrayJson = JsonUtil.getItemString(map, "pictureInfoArrayJson");
			List<Map<String, Object>> pictureInfoArray = JsonUtil.jsonToList(pictureInfoArrayJson);
			// The picture grid appears only when the picture list parses to a non-empty list; the
			// adapter also receives the raw JSON string.
			if(pictureInfoArray!=null&&pictureInfoArray.size()>0){
				mGridView.setVisibility(View.VISIBLE);
				SquareImgClickAdapter adapter = new SquareImgClickAdapter(pictureInfoArrayJson);
				mGridView.setAdapter(adapter);
				adapter.setData(pictureInfoArray);
			}else{
				mGridView.setVisibility(View.GONE);
			}
			
		}
	}
	
	private ImageView getVoteImageView(int c) {
		ImageView userHead = null;
		// Numbers outside 1..6 return null; the default branch covers 6.
		if (c < 1 || c > 6) { return userHead; }
		switch (c) {
		case 1: userHead = singeVoteImage(R.id.llZanUser1, R.id.ivZanUser1); break;
		case 2: userHead = singeVoteImage(R.id.llZanUser2, R.id.ivZanUser2); break;
		case 3: userHead = singeVoteImage(R.id.llZanUser3, R.id.ivZanUser3); break;
		case 4: userHead = singeVoteImage(R.id.llZanUser4, R.id.ivZanUser4); break;
		case 5: userHead = singeVoteImage(R.id.llZanUser5, R.id.ivZanUser5); break;
		default: userHead = singeVoteImage(R.id.llZanUser6, R.id.ivZanUser6); break;
		}
		return userHead;
	}
	
	private ImageView singeVoteImage(int layoutId, int ivId) {
		// Showing the slot's container is a side effect here, which is why callers only request
		// slots they will fill.
		vHead.findViewById(layoutId).setVisibility(View.VISIBLE);
		ImageView userHead = (ImageView) vHead.findViewById(ivId);
		return userHead;
	}
	
	private void onCommentButtonCliked(long atUserId, String content) {
		// Empty text only shows a warning and sends nothing.
		if (TextUtils.isEmpty(content)) {
			CustomToast.showWorningToast(this, "评论内容为空");
		} else if (!hasSendReply) {
			// Set before sending and reset in both onSuccess and onFailure, so one post at a time
			// can be in flight.
			hasSendReply = true;
			
			JsonObject jsonObject = new JsonObject();
			JsonObject dataObject = new JsonObject();
			// The inner object is sent as a JSON string under J, with C set to 0, matching the
			// request envelope the server reads.
			dataObject.addProperty("object_type", 18);
			dataObject.addProperty("object_id", mNotesId);
			dataObject.addProperty("user_id", MainActivity.userId);
			dataObject.addProperty("at_user_id", atUserId);
			dataObject.addProperty("content", content);
			jsonObject.addProperty("J", dataObject.toString());
			jsonObject.addProperty("C", 0);
			
			String url = "http://www.booknotes.example:83/Reading.svc/postComment";
			
			// The loading dialog is shown in onStart and dismissed in each outcome while the
			// activity is still set.
			final Dialog dialog = Const.createAnimationDailog(this);
			
			XutilsHttpClient.sendHttpJson(this, HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// Reset before the activity check, so sending is unblocked even if the screen
					// is gone.
					hasSendReply = false;
					if (activity != null) {
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String ret = "" + resultMap.get("M");
							String data = "" + resultMap.get("J");
							// Only M equal to "1001" counts as success, and within it J "-1" means
							// the server rejected the comment. Any other J is parsed as an
							// integer.
							if (ret.equals("1001")) {
								if (data.equals("-1")) {
									CustomToast.showWorningToast(activity, "评论失败");
								} else {
									CustomToast.showRightToast(activity, "评论成功");
									// 成功后，初始化数据
									initInput();
									onCommentBackBtnClick();
									refreshReplyNum(Integer.parseInt(data));
									queryAllComment(true);
								}
							} else {
								CustomToast.showWorningToast(activity, "评论请求失败");
							}
						}
					}
				}
				
				@Override
				public void onStart() {
					if (activity != null) {
						dialog.show();
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					hasSendReply = false;
					if (activity != null) {
						dialog.dismiss();
					}
				}
			});
		}
	}
	
	/**
	 * 删除笔记
	 */
	private void deleteSingleNotes(){
		// User id and note id go in the path of a GET; the empty JSON object is the body argument
		// the client expects.
		String url="http://www.booknotes.example:83/Reading.svc/deleteLearningGroupNotes/" + MainActivity.userId + "/" + mNotesId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						String ret = "" + resultMap.get("M");
						if (ret.equals("1001")) {
							String data = "" + resultMap.get("J");
							if ("-1".equals(data)) {
								CustomToast.showWorningToast(activity, "删除失败！");
							} else {
								CustomToast.showRightToast(activity, "已删除");
								// Tells any open list screens to drop this note, then closes,
								// since the note no longer exists.
								if (MoreNotesActivity.moreNotesActivity != null) {
									MoreNotesActivity.moreNotesActivity.refreshDeleteSuccess(mNotesId);
								}
								if (MyNotesActivity.myNotesActivity != null) {
									MyNotesActivity.myNotesActivity.refreshDeleteSuccess(mNotesId);
								}
								 finish();
							}
						} else {
							CustomToast.showWorningToast(activity, "删除请求失败！");
						}
					}
				}
			}
			
			@Override
			public void onStart() {
				if (activity != null) {
					dialog.show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null) {
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * 删除回复
	 * @param map
	 */
	private void delCommentReply(final Map<String, Object> map) {
		// The reply's pk field identifies it in the path.
		String url = "http://www.booknotes.example:83/Reading.svc/deleteComment/" + JsonUtil.getItemInt(map, "pk");
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						String ret = "" + resultMap.get("M");
						if (ret.equals("1001")) {
							String data = "" + resultMap.get("J");
							if ("-1".equals(data)) {
								CustomToast.showWorningToast(activity, "删除失败！");
							} else {
								CustomToast.showRightToast(activity, "已删除");
								// 刷新列表
								mAdapter.removeItem(map);
								mAdapter.notifyDataSetChanged();
								setReplyNum(mAdapter.getCount());
								
								//服务器删除成功以后，前台即时更新评论数量
								refreshReplyNum(Integer.parseInt(data));
							}
						} else {
							CustomToast.showWorningToast(activity, "删除失败！");
						}
					}
				}
			}
			
			@Override
			public void onStart() {
				if (activity != null) {
					dialog.show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null) {
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * 点赞开关
	 * @param v
	 */
	private void vote(View v) {
		if (item != null) {
			// Optimistic toggle. Example: vote 0 with voteCount 4 becomes vote 1 with voteCount 5
			// in item before the request is sent.
			int vote = JsonUtil.getItemInt(item, "vote") == 0 ? 1 : 0;
			int pk = JsonUtil.getItemInt(item, "pk");
			int voteCount = JsonUtil.getItemInt(item, "voteCount") + (vote == 1 ? 1 : -1);
			item.put("vote", vote);
			item.put("voteCount", voteCount);
			
			// Path carries user id, type code 18, the note's pk and the new vote value.
			String url = "http://www.booknotes.example:83/Reading.svc/voteV2/"+ MainActivity.userId + "/18/" + pk + "/" + vote;
			
			XutilsHttpClient.sendHttpJson(this, HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (this != null) {
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String ret = "" + resultMap.get("M");
							if (ret.equals("1001")) {
								if (activity != null) {
									// On success the note is fetched again, so the header shows
									// the server's count and voter list, and the change is
									// flagged.
									getLearningGroupExperience();
									refreshVoteNum(vote, voteCount);
								}
							}
						}
					}
				}
				
				@Override
				public void onStart() {
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					// Restores item on failure. Example: vote 1 with count 5 goes back to vote 0
					// with count 4. The header is redrawn only on the success path.
					item.put("vote", vote == 1 ? 0 : 1);
					item.put("voteCount", voteCount + (vote == 1 ? -1 : 1));
				}
			});
		}
	}
	
	/**
	 * 点赞或者取消点赞后标记数据已更新
	 * @param vote
	 * @param voteNum
	 */
	private void refreshVoteNum(int vote, int voteNum) {
		// Only sets the flag that the back button checks before asking list screens to refresh.
		hasUpdateData = true;
	}
	
	/**
	 * 回复数量变化后标记数据已更新
	 * @param replyNum
	 */
	private void refreshReplyNum(int replyNum) {
		hasUpdateData = true;
	}
	
	/**
	 * 刷新时设置限制数量
	 * @param number
	 * @return
	 */
	private String getLimitNumber(int number) {
		// Example: 0 gives "", 42 gives "42", and 1000 gives "999+".
		return number == 0 ? "" : number > 999 ? "999+" : new StringBuilder().append(number).toString();
	}
	
	/**
	 * 设置点赞图标
	 * @param vote
	 */
	private void setZanStyle(int vote) {
		tvZan.setCompoundDrawablesWithIntrinsicBounds(tvZan.getResources().getDrawable(vote == 0 ? R.drawable.act_thumb_up_n : R.drawable.act_thumb_up_s), null, null, null);
	}
	
	/**
	 * 请求所有评论列表
	 */
	private void queryAllComment(final boolean isBottom) {
		// The adapter is emptied first and refilled by setData only when the response succeeds.
		mAdapter.clear();
		String url = "http://www.booknotes.example:83/Reading.svc/queryAllComment/" + MainActivity.userId + "/18/" + mNotesId;
		XutilsHttpClient.sendHttpJson(this, HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						String ret = "" + resultMap.get("M");
						if (ret.equals("1001")) {
							// 数据
							String data = "" + resultMap.get("J");
							// J carries Base64 text of gzip-compressed UTF-8 JSON; it is decoded,
							// uncompressed and parsed into a list of reply maps.
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							mAdapter.setData(datas);
							// The reply count is taken from the list length, replacing the
							// header's commentCount.
							setReplyNum(datas.size());
							// 没有更多了
							mLoadListView.hasMoreLoad(false);
							mLoadListView.hideBottomView();
							if (isBottom) {
								// With isBottom true the list jumps to the last row, where a newly
								// posted reply appears.
								mLoadListView.setSelection(mLoadListView.getCount() - 1);
							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}
			
			@Override
			public void onStart() {
				if (activity != null) {
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null) {
					// Ends the loading state with false on network failure.
					endLoad(false);
				}
			}
		});
	}
	
	/**
	 * 请求单条数据
	 */
	private void getLearningGroupExperience() {
		// Fetches the note's own fields using the same response envelope and encoding as
		// queryAllComment.
		String url = "http://www.booknotes.example:83/Reading.svc/getLearningGroupNotes/" + MainActivity.userId + "/" + mNotesId;
		XutilsHttpClient.sendHttpJson(this, HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						String ret = "" + resultMap.get("M");
						if (ret.equals("1001")) {
							// 数据
							String data = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							// Only the first element is used, and an empty list leaves the header
							// as it was.
							if (datas != null && datas.size() > 0) {
								onsetInfo(datas.get(0));
							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}
			
			@Override
			public void onStart() {
				if (activity != null) {
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null) {
				}
			}
		});
	}
}
