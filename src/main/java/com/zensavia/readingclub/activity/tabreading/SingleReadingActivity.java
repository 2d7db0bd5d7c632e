/*
 * Shows one reading record with its header details, vote users and comment list, and lets the
 * signed-in user comment, reply, delete their own comments and toggle a vote. onCreate wires the
 * header and input views, then onRefresh starts two independent GET requests: getSingleReading
 * fills the header and keeps the record in mapSingleReading, while queryAllComment fills the
 * CommentReplyAdapter. Both responses carry a J field that is Base64-decoded, GZIP-uncompressed
 * and parsed as a JSON list. Posting, deleting and voting each refresh or patch this screen, then
 * send change notices to other screens keyed by the reading id or pk. The static
 * singleReadingActivity points at the live instance between onCreate and onDestroy.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ActivityEvent;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.base.CommentView;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentVoteUserActivity;
import com.zensavia.readingclub.activity.togetherread.SingleGradeReadingsWithLevelActivity;
import com.zensavia.readingclub.adapter.CommentReplyAdapter;
import com.zensavia.readingclub.adapter.readingBookCommentItemAdapter;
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
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * 单个阅读记录
 * 
 */
public class SingleReadingActivity extends BottomLoadActivity implements ActivityEvent {
	/**
	 * Group size used by getReadingCount and setShowComment: books are handled three at a time.
	 */
	private static final int GNUM = 3;
	/**
	 * Holds the comment rows shown below the header. queryAllComment replaces its data, and
	 * delCommentReply removes single rows from it.
	 */
	private CommentReplyAdapter mAdapter;
	private ImageView ivShare,ivHead;
	/**
	 * Stays -1 when the launching intent has no readingId, and onCreate then closes the screen.
	 */
	private int readingId = -1;
	private TextView tvMore;
	private TextView tvName,tvCommentYear,tvContent;
	private TextView tvDescrption;
	private TextView tvTime,tvReply,tvZan;
	private ListView vlist;
	private LinearLayout llVoteCount;
	/**
	 * Header layout added to the list in onCreate. The name, children, description, content, time,
	 * head image and vote-user views are all looked up inside it.
	 */
	private View vHead;
	
	/**
	 * Read from the intent; a value of 1 opens the comment input as soon as the screen is created.
	 */
	private int isShow;
	private EditText inputTextET;
	private CommentView mCommentView;
	
	//设置转发、评论、赞支持图片大小
	private final int hwicon = SystemUtils.dipToPixel(MyApplication.getApplication(), 60);

	//添加评论要回复的userId，AtUserId
	private int atUserId;
	//添加评论要回复的userName，AtUserName
	private String atUserName;

	//防止评论连续点击
	private boolean hasSendReply = false;
	
	/**
	 * The first record from the last successful getSingleReading response, or null until then. The
	 * vote and name clicks check for null before using it, and vote writes the new vote state back
	 * into it.
	 */
	private Map<String,Object> mapSingleReading;
	
	/**
	 * At most one delete popup exists at a time; dismissPopup clears this field when it closes a
	 * showing popup.
	 */
	private SingleChoosePopup mSingleChoosePopup;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so other code can reach this screen only while it
	 * exists.
	 */
	public static SingleReadingActivity singleReadingActivity = null;
	
