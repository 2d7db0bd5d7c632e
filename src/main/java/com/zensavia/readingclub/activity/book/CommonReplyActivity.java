/*
 * Shows the replies to one commented object and lets the user post a reply or delete one of their
 * own. launch packs type, fid, pkId, count, content and an @-target into the Intent, and onCreate
 * reads them back. onCreate then builds a header row and calls onRefresh, which fetches the full
 * list and, for type 2, also a summary that refreshes fid and count. Posting and deleting follow
 * one pattern. An HTTP callback checks "M" for "1001", updates count and the header, stores a
 * result Intent via setCommentForUpdate, and sends change notices to other screens. The
 * atUserId/atUserName pair holds the current reply target, which drives both the input hint and
 * the posted at_user_id.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ActivityEvent;
import com.zensavia.readingclub.activity.base.CommentView;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.tabreading.OtherPersonReadedBooksActivity;
import com.zensavia.readingclub.activity.tabreading.UserReadingDynamicsActivity;
import com.zensavia.readingclub.adapter.ReCommentItemAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.ReadingFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/** 评论回复列表 */
public class CommonReplyActivity extends PullToRefreshBottomLoadActivity implements AdapterView.OnItemClickListener, ActivityEvent
{
	/**
	 * Refers to the live instance from a successful onCreate until onDestroy; it stays null when
	 * onCreate finishes early on a missing pkId.
	 */
	public static CommonReplyActivity commonReplyActivity;
	
	/** 评论类型 */
	private int type;
	/** 评论对象的id */
	private int pkId = -1;
	
	/** 该数据所属者的id */
	private int fid = -1;
	
	/**
	 * Reply count shown in the header. It starts from the Intent and is replaced by the fetched
	 * list size or by the summary's commentCount. A successful post or delete also moves it by
	 * one.
	 */
	private int count = 0;
	private View vHead;
	
	private SingleChoosePopup mSingleChoosePopup;
	private CommentView mCommentView;
	
	private ReCommentItemAdapter mAdapter;
	/**
	 * Current reply target; setInputHint treats 0 or -1 as no target, and initInput resets it to
	 * 0.
	 */
	private int atUserId;
	private String atUserName;
	private EditText inputTextET;
	
	/**
	 * The extra keys written here must match the ones onCreate reads. The caller gets the result
	 * under MyConfig.REQUEST_COMMON_REPLY_CODE, carrying whatever setCommentForUpdate last stored.
	 */
	public static void launch(Activity activity, int type, int fId, int pkId, int count, String desc, int atUserId, String atUserName){
		Intent intent = new Intent(activity, CommonReplyActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("fid", fId);
		intent.putExtra("pkId", pkId);
		intent.putExtra("count", count);
		intent.putExtra("content", desc);
		intent.putExtra("atUserId", atUserId);
		intent.putExtra("atUserName", atUserName);
		activity.startActivityForResult(intent, MyConfig.REQUEST_COMMON_REPLY_CODE);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_reply);
		setTitle("评论");
		
		Intent intent = getIntent();
		pkId = intent.getIntExtra("pkId", pkId);
		// -1 is the field default, so an Intent without pkId closes the screen before any view,
		// static reference or request is set up.
		if (pkId == -1) {//数据有错
			finish();
		} else {
			// Added as a list header, so the positions passed to onItemClick count this row too.
			vHead = LayoutInflater.from(this).inflate(R.layout.adapter_haswantread_index, null);
			mLoadListView.addHeaderView(vHead);
			commonReplyActivity = this;
			String content = intent.getStringExtra("content");
			type = intent.getIntExtra("type", type);
			count = intent.getIntExtra("count", 0);
			fid = intent.getIntExtra("fid", fid);
			atUserId = intent.getIntExtra("atUserId", atUserId);
			atUserName = intent.getStringExtra("atUserName");
			
			inputTextET = (EditText)findViewById(R.id.et);
			inputTextET.setHintTextColor(getResources().getColor(R.color.light_gray));
			// Must run after inputTextET is bound and after atUserId and atUserName are read from
			// the Intent, or the hint would use the old values.
			setInputHint(); 
			// For type 1 or 12 the header title comes later from getNewBookInfo's response instead
			// of the content extra, and the number only appears once queryAllComment calls setNum.
			if (type == 1 || type == 12) {
				getNewBookInfo(type);
			} else {
				TextView tvName = (TextView) vHead.findViewById(R.id.tvName);
				tvName.setText(content);
				tvName.setVisibility(TextUtils.isEmpty(content)?View.GONE:View.VISIBLE);
				//目前进来 评论数大于0可以，如果等于0，也是可以的
				setNum();
			}
			
			mAdapter = new ReCommentItemAdapter();
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			mLoadListView.setOnItemClickListener(this);
			
			mCommentView = new CommentView(findViewById(R.id.view_comment));
			onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
			
			// Runs last because queryAllComment's callback fills mAdapter, which must already be
			// attached to the list.
			onRefresh();
		}
	}

