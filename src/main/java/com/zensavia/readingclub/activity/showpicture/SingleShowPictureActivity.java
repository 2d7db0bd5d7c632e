/*
 * Shows one show picture with its author header and a paged list of comments, and lets the user
 * comment, delete their own comments, vote, follow the author, share, report, and swipe sideways
 * to neighbouring pictures. onCreate reads the picture id and an optional browsing list from the
 * Intent. getShowPicture then fetches the picture into singleMap and binds the header, and only
 * after that calls queryComment, so singleMap is filled before counts, votes or follow state are
 * touched. Most handlers act on a response only when its M field is "1001", and list payloads
 * arrive in J as Base64-encoded GZIP'd JSON. A horizontal fling finds the current entry in
 * mListShowPictrues by pk, slides rlAnimationContent away, swaps mShowPictureId and reloads
 * everything through getShowPicture.
 */
package com.zensavia.readingclub.activity.showpicture;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ActivityEvent;
import com.zensavia.readingclub.activity.base.CommentView;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.adapter.ReCommentItemAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.ScreenshotUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 
 * 类描述: 展示图
 */
public class SingleShowPictureActivity extends PullToRefreshBottomLoadActivity
implements ActivityEvent, GestureDetector.OnGestureListener{

	/**
	 * Static handle to the open instance. It is set in onCreate only when a valid picture id
	 * arrived, and cleared in onDestroy, so it is null whenever no such screen is alive.
	 */
	public static SingleShowPictureActivity singleShowPictureActivity;

	private ReCommentItemAdapter mAdapter;
	/**
	 * Id of the picture on screen. -1 means none was passed, and onCreate then finishes at once. A
	 * swipe replaces it with the pk of the neighbouring list entry.
	 */
	private int mShowPictureId = -1;

	/**
	 * Reply target for new comments. Both 0 and -1 mean a plain comment. Tapping a comment body
	 * sets it together with atUserName, and a swipe resets it to 0 and "".
	 */
	private int atUserId = 0;
	private String atUserName;

	private ImageView ivRight;
	/**
	 * Single popup slot reused for the more menu, the report reasons and the delete prompt.
	 * dismissPopup closes and nulls it before the report and delete popups are built.
	 */
	private SingleChoosePopup mSingleChoosePopup;//right btn

	private CommentView mCommentView;
	private EditText inputTextET;

	private View vHead;
	private ImageView ivShowPicture;
	private ImageView ivHead;
	private TextView tvName;
	private TextView tvContent;
	private TextView tvDate;
	private TextView tvRate;
	private TextView tvReply;
	private Button btnAttion;
	private RelativeLayout rlAnimationContent;

	/**
	 * Row for the current picture, taken from the first element of the getShowPicture result.
	 * vote, voteCount, followFlag and commentCount are rewritten in place after successful calls
	 * so the header redraws without a refetch. It is null until the first fetch succeeds.
	 */
	private Map<String, Object> singleMap;//展示图
	
	/**
	 * mActivityId and mSelectType only go into the loadMorePictures URL. mPictureCount is the
	 * total count passed in and bounds how far paging may go.
	 */
	private int mActivityId = 0;//活动
	private int mSelectType = 0;
	private int mPictureCount = 0;
	/**
	 * Browsing list parsed from jsonShowPictures. It stays null when that extra is empty, and both
	 * swipe handlers then return without doing anything.
	 */
	private List<Map<String,Object>> mListShowPictrues;
	private String mJsonShowPictures = "";
	
	private GestureDetector detector;
    /**
     * Minimum travel, compared directly against raw MotionEvent coordinates in onFling.
     */
    protected static final float FLIP_DISTANCE = 50;//滑动

    private RelativeLayout rlNavHead = null;
	/**
	 * Opens a single picture without a browsing list, so swipes on that screen have no effect.
	 */
	public static void launch(Context cxt,int showPictureId,int at_user_id, String at_user_name) {
		Intent intent = new Intent(cxt, SingleShowPictureActivity.class);
		intent.putExtra("showPictureId", showPictureId);
		intent.putExtra("atUserId", at_user_id);
		intent.putExtra("atUserName", at_user_name);
		cxt.startActivity(intent);
	}
	
	/**
	 * Opens a picture inside a browsable set. jsonShowPictures is the already-loaded list, and
	 * activityId, selectType and pictureCount let further pages be requested when the user swipes
	 * past its end.
	 */
	public static void launch(Context cxt,int pictureId,int at_user_id, String at_user_name, int activityId, int selectType, int pictureCount, String jsonShowPictures) {
		Intent intent = new Intent(cxt, SingleShowPictureActivity.class);
		intent.putExtra("showPictureId", pictureId);
		intent.putExtra("atUserId", at_user_id);
		intent.putExtra("atUserName", at_user_name);
		intent.putExtra("activityId", activityId);
		intent.putExtra("selectType", selectType);
		intent.putExtra("pictureCount", pictureCount);
		intent.putExtra("jsonShowPictures", jsonShowPictures);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_reply);
		mHaveTitleView = false;

		Intent intent = getIntent();
		mShowPictureId = intent.getIntExtra("showPictureId", mShowPictureId);
		// The detector is created before the id check, so dispatchTouchEvent and onTouchEvent
		// always find it non-null.
		detector = new GestureDetector(this, this);
		// Without an id nothing can be loaded, so the screen closes before any view is wired or
		// the static handle is set.
		if(mShowPictureId == -1){
			finish();
		}else{

			rlNavHead = (RelativeLayout) findViewById(R.id.rlNavHead);
			ivRight = (ImageView) findViewById(R.id.title_right);
			ivRight.setVisibility(View.VISIBLE);
			ivRight.setImageResource(R.drawable.barbuttonicon_more);
			ivRight.setOnClickListener(this);
			//head
			vHead = LayoutInflater.from(this).inflate(R.layout.header_single_show_picture, null);
			// The header is added before setAdapter below; older Android ListView versions only
			// accept headers in that order.
			mLoadListView.addHeaderView(vHead);

			ivShowPicture = (ImageView) vHead.findViewById(R.id.ivShowPicture);
			ivHead = (ImageView) vHead.findViewById(R.id.ivHead);
			tvName = (TextView) vHead.findViewById(R.id.tvName);
			tvContent = (TextView) vHead.findViewById(R.id.tvContent);
			tvDate = (TextView) vHead.findViewById(R.id.tvDate);
			tvRate = (TextView) vHead.findViewById(R.id.tvRate);
			tvReply = (TextView) vHead.findViewById(R.id.tvReply);
			btnAttion = (Button) vHead.findViewById(R.id.btnAttion);

			ivHead.setOnClickListener(this);
			tvName.setOnClickListener(this);
			tvRate.setOnClickListener(this);
			tvReply.setOnClickListener(this);
			btnAttion.setOnClickListener(this);

			singleShowPictureActivity = this;

			atUserId = intent.getIntExtra("atUserId", atUserId);
			atUserName = intent.getStringExtra("atUserName");
			mActivityId = intent.getIntExtra("activityId", mActivityId);
			mSelectType = intent.getIntExtra("selectType", mSelectType);
			mPictureCount = intent.getIntExtra("pictureCount", mPictureCount);
			mJsonShowPictures = intent.getStringExtra("jsonShowPictures");	
			// An empty or missing extra leaves mListShowPictrues null, which disables swiping.
			if(!TextUtils.isEmpty(mJsonShowPictures)){
				mListShowPictrues = JsonUtil.jsonToList(mJsonShowPictures);
			}
			inputTextET = (EditText) findViewById(R.id.et);
			inputTextET.setHintTextColor(getResources().getColor(R.color.light_gray));
			mAdapter = new ReCommentItemAdapter();

			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);

			mCommentView = new CommentView(findViewById(R.id.view_comment));
			rlAnimationContent = (RelativeLayout) findViewById(R.id.rlAnimationContent);

			// Opens the comment box and soft keyboard immediately, with the reply target taken
			// from the Intent. args[0] is ignored by onShowCommentView.
			onShowCommentView(mCommentView.getEt(),atUserId,atUserName);

			// Runs last because its callbacks use the adapter, header views and rlAnimationContent
			// set up above.
			getShowPicture();
		}
	}

	@Override
	protected void onDestroy() {
		singleShowPictureActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		// Clicks are acted on only while ExitUtil reports this activity as the current page.
		if (ExitUtil.getInstance().isCurrentPage(this)) {
			switch (v.getId()) {
			case R.id.tvName:
			case R.id.ivHead:
				OtherPersonActivity.launch(this,JsonUtil.getItemInt(singleMap, "userId"));
				break;
			case R.id.title_right:
				// rlAnimationContent is GONE while a swiped-to picture is loading, so the more
				// menu cannot be opened until a load finishes.
				if (rlAnimationContent.getVisibility() != View.GONE) {
					mSingleChoosePopup = new SingleChoosePopup(SingleShowPictureActivity.this);
					mSingleChoosePopup.setData(null, new String[] { "分享","举报" },
							true, new View.OnClickListener() {
						@Override
						public void onClick(View itemView) {
							// The popup tags each row with its index. 0 shares the picture, 1
							// opens the report reasons anchored at the clicked title button.
							Object object = itemView.getTag(R.id.tag_id);
							if (object != null && object instanceof Integer) {
								int type = Integer.parseInt(object.toString());
								if(type==0){//分享
									shareShowPicture();
								}else if(type == 1){//举报
									showReportWindow(v);
								}
							}
						}
					});
					mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
				}
				break;
			case R.id.tvReply:
				showSoftInput(inputTextET);
				break;
			case R.id.btnAttion:
				addFollow();
				break;
			case R.id.tvRate:
				addVote();
				break;
			}
		}
	}
	
	/**
	 * Lists the reasons from array_report. The tapped index is shifted up by one before it is
	 * sent; for example, the third reason (index 2) is reported as type 3.
	 */
	protected void showReportWindow(final View root) {

		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(
				SingleShowPictureActivity.this);
		String title = "选择原因";
		String[] dt = getResources().getStringArray(R.array.array_report);
		if (dt != null) {
			mSingleChoosePopup.setData(title, dt, true,
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object object = v.getTag(R.id.tag_id);
					if (object != null && object instanceof Integer) {
						int type = Integer
								.parseInt(object.toString());
						int intReportType = type+1;
						reportAction(intReportType);
					}
				}
			});
			mSingleChoosePopup.showAtLocation(root,
					Gravity.NO_GRAVITY, 0, 0);
		}
	}
	
	//分享展示图
	private void shareShowPicture(){
		// The forward count request is sent without waiting for its answer. The screenshot is then
		// built from the header view and the nav bar.
		increaseShowPictureForwardCount();
		ScreenshotUtil.shareBookComment(activity, vHead, rlNavHead);
	}

	/**
	 * Requires singleMap to be filled. It loads the avatar and the picture, fills the text fields,
	 * and then applies vote, comment and follow state.
	 */
	private void bindHead(){

		int userId = JsonUtil.getItemInt(singleMap, "userId");
		//头像
		HImageLoader.displayImage(HImageLoader.getHeadUrl(userId,JsonUtil.getItemString(singleMap, "userPicture")), ivHead,HImageLoader.createOptions(0,0));
		//展示图
		int frontCoverWidth = JsonUtil.getItemInt(singleMap,"pictureWidth");
		int frontCoverHeight = JsonUtil.getItemInt(singleMap,"pictureHeight");
		// Display size is derived from the picture's stored width and height, and that size is put
		// into the image URL so a scaled image is requested.
		Map<String,Object> mapBookSize = SystemUtils.computeBigPictureSize(frontCoverWidth,frontCoverHeight);
		HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(singleMap, "picture"),JsonUtil.getItemInt(mapBookSize, "width"),JsonUtil.getItemInt(mapBookSize, "height")), ivShowPicture,HImageLoader.createOptions(0,0));
		tvName.setText(JsonUtil.getItemString(singleMap, "userName"));
		tvContent.setText(JsonUtil.getItemString(singleMap, "content"));
		// Keeps only the first ten characters of createTime, so the server value must be at least
		// ten characters long.
		tvDate.setText(JsonUtil.getItemString(singleMap, "createTime").substring(0,10));

		setVoteResult();
		setCommentCount();
		// The follow button is hidden on the user's own pictures, and follow state is applied only
		// for other users.
		btnAttion.setVisibility(MainActivity.isLocalUser(userId) ? View.GONE : View.VISIBLE);
		if(!MainActivity.isLocalUser(userId)){
			setSelected(JsonUtil.getItemInt(singleMap,"followFlag") == 1);
		}
	}


	/**
	 * Switches the follow button between the followed look and the red "+follow" look.
	 */
	private void setSelected(boolean isSelected){
		btnAttion.setBackgroundResource(isSelected?R.drawable.xml_border_bg9:R.drawable.xml_border_bg8);
		btnAttion.setText(isSelected?"已关注":"＋关注");
		btnAttion.setTextColor(getResources().getColor(isSelected?R.color.text_light_gray:R.color.red));
	}

	private void setVoteResult(){
		int voteCount = JsonUtil.getItemInt(singleMap, "voteCount");
		int vote = JsonUtil.getItemInt(singleMap, "vote");
		// A zero count shows empty text instead of "0". vote 0 uses the grey thumb icon, and any
		// other value uses the filled one.
		tvRate.setText(voteCount ==0?"":voteCount+ "");
		tvRate.setCompoundDrawablesWithIntrinsicBounds(tvRate.getResources().getDrawable(vote==0?R.drawable.good_d:R.drawable.good), null, null, null);
	}

	private void setCommentCount(){
		int commentCount = JsonUtil.getItemInt(singleMap, "commentCount");
		tvReply.setText(commentCount ==0?"":commentCount+ "");
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads comments from offset 0 and replaces the list.
		queryComment(false);
	}

	@Override
	public void onBottomLoad(ListView lv) {
		// A bottom load appends the next page, starting at the number of comments already shown.
		queryComment(true);
	}


	/**
	 * A tap on a comment body makes that comment's author the reply target and reopens the comment
	 * box. A tap elsewhere offers deletion, but only when the comment's userId matches the
	 * logged-in user, compared as strings.
	 */
	public void itemClickAction(Map<String, Object> map, boolean isClickCellBody) {

		int  userId = JsonUtil.getItemInt(map, "userId");

		if(isClickCellBody){
			atUserId = userId;
			atUserName = JsonUtil.getItemString(map, "userName");
			setInputHint();
			//评论框弹出
			onShowCommentView(mCommentView.getEt(),atUserId,atUserName);
		}else{
			//如果用户是本人删除评论
			if(MainActivity.userId .equals(userId + "")){
				showDeleteWindow(map,inputTextET);
			}
		}
	}

	/**
	 * Only a popup that is still showing is dismissed and dropped. A hidden one stays referenced
	 * until it is replaced.
	 */
	private void dismissPopup() {
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}
	
	private void setInputHint(){

		// Both 0 and -1 mean there is no reply target, so the hint stays a plain reply.
		if(atUserId==0 || atUserId == -1){
			inputTextET.setHint("回复");	
		}else{
			inputTextET.setHint("回复"+atUserName);
		}
	}

	/**
	 * 删除评论
	 */
	private void showDeleteWindow(final Map<String, Object> map,final View root) {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(SingleShowPictureActivity.this);

		// A single row rendered as red HTML text. Its index 0 triggers delComment for the comment
		// map that was passed in.
		String[] dt ={"<font color=\"#FF5A60\">删除</font>"};
		String title = null;
		mSingleChoosePopup.setData(title, dt, true,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object object = v.getTag(R.id.tag_id);
				if (object != null && object instanceof Integer) {
					int type = Integer.parseInt(object.toString());
					if(type==0){//删除
						delComment(map);
					}
				}
			}
		});
		mSingleChoosePopup.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
	}

	@Override
	public void onCommentBackBtnClick() {
		// 隐藏软件输入框
		hideSoftInput(mCommentView.getEt());
		// Clears the draft after hiding the keyboard, so a cancelled reply does not linger.
		mCommentView.getEt().setText("");
	}

	@Override
	public void onShowCommentView(Object... args) {
		//	显示软件输入框
		showSoftInput(mCommentView.getEt());
		// args[1] must be an Integer user id and args[2] a String name. Missing entries fall back
		// to 0 and "".
		mCommentView.setTxt(
				"",
				args.length > 1 ? (Integer) args[1] : 0,
						args.length > 2 ? (String) args[2] : "");
	}

	@Override
	public void onCommentBtnClick(Object... args) {
		// 隐藏软件输入框
		hideSoftInput(mCommentView.getEt());
		if (args != null) {
			// Here args[1] must be a Long, not an Integer. A missing text becomes "", which
			// onCommentButtonClicked rejects with the empty-content warning.
			onCommentButtonClicked(
					args.length > 1 ? (Long) args[1] : 0,
							args.length > 2 ? (String) args[2] : "");
		}	
	}

	/**
	 * The comment data object is serialized to a string and nested under "J", with "C" set to 0.
	 * On success the draft is cleared, commentCount is raised by one locally, and comments reload
	 * from the start so the new one appears.
	 */
	private void onCommentButtonClicked(long at_user_id, String inputText) {
		if (TextUtils.isEmpty(inputText)) {
			CustomToast.showWorningToast(this, "评论内容为空");
			return;
		}
		JsonObject jsonObject = new JsonObject();
		JsonObject jsonObjectData = new JsonObject();
		jsonObjectData.addProperty("object_type", 14);//展示图类型14
		jsonObjectData.addProperty("object_id", mShowPictureId);
		jsonObjectData.addProperty("user_id", MainActivity.userId);
		jsonObjectData.addProperty("at_user_id", at_user_id);
		jsonObjectData.addProperty("content",inputText);
		jsonObject.addProperty("J",jsonObjectData.toString());
		jsonObject.addProperty("C",0);
		final String url = "http://api.service.example:83/Reading.svc/postComment";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Each callback returns early when the inherited activity field is null, so no
				// view or dialog is touched in that state.
				if(activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> mapResult = JsonUtil.jsonToMap(responseInfo.result);
				if(mapResult!=null){
					String M = mapResult.get("M") + "";
					String J = mapResult.get("J") + "";
					if(!M.equals("1001")){
						CustomToast.showWorningToast(activity, "请求失败");
					}else{
						// Inside a "1001" response, J "-1" marks a rejected comment.
						if(J.equals("-1")){
							CustomToast.showWorningToast(activity, "评论失败");
						}
						else{
							CustomToast.showRightToast(activity, "评论成功");
							onCommentBackBtnClick();
							singleMap.put("commentCount", JsonUtil.getItemInt(singleMap, "commentCount")+1);
							setCommentCount();
							onRefresh();
						}
					}
				}
			}

			@Override
			public void onStart() {
				if(activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity == null)
					return;
				dialog.dismiss();
			}
		} );
	}


	/**
	 * 获取展示图
	 */
	private void getShowPicture() {
		// Scrolls back to the header first, so a newly swiped-to picture is shown from the top.
		mLoadListView.setSelection(0);

		String url = "http://api.service.example:83/ShowPicture.svc/getShowPictureInfo/"+MainActivity.userId+"/"+mShowPictureId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> mapResult = JsonUtil.jsonToMap(responseInfo.result);
				if(mapResult != null){
					String M = mapResult.get("M") + "";
					if(M.equals("1001")){
						String J = mapResult.get("J") +"";
						// J carries Base64 text of GZIP'd UTF-8 JSON. It is decoded, inflated and
						// parsed into a list, and only its first row is used.
						byte[] b = Base64.decode(J);
						String json = MessageGZIP.uncompressToString(b, "UTF-8");
						List<Map<String, Object>> list = JsonUtil.jsonToList(json);
						if(list != null && list.size() != 0){
							singleMap = list.get(0);
							// Comments are queried only after the header is bound, because later
							// comment actions read and update singleMap.
							bindHead();
							queryComment(false);
						}else {
							// An empty list, a failed M, an unparsable response or a network
							// failure each make rlAnimationContent visible again, so a swipe never
							// leaves the content hidden.
							rlAnimationContent.setVisibility(View.VISIBLE);
						}
					}else{
						rlAnimationContent.setVisibility(View.VISIBLE);
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				}else{
					rlAnimationContent.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onStart() {
				if(activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity == null)
					return;
				rlAnimationContent.setVisibility(View.VISIBLE);
				dialog.dismiss();
			}
		} );
	}


	/**
	 * 	获取评论
	 * @param isLoadMore
	 */
	private void queryComment(final boolean isLoadMore) {

		// Pages hold 10 comments. For a load-more with 20 comments shown, start is 20 and the URL
		// asks for rows 20 onward.
		int start = 0;
		if (isLoadMore) {
			start = mAdapter.getCount();
		}
		String url = "http://api.service.example:83/Reading.svc/queryComment/"+MainActivity.userId+"/"+14+"/"+mShowPictureId+"/"+start+"/"+10;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity == null)
					return;
				// The pull or bottom indicator is ended first, whatever the response contains.
				endLoad(true);
				dialog.dismiss();

				Map<String, Object> mapResult = JsonUtil.jsonToMap(responseInfo.result);
				if(mapResult != null){
					String M = mapResult.get("M") + "";
					if(M.equals("1001")){
						String J = mapResult.get("J") +"";
						byte[] b = Base64.decode(J);
						String json = MessageGZIP.uncompressToString(b, "UTF-8");
						List<Map<String, Object>> list = JsonUtil.jsonToList(json);

						// Only a fresh load clears the adapter, while load-more appends to it.
						if(!isLoadMore){
							mAdapter.clear(mLoadListView);
						}
						mAdapter.setData(list);
						// A full page of 10 or more keeps bottom loading enabled. A shorter page,
						// such as 7 rows, or a null list ends paging.
						mLoadListView.hasMoreLoad(list != null && list.size() >= 10);	
						rlAnimationContent.setVisibility(View.VISIBLE);
					}else{
						rlAnimationContent.setVisibility(View.VISIBLE);
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				}else{
					rlAnimationContent.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onStart() {
				if(activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity == null)
					return;
				rlAnimationContent.setVisibility(View.VISIBLE);
				endLoad(false);
				dialog.dismiss();
			}
		} );
	}


	/**
	 * 删除评论
	 * @param map
	 */
	private void delComment(final Map<String, Object> map) {

		// The comment is addressed by its own pk, not by the picture id.
		String url = "http://api.service.example:83/Reading.svc/deleteComment/"+JsonUtil.getItemInt(map, "pk");
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> mapResult = JsonUtil.jsonToMap(responseInfo.result);
				if(mapResult != null){
					String M = mapResult.get("M") + "";
					if(!M.equals("1001")){
						CustomToast.showWorningToast(activity, "请求失败！");
					}else{
						String J = mapResult.get("J") +"";
						if("-1".equals(J)){
							CustomToast.showWorningToast(activity, "删除失败！");
						}else{
							CustomToast.showRightToast(activity, "已删除");
							// On success the row is removed locally and the count drops by one,
							// never below zero, with no reload from the server.
							mAdapter.removeItem(map);
							mAdapter.notifyDataSetChanged();
							int commentCount = JsonUtil.getItemInt(singleMap, "commentCount");
							singleMap.put("commentCount", commentCount>0?commentCount-1:0);
							setCommentCount();
						}
					}
				}
			}

			@Override
			public void onStart() {
				if(activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity == null)
					return;
				dialog.dismiss();
			}
		} );
	}
	
	/**
	 * 举报
	 * 
	 * @param reportType
	 */
	private void reportAction(int reportType) {

		// The path carries the reporting user, the picture and the 1-based reason.
		String url = "http://api.service.example:83/ShowPicture.svc/reportShowPicture/"
				+ MainActivity.userId + "/" + mShowPictureId + "/"
				+ reportType;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> mapResult = JsonUtil
								.jsonToMap(responseInfo.result);
						if (mapResult != null) {
							String M = mapResult.get("M") + "";
							if (!M.equals("1001")) {
								CustomToast.showWorningToast(activity,
										"请求失败！");
							} else {
								// J "1" means the report was accepted. Both outcomes are shown
								// with the warning toast style.
								String J = mapResult.get("J") + "";
								CustomToast.showWorningToast(activity,
										J.equals("1") ? "举报成功！" : "举报失败！");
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
					public void onFailure(HttpException error,
							String msg) {
						if (activity == null)
							return;
						dialog.dismiss();
					}
				});
	}


	/**
	 * 赞
	 */
	private void addVote(){
		// The request sends the opposite of the current vote. For example, with vote 1 and
		// voteCount 5 it sends 0, and on success stores vote 0 and voteCount 4.
		int vote = JsonUtil.getItemInt(singleMap, "vote");
		final int voteResult = vote==0?1:0;

		String url = "http://api.service.example:83/Reading.svc/vote/"+MainActivity.userId+"/"+14+"/"+mShowPictureId+"/"+voteResult;
		final Dialog dialog = Const.createAnimationDailog(activity);
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> mapResult = JsonUtil.jsonToMap(responseInfo.result);
				if(mapResult != null){
					String M = mapResult.get("M") +"";
					String J = mapResult.get("J") +"";
					if(M.equals("1001")){
						// J "-1" is treated as failure, and any other J applies the toggle
						// locally.
						if("-1".equals(J)){
							CustomToast.showWorningToast(activity, "请求失败！");
						}else{
							singleMap.put("vote", voteResult);
							singleMap.put("voteCount", JsonUtil.getItemInt(singleMap, "voteCount")+(voteResult==1?1:-1));
							setVoteResult();
							CustomToast.showRightToast(activity, voteResult==1? "已赞":"已取消");
						}
					}else{
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				}
			}

			@Override
			public void onStart() {
				if(activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity == null)
					return;
				dialog.dismiss();
			}
		} );
	}
	
	/**
	 * 关注/取消关注
	 */
	private void addFollow(){
		
		// followFlag is captured before the request, so the stored value is flipped relative to
		// the state at tap time. The URL sends 1 to follow and 0 to unfollow.
		final int followFlag = JsonUtil.getItemInt(singleMap,"followFlag");
		JsonObject jsonObject = new JsonObject();
		String url = "http://api.service.example:83/Reading.svc/follow/"+MainActivity.userId+"/"+JsonUtil.getItemInt(singleMap, "userId")+"/"+(followFlag == 0?1:0);//get
		final Dialog dialog = Const.createAnimationDailog(activity);
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> mapResult = JsonUtil.jsonToMap(responseInfo.result);
				if(mapResult != null){
					String M = mapResult.get("M") + "";
					String J = mapResult.get("J") +"";
					if(!M.equals("1001")){
						CustomToast.showWorningToast(activity, "请求失败");
					}else{
						// Only J "1" applies the change. Any other J leaves the button unchanged
						// without a message.
						if(J.equals("1")){
							int result = followFlag == 0? 1:0;
							singleMap.put("followFlag",result);
							setSelected(result == 1);
						}
					}
				}
			}

			@Override
			public void onStart() {
				if(activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity == null)
					return;
				dialog.dismiss();
			}
		} );
	}
			
	/**
	 * 增加展示图转发次数
	 */
	private void increaseShowPictureForwardCount() {
		// Counter-only request without a loading dialog. Its response is parsed and then
		// discarded.
		JsonObject jsonObject = new JsonObject();
		String url = "http://api.service.example:83/ShowPicture.svc/increaseShowPictureForwardCount/"
				+ MainActivity.userId + "/" + mShowPictureId;
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						JsonUtil.jsonToMap(responseInfo.result);
					}

					@Override
					public void onStart() {
						if (activity == null)
							return;
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						if (activity == null)
							return;
					}
				});
	}
	
		@Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
	        // Every touch goes through the gesture detector first. Since the listener methods here
	        // return false, the detector only watches for flings while super still delivers the
	        // events to the list and buttons.
	        return (detector != null && detector.onTouchEvent(ev)) || super.dispatchTouchEvent(ev);
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        return detector.onTouchEvent(event);
	    }

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
	        // A fling that moves more than 50 vertically is ignored, so list scrolling does not
	        // flip pictures. For example, a move from x 300 to x 200 with a y change of 10 goes to
	        // the next picture, and a move from x 200 to x 300 goes to the previous one.
	        if (e1.getY() - e2.getY() > FLIP_DISTANCE || e2.getY() - e1.getY() > FLIP_DISTANCE) {
	            return false;
	        } else if (e1.getX() - e2.getX() > FLIP_DISTANCE) {//向左滑动

	        	getNextShowPictrueData();

	        } else if (e2.getX() - e1.getX() > FLIP_DISTANCE) {//向右滑动

	        	getLastShowPictrueData();
	        }
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
	    /**
	     * If the current pk is not in the list, the index is -1 and the else branch slides to
	     * entry 0. At the last loaded entry it either warns, when at least mPictureCount entries
	     * are loaded, or fetches the next page.
	     */
	    private void getNextShowPictrueData(){

	    	if(mListShowPictrues == null || mListShowPictrues.size() == 0){
	    		return;
	    	}
	    	int vCurrentIndex = getPicturesIndex();
	    	if(vCurrentIndex + 1 == mListShowPictrues.size()){
	    		if(mListShowPictrues.size() >= mPictureCount){
	    			CustomToast.showWorningToast(activity, "已经是最后一张");
	    		}
	    		else{
	    			loadMorePictures();
	    		}
	    	}
	    	else{
	    		int vNextIndex = vCurrentIndex+1;	    		
	    		if(vNextIndex < mListShowPictrues.size()){
	    			// Slides the content left by a full screen width before loading the next
	    			// entry.
	    			slideview(0,-DipUtil.getScreenWidth(),vNextIndex);
	    		}
	    	}
	    }

	    /**
	     * An index of 0, or -1 when the current pk is not in the list, shows the first-picture
	     * warning instead of moving.
	     */
	    private void getLastShowPictrueData(){
	    	
	    	if(mListShowPictrues == null || mListShowPictrues.size() == 0){
	    		return;
	    	}

	    	int vCurrentIndex = getPicturesIndex();
	    	if(vCurrentIndex <= 0){
	    		CustomToast.showWorningToast(activity, "已经是第一张");
	    	}
	    	else{
	    		int vLastIndex = vCurrentIndex - 1;
	    		if(vLastIndex < mListShowPictrues.size()){
	    			// Slides right by a full screen width before loading the previous entry.
	    			slideview(0,DipUtil.getScreenWidth(),vLastIndex);
	    		}
	    	}
	    }
	    
	    /**
	     * Requests the next 10 pictures, starting at the number already loaded, appends them, and
	     * then advances one step from the current index just as a normal left swipe would.
	     */
	    private void loadMorePictures() {

			String url = "http://api.service.example:83/ShowPicture.svc/queryShowPicture/"+MainActivity.userId+"/"+mActivityId+"/"+mSelectType+"/"+mListShowPictrues.size()+"/"+10;
			JsonObject jsonObject = new JsonObject();
			final Dialog dialog = Const.createAnimationDailog(SingleShowPictureActivity.this);
			XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,jsonObject.toString(),new RequestCallBack<String>() {
				@Override
				public void onSuccess(final ResponseInfo<String> responseInfo) {

					if(SingleShowPictureActivity.this == null) return;				
					
					dialog.dismiss();
					Map<String, Object> mapResult = JsonUtil.jsonToMap(responseInfo.result);
					if(mapResult != null){
						String M = mapResult.get("M") + "";
						if(M.equals("1001")){
							String J = mapResult.get("J") +"";
							byte[] b = Base64.decode(J);
							String json = MessageGZIP.uncompressToString(b, "UTF-8");
							List<Map<String,Object>> minShowPictrues = JsonUtil.jsonToList(json);
							mListShowPictrues.addAll(minShowPictrues);
							int vCurrentIndex = getPicturesIndex();
				    		int vNextIndex = vCurrentIndex+1;	    		
				    		// If the page came back empty, the list has not grown and no slide
				    		// happens.
				    		if(vNextIndex < mListShowPictrues.size()){
				    			slideview(0,-DipUtil.getScreenWidth(),vNextIndex);
				    		}
						}else{
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}

				@Override
				public void onStart() {
					if(activity == null) return;
					dialog.show();
				}

				@Override
				public void onFailure(HttpException cause, String error) {
					if(activity == null) return;
					dialog.dismiss();
				}

			} );
		}
	    
	    /**
	     * Linear search matching each entry's pk against mShowPictureId. It returns the first
	     * match, or -1 when none matches.
	     */
	    private int getPicturesIndex(){
	    	
	    	int vCurrentIndex = -1;
			for(int i = 0;i < mListShowPictrues.size(); i++){
				int vShowPictureId = JsonUtil.getItemInt(mListShowPictrues.get(i),"pk");
				if(vShowPictureId == mShowPictureId){
					vCurrentIndex = i;
					break;
				}
			}
			return vCurrentIndex;	    	 	    			
	    }
	    
	    /*  
	     *  初始化View的动画模式  
	     */    
	    public void slideview(final float fromX,float toX, final int index) {    

	        // Horizontal-only move from fromX to toX over 500 ms with an overshoot. The swap to
	        // the new picture happens only when the animation ends.
	        TranslateAnimation mHiddenAction = new TranslateAnimation(fromX,toX,0.0f,0.0f);    
	        mHiddenAction.setInterpolator(new OvershootInterpolator() );    
	        mHiddenAction.setDuration(500);    
	        mHiddenAction.setStartOffset(0);    
	        mHiddenAction.setAnimationListener(new Animation.AnimationListener() {    
	            @Override    
	            public void onAnimationStart(Animation animation) {}    
	            
	            @Override    
	            public void onAnimationRepeat(Animation animation) {}    

	            @Override    
	            public void onAnimationEnd(Animation animation) {    
	            	
	                // fromX is 0 at every call site, so the view is laid out again at its own
	                // position after the animation is cleared.
	                int left = (int) (rlAnimationContent.getLeft()+fromX);    
	                int top = rlAnimationContent.getTop();    
	                int width = rlAnimationContent.getWidth();    
	                int height = rlAnimationContent.getHeight();    
	                
	                rlAnimationContent.clearAnimation();   

	                rlAnimationContent.layout(left, top, left+width, top+height);    
	                // The index was checked against the list size before the animation started, so
	                // the new id comes from a valid entry.
	                mShowPictureId = JsonUtil.getItemInt(mListShowPictrues.get(index),"pk");
	                
	                atUserId = 0;
	                atUserName = "";
	                // The content is hidden while getShowPicture reloads, and that call's
	                // callbacks make it visible again. The reply target is reset so a comment
	                // never goes to a user from the previous picture.
	                rlAnimationContent.setVisibility(View.GONE);
	                mCommentView.setTxt("",atUserId,atUserName);
	                getShowPicture();
	            }    
	        });    
	        rlAnimationContent.startAnimation(mHiddenAction);    
	    }
}