	/**
	 * Packs the four values into intent extras under the same keys onCreate reads. Pass isShow 1
	 * to open the comment input straight away with the given reply target.
	 */
	public static void launch(Context cxt,int readingId,int atUserId,String atUserName,int isShow){
		Intent intent = new Intent(cxt,SingleReadingActivity.class);
		intent.putExtra("readingId", readingId);
		intent.putExtra("atUserId", atUserId);
		intent.putExtra("atUserName", atUserName);
		intent.putExtra("isShow", isShow);
		cxt.startActivity(intent);
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets the layout and title bar, checks the intent and adds the header to the list. It
		// then binds the views, installs a layout listener that switches between the comment input
		// and the reply/vote bar, and finally loads data through onRefresh.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_reading);
		ivShare = (ImageView) findViewById(R.id.title_right);
		ivShare.setImageResource(R.drawable.article_share);
		ivShare.setVisibility(View.VISIBLE);
		ivShare.setOnClickListener(this);
		setTitle("阅读记录");
		
		// Assigned before the readingId check, so this field is also set briefly when the screen
		// finishes at once; onDestroy clears it again.
		singleReadingActivity = this;
		
		TCAgent.onPageStart(activity, "单个阅读记录");
		Intent in = getIntent();
		readingId = in.getIntExtra("readingId", readingId);
		// With no readingId there is nothing to request, so the screen closes before any view or
		// request is set up.
		if(readingId == -1){
			finish();
			return;
		}
		atUserId = in.getIntExtra("atUserId", atUserId);
		atUserName = in.getStringExtra("atUserName");
		
		isShow = in.getIntExtra("isShow", isShow);
		// The header has to be added before setAdapter further down, because it becomes list
		// position 0 ahead of the comment rows.
		vHead = LayoutInflater.from(this).inflate(R.layout.header_single_reading, null);
		this.mLoadListView.addHeaderView(vHead);
		tvMore = (TextView) vHead.findViewById(R.id.tvMore);
		llVoteCount = (LinearLayout) vHead.findViewById(R.id.llVoteCount);
		llVoteCount.setOnClickListener(this);
		
		inputTextET = (EditText) findViewById(R.id.et);
		inputTextET.setHintTextColor(this.getResources().getColor(R.color.light_gray));
		// atUserId and atUserName were just read, so the hint already names the reply target when
		// one was passed in.
		setInputHint();
		
		mAdapter = new CommentReplyAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mCommentView = new CommentView(findViewById(R.id.view_comment));
		// Opens the input and passes the reply target: onShowCommentView reads index 1 as the user
		// id and index 2 as the name.
		if(isShow==1){
			onShowCommentView(mCommentView.getEt(),atUserId,atUserName);
		}
		tvName =(TextView) vHead.findViewById(R.id.tvName);
		tvCommentYear = (TextView)vHead.findViewById(R.id.tvCommentYear);
		tvDescrption = (TextView)vHead.findViewById(R.id.tvDescrption);
		tvContent = (TextView)vHead.findViewById(R.id.tvContent);
		tvTime = (TextView)vHead.findViewById(R.id.tvTime);
		tvReply = (TextView) findViewById(R.id.tvReply);
		tvZan = (TextView) findViewById(R.id.tvZan);
		ivHead = (ImageView)vHead.findViewById(R.id.ivHead);
		vlist = (ListView) vHead.findViewById(R.id.vlist);
		final View activityRootView = findViewById(R.id.root);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(  
		    new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		            // Compares the window's root height with this layout's height. A gap above 100
		            // pixels, as when the soft input takes space, shows the comment view and hides
		            // the reply and vote bar; otherwise the bar comes back and the comment view is
		            // hidden.
		            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		            if (heightDiff > 100) { 
		            	findViewById(R.id.view_comment).setVisibility(View.VISIBLE);
		            	findViewById(R.id.llReplyAndZan).setVisibility(View.GONE);
		            }else{
		            	findViewById(R.id.view_comment).setVisibility(View.GONE);
		            	findViewById(R.id.llReplyAndZan).setVisibility(View.VISIBLE);
		            }
		        }
		    });
		
		tvReply.setOnClickListener(this);
		tvZan.setOnClickListener(this);
		findViewById(R.id.tvAddComment).setOnClickListener(this);
		tvName.setOnClickListener(this);
		// Runs both first loads. No position jump is made because the isBottom flag is false.
		onRefresh();
	}
	
	/**
	 * Clears the reply target after a successful post, so the next comment is a plain reply with
	 * no at-user until one is picked again.
	 */
	private void initInput(){
		atUserId = 0;
		atUserName = "";
		setInputHint();
		mCommentView.setTxt("", atUserId,atUserName);
	}
	
	private void setInputHint(){
		// Both 0 and -1 mean no reply target, so the hint stays plain; any other id adds the name,
		// e.g. "回复" followed by atUserName.
		if(atUserId == 0||atUserId==-1){
			inputTextET.setHint("回复");
		}else{
			inputTextET.setHint("回复"+atUserName);
		}
	}
	
	@Override
	protected void onDestroy() {
        TCAgent.onPageEnd(activity, "单个阅读记录");
		// Clearing the static reference here keeps the finished screen from being reached through
		// singleReadingActivity.
		singleReadingActivity = null;
        super.onDestroy();
    }

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.title_right:
			TCAgent.onEvent(activity, "阅读记录转发label", "单条记录");
			ShareReadingActivity.launch(activity, readingId,1);
			break;
		case R.id.tvAddComment:
			// When userId is empty or zero, the add-comment click goes to login instead of opening
			// the input.
			if(StringUtil.isEmptyOrZero(MainActivity.userId)){
				MainActivity.mainActivity.toLogin(this);
			}else{
				this.showSoftInput(mCommentView.getEt());
			}
			break;
		case R.id.tvReply:
			// Position 0 is the header added in onCreate, so selecting 1 scrolls to the start of
			// the comment rows.
			this.mLoadListView.setSelection(1);
			break;
		case R.id.tvZan:
			// The animation runs on every click, but the vote request is sent only once the record
			// has loaded.
			BookUtils.changeAnimation(v);
			if (mapSingleReading != null) {
				vote(mapSingleReading,v);
			}
			break;
		case R.id.llVoteCount:
			// Passes the same object type value 10 that the vote and comment requests use for this
			// reading.
			SingleBookCommentVoteUserActivity.launch(activity,readingId,10);
			break;
		case R.id.tvName:
			if (mapSingleReading != null) {
				OtherPersonReadedBooksActivity.launch(activity, JsonUtil.getItemInt(mapSingleReading, "userId"),
						JsonUtil.getItemString(mapSingleReading, "userName"));
			}
			break;
		default:
			break;
		}
	}
	

	/**
	 * A plain refresh reloads the header and comments and does not scroll to the end.
	 */
	public void onRefresh() {
		this.refreshSingleReadingData(false);
	}
	
	/**
	 * Starts both requests one after the other without waiting. isBottom is passed only to the
	 * comment query, which then selects the last row once its data arrives.
	 */
	public void refreshSingleReadingData(boolean isBottom){
		getSingleReading();
		queryAllComment(isBottom);
	}

	@Override
	public void onBottomLoad(ListView listView) {

	}
	
	/**
	 * Only a popup that is still showing is dismissed and dropped; a popup that closed by itself
	 * stays in the field until the next one replaces it.
	 */
	private void dismissPopup(){
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}
	
	/**
	 * Builds a one-item popup whose only entry is a delete label. Its click handler reads the
	 * tapped item's Integer tag and calls delCommentReply only for index 0.
	 */
	private void showDeleteWindow(final Map<String, Object> map,final View v){
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(this);
		String[] dt = {"<font color=\"#FF5A60\">删除</font>"};
		mSingleChoosePopup.setData(null, dt,true, new View.OnClickListener() {
			@Override
			public void onClick(View cv) {
				Object o = cv.getTag(R.id.tag_id);
				if (o != null && o instanceof Integer) {
					if (Integer.parseInt(o.toString()) == 0) {
						delCommentReply(map);
					}
				}
			}
		});
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}
	
	@Override
	public void onCommentBackBtnClick() {
		// Hides the input and empties its text; the reply target itself is reset only by
		// initInput.
		this.hideSoftInput(mCommentView.getEt());;
		mCommentView.getEt().setText("");
	}
	
	@Override
	public void onShowCommentView(Object... obj) {
		 this.showSoftInput(mCommentView.getEt());
		 // Missing arguments fall back to 0 and an empty name. Callers in this class put the id at
		 // index 1 and the name at index 2, and index 0 holds the input view.
		 mCommentView.setTxt("", obj.length>1?(Integer)obj[1]:0,obj.length>2?(String)obj[2]:"");
	}
	
	@Override
	public void onCommentBtnClick(Object... obj) {
		this.hideSoftInput(mCommentView.getEt());
		// The handler reads index 1 as a Long reply-target id and index 2 as the comment text,
		// with 0 and "" when they are missing.
		if(obj != null){
			onCommentButtonCliked(obj.length>1?(Long)obj[1]:0,obj.length>2?(String)obj[2]:"");
		}
	}
	
	/**
	 * Handles a tap on a comment row. With replay true it sets the reply target to the row's
	 * author, or clears it when the author is the current user, and opens the input. With replay
	 * false it offers deletion, but only for the current user's own comment.
	 */
	public void itemClickAction(Map<String,Object> map,boolean replay){
		int replyUserId = JsonUtil.getItemInt(map, "userId");
		if(replay){
			// Compares as strings because MainActivity.userId is a string, e.g. "42" against
			// 42+"".
			if(MainActivity.userId.equals(replyUserId+"")){
				atUserId = 0;
				atUserName = "";
			}else{
				atUserId = replyUserId;
				atUserName = JsonUtil.getItemString(map,"userName");
			}
			setInputHint();
			onShowCommentView(mCommentView.getEt(),atUserId,atUserName);
		}else{
			if(MainActivity.userId.equals(replyUserId+"")){
				this.hideSoftInput(mCommentView.getEt());
				// The input field serves only as the anchor view for the popup.
				showDeleteWindow(map,inputTextET);
			}
		}
	}
	
	/**
	 * Sends a new comment on this reading. Empty text is rejected with a toast before any request
	 * is made.
	 */
	private void onCommentButtonCliked(long atUserId,String content){
		
		if(TextUtils.isEmpty(content)){
			CustomToast.showWorningToast(SingleReadingActivity.this, "评论内容为空");
			return;
		}
		
		// The flag is set before the request and cleared in both onSuccess and onFailure, so
		// repeated taps while a post is in flight are ignored.
		if(hasSendReply){
			return;
		}else{
			hasSendReply = true;
		}
		
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("object_type",10);
		dataObject.addProperty("object_id", readingId);
		dataObject.addProperty("user_id", MainActivity.userId);
		dataObject.addProperty("at_user_id", atUserId);
		dataObject.addProperty("content", content);
		// The inner data object is sent as a JSON string in field J, not as a nested object,
		// together with C set to 0.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://api.service.example:83/Reading.svc/postComment";
		final Dialog dialog = Const.createAnimationDailog(SingleReadingActivity.this);
		XutilsHttpClient.sendHttpJson(SingleReadingActivity.this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),  
		        new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					// Cleared before the activity check, so a later post is not blocked even if
					// the screen is gone.
					hasSendReply = false;
					if (activity != null) {
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(arg0.result);
						if (resultMap != null) {
							String resultCode = ""+ resultMap.get("M");
							String j = "" + resultMap.get("J");
							// Only M equal to 1001 is handled as a reply; within that, a J of "-1"
							// is shown as a failed comment.
							if (resultCode.equals("1001")) {
								if(j.equals("-1")){
									CustomToast.showWorningToast(activity,"评论失败");
								}else{
									CustomToast.showRightToast(activity, "评论成功");
									// On success the reply target and input are reset, the input
									// is hidden, and both loads run again with isBottom true so
									// the new comment is scrolled into view.
									initInput();
									onCommentBackBtnClick();
									refreshSingleReadingData(true);
									// Tells the other screens that list this reading to update it;
									// ReadRecordActivity is called directly, and only while its
									// instance exists.
									ReadingFragment.sendOneRefreshCommentChange(activity,1,readingId);
									UserReadingDynamicsActivity.sendSingleRefReadingDynamicChange(activity, 1, readingId);
									OtherPersonReadedBooksActivity.sendSingleReadingRecordChange(activity, 1, readingId);
									SingleGradeReadingsWithLevelActivity.sendOneGradeReadingLevel(activity,readingId);
									if(ReadRecordActivity.readRecordActivity != null){
										ReadRecordActivity.readRecordActivity.getSingleReading(readingId);
									}
								}
							} else {
								CustomToast.showWorningToast(activity,"评论请求失败");
							}
						}
					}
				}
		        
		        @Override 
		        public void onStart() { 
		        	if(activity != null){
		        		dialog.show();
		        	}
		        	
		        } 

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					hasSendReply = false;
					if(activity != null){
						dialog.dismiss();
					}
				} 
		        
		}); 
	}

	/**
	 * Deletes one comment by its pk. On success the row is removed from the adapter here instead
	 * of reloading the comment list.
	 */
	private void delCommentReply(final Map<String, Object> map){
		String url = "http://api.service.example:83/Reading.svc/deleteComment/"+ JsonUtil.getItemInt(map, "pk");
		final Dialog dialog = Const.createAnimationDailog(SingleReadingActivity.this);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(SingleReadingActivity.this, HttpRequest.HttpMethod.GET, url,jsonObject.toString(),
		        new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					if (activity != null) {
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(arg0.result);
						if (resultMap != null) {
							String resultCode = "" + resultMap.get("M");
							if (resultCode.equals("1001")) {
								String resultValue = "" + resultMap.get("J");
								if ("-1".equals(resultValue)) {
									CustomToast.showWorningToast(activity,"删除失败！");
								} else {
									CustomToast.showRightToast(activity, "已删除");
									mAdapter.removeItem(map);
									mAdapter.notifyDataSetChanged();
									// The reply count is taken from the adapter after the removal,
									// e.g. 5 rows become 4 and the label shows "4".
									setReplyNum(mAdapter.getCount());
									ReadingFragment.sendOneRefreshCommentChange(activity,1,readingId);
									UserReadingDynamicsActivity.sendSingleRefReadingDynamicChange(activity, 1, readingId);
									OtherPersonReadedBooksActivity.sendSingleReadingRecordChange(activity, 1, readingId);
									SingleGradeReadingsWithLevelActivity.sendOneGradeReadingLevel(activity,readingId);
									if(ReadRecordActivity.readRecordActivity != null){
										ReadRecordActivity.readRecordActivity.getSingleReading(readingId);
									}
								}
							} else {
								CustomToast.showWorningToast(activity,"删除失败！");
							}
						}
					}
				}
		        
		        @Override 
		        public void onStart() { 
		        	if(activity != null){
		        		dialog.show();
		        	}
		        	
		        } 

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					if(activity != null){
						dialog.dismiss();
					}
				} 
		        
		}); 
	}

	private void queryAllComment(final boolean isBottom) {
		// Rows are cleared at once, so the list is empty until the response arrives; on failure it
		// stays empty.
		mAdapter.clear();
		
		// The path holds the current user id, the object type 10 used elsewhere for readings, and
		// the reading id.
		String url = "http://api.service.example:83/Reading.svc/queryAllComment/"+ MainActivity.userId + "/10/"+readingId;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(SingleReadingActivity.this, HttpRequest.HttpMethod.GET, url,jsonObject.toString(),
		        new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					if(activity != null){
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(arg0.result);
						if(resultMap!=null){
							String resultCode = ""+ resultMap.get("M");
							if(resultCode.equals("1001")){
								String base64Str = ""+ resultMap.get("J");
								// J is Base64 text holding GZIP-compressed UTF-8 JSON; after
								// decoding it becomes the list of comment maps.
								List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(base64Str), "UTF-8"));
								mAdapter.setData(list);
								// The reply label follows the number of rows loaded here;
								// getSingleReading sets it from commentCount, so whichever
								// response arrives last decides the shown number.
								setReplyNum(list.size());
								// All comments come in one response, so bottom loading is switched
								// off and its footer hidden.
								mLoadListView.hasMoreLoad(false);
								mLoadListView.hideBottomView();
								if(isBottom){
									// getCount includes the header, so count minus one is the last
									// comment row.
									mLoadListView.setSelection(mLoadListView.getCount() - 1);
								}
								
							}else{
								CustomToast.showWorningToast(activity,"请求失败！");;
							}
						}
					}
				}
		        
		        @Override 
		        public void onStart() { 
		        	if(activity != null){
		        		
		        	}
		        	
		        } 

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					if(activity != null){
						endLoad(false);
					}
				} 
		        
		}); 
	}

	/**
	 * Loads the reading record itself and fills the header: description, content, avatar, name,
	 * children, books, date, vote state, vote users and comment count.
	 */
	private void getSingleReading(){
		String url = "http://api.service.example:83/Reading.svc/getReadedFeedV2/"+ MainActivity.userId + "/"+readingId;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(SingleReadingActivity.this, HttpRequest.HttpMethod.GET, url,jsonObject.toString(),
		        new RequestCallBack<String>() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					if(activity != null){
						Map<String, Object> resultMap = JsonUtil.jsonToMap(arg0.result);
						if(resultMap!=null){
							String resultCode = ""+ resultMap.get("M");
							if(resultCode.equals("1001")){
								String base64Str = ""+ resultMap.get("J");
								List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(base64Str), "UTF-8"));
								// Only the first map in the decoded list is used; an empty or null
								// list leaves the header and mapSingleReading unchanged.
								if(list != null&&list.size()!=0){
									Map<String,Object> map = list.get(0);
									mapSingleReading  = map;
									int newBookCount = JsonUtil.getItemInt(map, "newBookCount");
									int repeatBookCount = JsonUtil.getItemInt(map, "repeatBookCount");
									String strDescrption ="";
									// Builds the book summary. For 2 new and 3 repeated books the
									// result is "2本新读 · 3本再读"; with no new books it is just
									// "3本再读"; with neither it is empty.
									if(newBookCount > 0){
										strDescrption = String.format("%d本新读", newBookCount);
									}
									if (repeatBookCount > 0) {
										strDescrption = String.format("%s%s%d本再读", strDescrption,!TextUtils.isEmpty(strDescrption)?" · ":"", repeatBookCount);
									}
									tvDescrption.setText(strDescrption);
									
									String content = JsonUtil.getItemString(map, "content");
									tvContent.setText(content);
									// The content view is hidden when the text is empty, so it
									// takes no space in the header.
									tvContent.setVisibility(TextUtils.isEmpty(content)?View.GONE:View.VISIBLE);
									
									setIcon(JsonUtil.parseInt(map.get("userId")), JsonUtil.getItemString(map,"userPicture"), ivHead, 0, 0);
									tvName.setText(JsonUtil.getItemString(map, "userName"));
									String childDataArrayJson = JsonUtil.getItemString(map,"childDataArrayJson");
									List<Map<String,Object>>childList = JsonUtil.jsonToList(childDataArrayJson);
									if (childList != null && childList.size() > 0) {
										String strChilds = "";
										// Shows at most the first two children (i is 0 or 1). Each
										// gets a pink ♀ when daughterOrSon is 1, otherwise a blue
										// ♂, then the age from ageInMonth; entries are joined by
										// two spaces and rendered as HTML.
										for (int i = 0; i < childList.size() && i<=1; i++) {
											Map<String, Object> childMap = childList.get(i);
											int daughterOrSon = JsonUtil.getItemInt(childMap, "daughterOrSon");
											if(!TextUtils.isEmpty(strChilds)){
												strChilds += "  ";
											}
											strChilds += daughterOrSon == 1?"<font color='#FFC0CB'>♀</font>":"<font color='#10AEFF'>♂</font>";
											strChilds += DateUtils.calculateReadingChildAge(JsonUtil.getItemInt(childMap,"ageInMonth"));
										}
										tvCommentYear.setText(Html.fromHtml(strChilds));
										tvCommentYear.setVisibility(View.VISIBLE);
									}else{
										tvCommentYear.setVisibility(View.GONE);
									}
									
									String bookArrayJson = JsonUtil.getItemString(map,"bookArrayJson");
									List<Map<String,Object>> booksList = JsonUtil.jsonToList(bookArrayJson);
									boolean hasBooks = booksList != null && booksList.size()>0;
									int userId = JsonUtil.getItemInt(map,"userId");
									// Without books the previous adapter on vlist is left in
									// place. With books, showComment flags are set first so the
									// new adapter sees them.
									if(hasBooks){
										setShowComment(booksList);
										readingBookCommentItemAdapter mReadingBookAdapter = new readingBookCommentItemAdapter(userId,map); 
										vlist.setAdapter(mReadingBookAdapter);
										mReadingBookAdapter.setData(booksList);
									}
									tvTime.setText(JsonUtil.getItemString(map, "createTime").substring(0, 10));
									int vote = JsonUtil.getItemInt(map, "vote");
									int voteCount = JsonUtil.getItemInt(map,"voteCount");
									// vote is 0 when the current user has not voted; setZanStyle
									// and vote both rely on that.
									setZanStyle(vote);
									tvZan.setText(getLimitNumber(voteCount));
									zanUserInfo(map);
									int commentCount = JsonUtil.getItemInt(map, "commentCount");
									setReplyNum(commentCount);
								}
							}else{
								CustomToast.showWorningToast(activity,"请求失败！");;
							}
						}
					}
				}
		        
		        @Override 
		        public void onStart() { 
		        	if(activity != null){
		        		
		        	}
		        	
		        } 

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					if(activity != null){
						
					}
				} 
		        
		}); 
	}
	
	/**
	 * A defRecId of 0 means the default child placeholder. The image loads at hwicon pixels on
	 * each side, which is 60dp converted.
	 */
	public void setIcon(int userId, String uri, ImageView iv, int defRecId,int duration) {
		if (defRecId == 0) {
			defRecId = R.drawable.childadd_default;
		}
		String url = HImageLoader.getHeadUrl(userId, uri);
		HImageLoader.displayImage(url, iv,
				HImageLoader.createOptions(defRecId, duration), hwicon, hwicon);
	}
	
	/**
	 * Ceiling division by GNUM: 7 books give (7+2)/3 = 3 groups, 6 give 2, and 0 give 0.
	 */
	public int getReadingCount(int initCount){
		return (initCount + GNUM - 1)/GNUM;
	}
	
	/**
	 * 显示图书评论
	 */
	private void setShowComment(List<Map<String, Object>> booksList){
		// Flags all three books of a group with showComment = 1 when any of them has a
		// bookCommentId above 0, so a group of three is shown together.
		int bookSize = booksList.size();
		for(int i=0;i<getReadingCount(bookSize);i++){
			int index_0 = i*GNUM+0;
			int index_1 = i*GNUM+1;
			int index_2 = i*GNUM+2;
			
			// Stops at the first group with fewer than three books. For 7 books, group 2 would
			// need index 7 and 8, so book 6 is never flagged.
			if(index_0 >= bookSize || index_1 >= bookSize || index_2 >= bookSize){
				break;
			}
			
			Map<String, Object> vMap_0 = booksList.get(index_0);
			Map<String, Object> vMap_1 = booksList.get(index_1);
			Map<String, Object> vMap_2 = booksList.get(index_2);
			
			int bookCommentId_0 = JsonUtil.getItemInt(vMap_0, "bookCommentId");
			int bookCommentId_1 = JsonUtil.getItemInt(vMap_1, "bookCommentId");
			int bookCommentId_2 = JsonUtil.getItemInt(vMap_2, "bookCommentId");
			if(bookCommentId_0 > 0 || bookCommentId_1 > 0 || bookCommentId_2 > 0){
				vMap_0.put("showComment", 1);
				vMap_1.put("showComment", 1);
				vMap_2.put("showComment", 1);
			}
		}
	}
	
	/**
	 * 点赞
	 */
	private void vote(final Map<String,Object>item, final View v) {
		// Toggles the current state: vote 0 sends 1, any other value sends 0.
		final int vote = JsonUtil.getItemInt(item, "vote") == 0 ? 1 : 0;
		final int pk = JsonUtil.getItemInt(item, "pk");
		String url = "http://api.service.example:83/Reading.svc/vote/" + MainActivity.userId+ "/10/"+pk + "/"+ vote;
		JsonObject jsonObject = new JsonObject();

		XutilsHttpClient.sendHttpJson(v.getContext(),
				HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (v.getContext() != null) {
							Map<String, Object> resultMap = JsonUtil.jsonToMap(arg0.result);
							if (resultMap != null) {
								String resultCode = "" + resultMap.get("M");
								if (resultCode.equals("1001")) {
									String resultValue = "" + resultMap.get("J");
									if (resultValue.equals("-1")) {
										CustomToast.showWorningToast(v.getContext(),"点赞失败！");
									} else {
										// On success J holds the new vote total, which is written
										// into the item and shown at once. getSingleReading then
										// reloads the header, including the vote-user avatars.
										int voteCount = Integer.parseInt(resultValue);
										item.put("vote", vote);
										item.put("voteCount", voteCount);
										setZanStyle(vote);
										tvZan.setText(getLimitNumber(voteCount));
										getSingleReading();
										// Most notices are keyed by the record's pk, but the
										// grade-level notice uses readingId.
										ReadingFragment.sendOneRefreshCommentChange(v.getContext(),1,pk);
										UserReadingDynamicsActivity.sendSingleRefReadingDynamicChange(activity, 1, pk);
										OtherPersonReadedBooksActivity.sendSingleReadingRecordChange(activity, 1, pk);
										SingleGradeReadingsWithLevelActivity.sendOneGradeReadingLevel(activity,readingId);
										if(ReadRecordActivity.readRecordActivity != null){
											ReadRecordActivity.readRecordActivity.getSingleReading(pk);
										}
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

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						if (v.getContext() == null) {

						}
					}

				});
	}
	
	/**
	 * Turns a count into label text: 0 gives an empty label, 42 gives "42", 1000 or more gives
	 * "999+".
	 */
	private String getLimitNumber(int number){
		return number == 0?"":(number > 999 ? "999+":number+"");
	}
	
	/**
	 * Chooses the thumb icon: the first drawable for vote 0, the second for any other value.
	 */
	private void setZanStyle(int vote){
		tvZan.setCompoundDrawablesWithIntrinsicBounds(tvZan.getResources().getDrawable(vote== 0?R.drawable.act_thumb_up_n:R.drawable.act_thumb_up_s),  
				null, null, null);  
	}
	
	private void setReplyNum(int replyCount){
		tvReply.setText(getLimitNumber(replyCount));
	}
	
	/**
	 * Hides all six avatar slots first, then shows one slot per vote user in order, so a shorter
	 * list leaves no old avatars behind. The divider follows the visibility of llVoteCount.
	 */
	private void zanUserInfo(Map<String, Object> map) {
		String voteUserArrayJson = JsonUtil.getItemString(map,"voteUserArrayJson");
		List<Map<String, Object>> voteUserList = JsonUtil.jsonToList(voteUserArrayJson);
		boolean hasVoteUser = voteUserList != null && voteUserList.size() > 0;
		llVoteCount.setVisibility(hasVoteUser?View.VISIBLE:View.GONE);
		vHead.findViewById(R.id.llVoteCountLine).setVisibility(llVoteCount.getVisibility());
		vHead.findViewById(R.id.llZanUser1).setVisibility(View.GONE);
		vHead.findViewById(R.id.llZanUser2).setVisibility(View.GONE);
		vHead.findViewById(R.id.llZanUser3).setVisibility(View.GONE);
		vHead.findViewById(R.id.llZanUser4).setVisibility(View.GONE);
		vHead.findViewById(R.id.llZanUser5).setVisibility(View.GONE);
		vHead.findViewById(R.id.llZanUser6).setVisibility(View.GONE);
		if (hasVoteUser) {
			tvMore.setVisibility(View.VISIBLE);
			// Users beyond the sixth get no slot, because getVoteImageView returns null for
			// positions above 6 and they are skipped.
			for (int i = 0; i < voteUserList.size(); i++) {
				Map<String, Object> vMap = voteUserList.get(i);
				ImageView vUserHead = getVoteImageView(i + 1);
				if (vUserHead != null) {
					HImageLoader.displayImage(HImageLoader.getHeadUrl(
							JsonUtil.getItemInt(vMap, "userId"),
							JsonUtil.getItemString(vMap, "picture")),vUserHead, HImageLoader.createOptions(0, 0));
					vUserHead.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Maps a 1-based position to its avatar view and makes its container visible. Any value
	 * outside 1 to 6 returns null and shows nothing.
	 */
	private ImageView getVoteImageView(int type) {
		ImageView vUserHead = null;
		if (type >= 1 && type <= 6) {
			switch (type) {
			case 1:
				vUserHead = (ImageView) setZanUserVisible(R.id.llZanUser1,R.id.ivZanUser1);
				break;
			case 2:
				vUserHead = (ImageView) setZanUserVisible(R.id.llZanUser2,R.id.ivZanUser2);
				break;
			case 3:
				vUserHead = (ImageView) setZanUserVisible(R.id.llZanUser3,R.id.ivZanUser3);
				break;
			case 4:
				vUserHead = (ImageView) setZanUserVisible(R.id.llZanUser4,R.id.ivZanUser4);
				break;
			case 5:
				vUserHead = (ImageView) setZanUserVisible(R.id.llZanUser5,R.id.ivZanUser5);
				break;
			case 6:
				vUserHead = (ImageView) setZanUserVisible(R.id.llZanUser6,R.id.ivZanUser6);
				break;
			}
		}
		return vUserHead;
	}
	
	/**
	 * 设置可见性并且返回图片View
	 */
	private View setZanUserVisible(int allId, int imgId) {
		// The container has to be shown separately from the image, because zanUserInfo hides the
		// containers before each fill.
		vHead.findViewById(allId).setVisibility(View.VISIBLE);
		return vHead.findViewById(imgId);
	}
}