	@Override
	protected void onDestroy(){
		// Cleared so the static field no longer refers to a destroyed screen.
		commonReplyActivity = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v){
	}

	/**
	 * A count of 0 or less hides the number. For example, a count of 3 shows "3" with the reply
	 * icon drawn to its left.
	 */
	private void setNum(){
		((TextView)vHead.findViewById(R.id.tvNum)).setText(count + "");
		if (count > 0) {
			vHead.findViewById(R.id.tvNum).setVisibility(View.VISIBLE);
			Drawable drawable = getResources().getDrawable(R.drawable.reply);
			((TextView)vHead.findViewById(R.id.tvNum)).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
					null);
		} else {
			vHead.findViewById(R.id.tvNum).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onRefresh(){
		// For type 2, both requests are in flight at once and both set count. Whichever response
		// arrives last decides the shown number: commentCount from the summary or the list size
		// from queryAllComment.
		if (type == 2) {//书信息
			queryComment();
		}
		queryAllComment();
	}
	
	@Override
	public void onBottomLoad(ListView listView){
	}
	
	
	
	/**
	 * The reference is dropped only when the popup is showing; callers then overwrite the field
	 * with a new popup anyway.
	 */
	private void dismissPopup() {
		if (mSingleChoosePopup != null) {// 关闭掉弹窗
			if (mSingleChoosePopup.isShowing()) {
				mSingleChoosePopup.dismiss();
				mSingleChoosePopup = null;
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
		try {
			@SuppressWarnings("unchecked")
			final Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
			
			// A tap on one of the user's own items opens a one-option delete popup anchored at the
			// list. A tap on anyone else's item makes its author the reply target.
			if (MainActivity.isLocalUser(JsonUtil.getItemInt(map, "userId"))) {// 从自己的点击事件
				hideSoftInput(mCommentView.getEt());
				dismissPopup();
				mSingleChoosePopup = new SingleChoosePopup(this);
				mSingleChoosePopup.setData(null, new String[] { "<font color=\"#FF5A60\">删除</font>"}, true, new View.OnClickListener() {
					
					@Override
					public void onClick(View v){
						// Calls delComment only when the clicked view's tag_id tag converts to 0;
						// a missing or different tag does nothing.
						if (v.getTag(R.id.tag_id) != null && Integer.parseInt("" + v.getTag(R.id.tag_id)) == 0) {
							delComment(map);
						}
					}
				});
				mSingleChoosePopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
			} else {
				itemClickAction(map, true);
			}
		} catch (Exception e) {
		// 防止崩溃，无需处理
		}
	}

	/**
	 * When replay is true, the item's userId and userName become the reply target, the hint is
	 * refreshed and the keyboard reopens. When it is false, the delete popup opens, anchored at
	 * the input field, but only if the item's author matches MainActivity.userId when both are
	 * compared as strings.
	 */
	public void itemClickAction(Map<String, Object> map, boolean replay){
		int replyUserId = JsonUtil.getItemInt(map, "userId");
		if (replay) {
			this.atUserId = replyUserId;
			this.atUserName = JsonUtil.getItemString(map, "userName");
			setInputHint();
			onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
	    } else if (MainActivity.userId.equals(String.valueOf(replyUserId))) {
			showDeleteWindow(map, inputTextET);
	    }
		
	}
	
	/**
	 * Resets the target to 0, which makes the hint plain "回复" again, and empties the comment
	 * view's text.
	 */
	private void initInput(){
		this.atUserId = 0;
		this.atUserName = "";
		setInputHint();
		mCommentView.setTxt("", atUserId, atUserName);
	}
	
	private void setInputHint(){
		if (atUserId == 0 || atUserId == -1) {
			inputTextET.setHint("回复");
		} else {
			inputTextET.setHint("回复" + atUserName);
		}
	}
	private void showDeleteWindow(final Map<String, Object> map, View v){
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(this);
		String []data = new String[] { "<font color=\"#FF5A60\">删除</font>"};
		mSingleChoosePopup.setData(null, data, true, new View.OnClickListener() {
			
			@Override
			public void onClick(View v){
				Object o = v.getTag(R.id.tag_id);
				// The instanceof check ignores a non-Integer tag, even one reading "0", unlike the
				// popup built in onItemClick.
				if (o != null && o instanceof Integer && Integer.parseInt(o + "") == 0) {
					delComment(map);
				}
			}
		});
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}
	
	@Override
	public void onCommentBackBtnClick(){
		// Also runs after a successful post, so the keyboard closes and the field is emptied there
		// too.
		hideSoftInput(mCommentView.getEt());
		mCommentView.getEt().setText("");
		
	}

	@Override
	public void onShowCommentView(Object... obj){
		showSoftInput(mCommentView.getEt());
	}
	
	@Override
	public void onCommentBtnClick(Object... obj){
		hideSoftInput(mCommentView.getEt());
		if (obj != null) {
			// obj[1] is cast to Long and obj[2] to String, and a missing entry becomes 0 or "". An
			// entry of another type throws ClassCastException.
			onCommentButtonCliked(obj.length > 1 ? (Long) obj[1] : 0, obj.length > 2 ? (String) obj[2] : "");
		}
	}
	
	protected void onsetInfo(Map<String, Object> map){
		// Acts only when the header exists. It overwrites fid with the summary's bookId, so later
		// BookInfoActivity.sendDataChange calls use that id.
		if (map != null && mLoadListView.getHeaderViewsCount() > 0) {
			
			this.fid = JsonUtil.getItemInt(map, "bookId");
			this.count =JsonUtil.getItemInt(map, "commentCount");
			setNum();
		}
	}
	
	/**
	 * Each call replaces the pending result. The value stored under "count" is the server's "J"
	 * value from a post or delete, not the local count.
	 */
	private void setCommentForUpdate(int newCommentId){
		Intent data = new Intent();
		data.putExtra("isUpdateComment", true);
		data.putExtra("pkId", pkId);
		data.putExtra("type", type);
		data.putExtra("count", newCommentId);
		setResult(RESULT_OK, data);
	}
	
	private void onCommentButtonCliked(long aAtUserId, final String content){
		// Null or empty content only shows a warning; no request is sent.
		if (TextUtils.isEmpty(content)) {
			CustomToast.showWorningToast(this, "评论内容为空");
		} else {
			JsonObject jsonObject = new JsonObject();
			JsonObject dataObject = new JsonObject();
			dataObject.addProperty("object_type", type);
			dataObject.addProperty("object_id", pkId);
			dataObject.addProperty("user_id", MainActivity.userId);
			// at_user_id comes from the atUserId field, so the server gets the target set by
			// itemClickAction or cleared by initInput.
			dataObject.addProperty("at_user_id", atUserId);
			dataObject.addProperty("content", content);
			// The payload is nested: "J" holds the data object serialised as a string, not as a
			// JSON object, and "C" is 0.
			jsonObject.addProperty("J", dataObject.toString());
			jsonObject.addProperty("C", 0);
			
			String url = "http://www.reading-club.example:83/Reading.svc/postComment";
			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo){
							if (activity != null) {
								dialog.dismiss();
								@SuppressWarnings("unchecked")
								Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									String code = resultMap.get("M") + "";
									String data = resultMap.get("J") + "";
									// A post succeeds only when "M" is "1001" and "J" is not "-1".
									// "J" is then parsed as an int for setCommentForUpdate.
									if (code.equals("1001")) {// 重新刷数据或者置空
										if (data.equals("-1")) {// 系统异常
											CustomToast.showWorningToast(activity, "评论失败");
										} else {// 再次刷新
											//吐丝
											CustomToast.showRightToast(activity, "评论成功");
											// Order: initInput clears the target and text, and
											// onCommentBackBtnClick hides the keyboard. count++
											// shows the new number at once, then onRefresh
											// refetches the list and replaces count with its size.
											initInput();
											onCommentBackBtnClick();
											count++;
											setNum();
											onRefresh();
											
											setCommentForUpdate(Integer.parseInt(data));
											if (type == 2) {//书
												BookInfoActivity.sendDataChange(activity, fid);
											}
											//通知读书列表刷新该数据
											if (type == 1 || type == 3) {
												// Type 1 maps to 6 and type 3 to 3; delComment uses
												// the same mapping.
												int mobType = type == 1 ? 6 : 3;
												ReadingFragment.sendOneRefreshCommentChange(activity, mobType, pkId);
												UserReadingDynamicsActivity.sendSingleRefReadingDynamicChange(	activity, mobType, pkId);
												OtherPersonReadedBooksActivity
														.sendSingleReadingRecordChange(activity, mobType, pkId);
											
											}
										}
									} else {// 失败
										CustomToast.showWorningToast(activity, "评论失败");
									}
								}
							}
						}
						
						@Override
						public void onStart(){
							if (activity != null) {
								dialog.show();
							}
						}
						
						@Override
						public void onFailure(HttpException error, String msg){
							if (activity != null) {
								dialog.dismiss();
							}
						}
					});
		}
	}
	
	private void delComment(final Map<String, Object> map){
		// The item's "pk" value goes into the path. The request is a GET with an empty JSON body.
		String url = "http://www.reading-club.example:83/Reading.svc/deleteComment/" + JsonUtil.getItemInt(map, "pk");
		
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo){
						if (activity != null) {
							dialog.dismiss();
							@SuppressWarnings("unchecked")
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String code = resultMap.get("M") + "";
								if (code.equals("1001")) {// 重新刷数据或者置空
									String data = resultMap.get("J") + "";
									if (data.equals("-1")) {// 系统异常
										CustomToast.showWorningToast(activity, "删除失败！");
									} else {// 再次刷新
										
										CustomToast.showRightToast(activity, "已删除");
										// The item is removed locally without refetching the list.
										// For type 2, queryComment then reloads count from the
										// summary.
										count--;
										mAdapter.removeItem(map);
										mAdapter.notifyDataSetChanged();
										setNum();
										
										setCommentForUpdate(Integer.parseInt(data));
										if (type == 2) {
											queryComment();
											BookInfoActivity.sendDataChange(activity, fid);
										}
										if (type == 1 || type == 3) {
											int mobType = type == 1 ? 6 : 3;
											ReadingFragment.sendOneRefreshCommentChange(activity, mobType, pkId);
											UserReadingDynamicsActivity
													.sendSingleRefReadingDynamicChange(activity, mobType, pkId);
											OtherPersonReadedBooksActivity
													.sendSingleReadingRecordChange(activity, mobType, pkId);
										}
									}
								} else {// 失败
									CustomToast.showWorningToast(activity, "删除失败！");
								}
							}
						}
					}
					
					@Override
					public void onStart(){
						if (activity != null) {
							dialog.show();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg){
						if (activity != null) {
							dialog.dismiss();
						}
					}
				});
	}
	
	
	/** 获取所有评论 */
	private void queryAllComment(){
		// The whole list comes in one request. hasMoreLoad(false) and the empty onBottomLoad mean
		// there is no paging.
		String url = "http://www.reading-club.example:83/Reading.svc/queryAllComment/" + MainActivity.userId + "/" + type + "/" + pkId;
		
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo){
						if (activity != null) {
							dialog.dismiss();
							@SuppressWarnings("unchecked")
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String code = resultMap.get("M") + "";
								if (code.equals("1001")) {// 重新刷数据或者置空
									String data = resultMap.get("J") + "";
									// "J" is Base64 text wrapping GZIP data, decoded here to a
									// UTF-8 JSON array of reply maps.
									data = MessageGZIP.uncompressToString(Base64.decode(data),
											"UTF-8");
									List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
									
									// Clearing first makes each refresh replace the list rather
									// than add to it.
									mAdapter.clear(mLoadListView);
									mAdapter.setData(datas);
									mLoadListView.hasMoreLoad(false);
									
									count = datas.size();//给个数
									setNum();
								} else {// 失败
									CustomToast.showWorningToast(activity, "请求失败！");
								}
							}
						}
					}
					
					@Override
					public void onStart(){
						if (activity != null) {
							dialog.show();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg){
						if (activity != null) {
							dialog.dismiss();
						}
					}
				});
		
	}

	/** 获取评论 */
	private void queryComment(){
		String url = "http://www.reading-club.example:83/Reading.svc/getBookComment/" + MainActivity.userId + "/" + pkId;
		
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo){
						if (activity != null) {
							dialog.dismiss();
							@SuppressWarnings("unchecked")
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String code = resultMap.get("M") + "";
								if (code.equals("1001")) {// 重新刷数据或者置空
									String data = resultMap.get("J") + "";
									data = MessageGZIP.uncompressToString(Base64.decode(data),
											"UTF-8");
									List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
									
									// Only the first element is used; an empty or null list leaves
									// the header as it was.
									if (datas != null && datas.size() > 0) {
										Map<String, Object> map = datas.get(0);
										onsetInfo(map);
									}
								} else {// 失败
									CustomToast.showWorningToast(activity, "请求失败！");
								}
							}
						}
					}
					
					@Override
					public void onStart(){
						if (activity != null) {
							dialog.show();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg){
						if (activity != null) {
							dialog.dismiss();
						}
					}
				});
		
	}
	
	/**
	 * 获取新增加书的信息
	 */
	private void getNewBookInfo(final int type){
		// Unlike the other requests, this one shows no loading dialog, and its onStart and
		// onFailure do nothing, so a failed request leaves the header title unset.
		String url = "http://www.reading-club.example:83/Reading.svc/getNewAddBookInfo2/" + MainActivity.userId + "/" + type + "/" + pkId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo){
				if (activity != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						String code = resultMap.get("M") + "";
						if (code.equals("1001")) {// 重新刷数据或者置空
							String data = resultMap.get("J") + "";
							data = MessageGZIP.uncompressToString(Base64.decode(data),	"UTF-8");
							List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
							
							if (datas != null && datas.size() > 0) {
								// Applying htmlEncode to userName and bookNames before
								// Html.fromHtml makes their characters show as text, not markup.
								// The unit is "本" for type 1 and "种" otherwise. For example, user
								// "A", bookCount 2 and type 1 give "A添加了2本书：" followed by the book
								// names in grey.
								Map<String, Object> map = datas.get(0);
								((TextView) vHead.findViewById(R.id.tvName)).setText(Html.fromHtml(TextUtils.htmlEncode(JsonUtil
										.getItemString(map, "userName")) + "添加了" + JsonUtil.getItemInt(map, "bookCount") + (type == 1 ? "本" : "种") + "书："
										+ "<font color=\"#929292\">" + TextUtils.htmlEncode(JsonUtil.getItemString(map, "bookNames")) + "</font>"));
							}
						} else {// 失败
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}
			
			@Override
			public void onStart(){
			}
			
			@Override
			public void onFailure(HttpException error, String msg){
			}
		});
	}
}
