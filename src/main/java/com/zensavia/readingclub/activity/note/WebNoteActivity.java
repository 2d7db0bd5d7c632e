/*
 * Shows one note (an "experience") as a web page and wraps it in native controls for vote, reply,
 * favorite, share, edit, delete and column submission. The page calls back into the activity
 * through the JavaScript interface registered as "note" in onCreate, and those callbacks open
 * other screens or send a follow request. getExperience fetches the note's record into map, and
 * intNavigation redraws the counters and owner-only controls from it. zanClick and favoriteClick
 * flip a flag held in map, and deleteNote leads to deleteArticleAction. The static webNoteActivity
 * reference lets other screens call refreshReplyCount or refreshWebNote while this screen is
 * alive.
 */
package com.zensavia.readingclub.activity.note;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.activity.base.WebViewActivity;
import com.zensavia.readingclub.activity.specialtopics.SinglePersonalColumnActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.activity.specialtopics.SubmissionToColumnActivity;
import com.zensavia.readingclub.activity.tabmy.MyNoteActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.model.ExperienceSaveObject;
import com.zensavia.readingclub.model.ModelExperience;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.ArrayUtils;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebNoteActivity extends WebViewActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while a note screen exists.
	 */
	public static WebNoteActivity webNoteActivity;

	/**
	 * Ignores the layout id passed by the base class and always inflates activity_web_note.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_web_note);
	}

	/**
	 * The page URL carries both the note id and the current MainActivity.userId, and experienceId
	 * is also passed separately because the native controls need it.
	 */
	public static void launch(Context cxt, int experienceId) {
		String strUrl = "http://www.app-server.example/mblog_" + experienceId + "/come_1/user_" + MainActivity.userId;
		Intent intent = new Intent(cxt, WebNoteActivity.class);
		intent.putExtra("url", strUrl);
		intent.putExtra("experienceId", experienceId);
		cxt.startActivity(intent);
	}

	private LinearLayout llBottom;
	private TextView tvZan;
	private TextView tvReply;
	private TextView tvFavorite;
	private ImageView ivMore;
	/**
	 * The note record from the last successful getExperience, or null until that first response
	 * arrives; vote, favorite and their counts are edited here locally after toggles.
	 */
	private Map<String, Object> map;
	private int experienceId;
	private SingleChoosePopup mSingleChoosePopup;
	private Dialog dialog;

	/**
	 * Both refresh methods re-fetch the record so the native counters update, and refreshWebNote
	 * also reloads the page itself.
	 */
	public void refreshReplyCount() {
		getExperience();
	}

	public void refreshWebNote() {
		getExperience();
		mWebView.reload();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page can only reach the @JavascriptInterface methods below once JavaScript is on and
		// this object is registered under the name "note".
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(this, "note");
		webNoteActivity = this;
		// Defaults to 0 when the extra is missing.
		experienceId = getIntent().getIntExtra("experienceId", 0);
		llBottom = (LinearLayout) findViewById(R.id.bottom_ll);
		tvZan = (TextView) findViewById(R.id.title_zan);
		tvReply = (TextView) findViewById(R.id.title_reply);
		tvFavorite = (TextView) findViewById(R.id.title_favorite);
		ivMore = (ImageView) findViewById(R.id.title_more);
		findViewById(R.id.title_share).setOnClickListener(this);
		tvZan.setOnClickListener(this);
		tvReply.setOnClickListener(this);
		tvFavorite.setOnClickListener(this);
		ivMore.setOnClickListener(this);
		findViewById(R.id.flSubmission).setOnClickListener(this);
		findViewById(R.id.flAddColumn).setOnClickListener(this);

		// The first fetch fills map, and until it returns the share, vote and favorite handlers
		// read from a null map.
		getExperience();
	}

	@JavascriptInterface
	public void enterPublicColumn(int columnId) {
		SingleSpecialTopicActivity.launch(activity, SingleSpecialTopicActivity.class, columnId);
	}

	@JavascriptInterface
	public void enterPersonalColumn(int columnId) {
		SinglePersonalColumnActivity.launch(activity, columnId);
	}

	/**
	 * Reply screens require a login, so an empty or zero userId sends the user to the login flow
	 * instead.
	 */
	@JavascriptInterface
	public void enterNoteReplys() {
		if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
			MainActivity.mainActivity.toLogin(this);
		} else {
			NoteReplyActivity.launch(this, experienceId);
		}
	}

	@JavascriptInterface
	public void enterSingleReply(int quoteReplyId, String userName) {
		if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
			MainActivity.mainActivity.toLogin(this);
		} else {
			NoteReplyActivity.launch(this, experienceId, quoteReplyId, userName);
		}
	}

	@JavascriptInterface
	public void enterOtherSpace(int userId) {
		OtherPersonActivity.launch(this, userId);
	}

	@JavascriptInterface
	public void enterNoteTag(int id, String name) {
		PeanutCategoryActivity.launch(this, 2, id, name);
	}

	@JavascriptInterface
	public void enterExperienceVoteMore(int experienceId) {
		ExperienceVoteUsersActivity.launch(this, experienceId);
	}

	@JavascriptInterface
	public void addFollow(int userId, int followFlag) {
		addFollowAction(userId, followFlag);
	}

	/**
	 * Builds the gallery from the "name" of each entry in the record's imageArrayJson and opens it
	 * at the tapped Url. Nothing opens if map is still null or the array is empty. The loop
	 * variable hides the map field inside the loop.
	 */
	@JavascriptInterface
	public void viewBigPictrue(String Url) {
		if (map != null) {
			List<Map<String, Object>> imageArray = JsonUtil.jsonToList(JsonUtil.getItemString(map, "imageArrayJson"));
			if (!ArrayUtils.arrayIsNullOrEmpty(imageArray)) {
				ArrayList<String> pics = new ArrayList<String>();
				for (Map<String, Object> map : imageArray) {
					pics.add(JsonUtil.getItemString(map, "name"));
				}
				LookPhotoActivity.launch(activity, Url, pics);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.title_share:
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("title", JsonUtil.getItemString(map, "title"));
				data.put("share_content", JsonUtil.getItemString(map, "summary"));
				data.put("url", "http://www.app-server.example/mblog_" + experienceId);
				data.put("imagePath", HImageLoader.getImgUrl("share_icon.png"));
				BaseShareActivity.launch(this, data);
				break;
			// Vote, reply and favorite each require a login first.
			case R.id.title_zan:
				if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
					MainActivity.mainActivity.toLogin(activity);
				} else {
					BookUtils.changeAnimation(v);
					zanClick();
				}
				break;
			case R.id.title_reply:
				if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
					MainActivity.mainActivity.toLogin(activity);
				} else {
					NoteReplyActivity.launch(this, experienceId);
				}
				break;
			case R.id.title_favorite:
				if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
					MainActivity.mainActivity.toLogin(activity);
				} else {
					favoriteClick();
				}

				break;
			case R.id.title_more:
				mSingleChoosePopup = new SingleChoosePopup(this);
				final ArrayList<String> arrOptions = new ArrayList<String>();
				// Editing is offered only when there is no failed save object and no save in
				// progress.
				ExperienceSaveObject vExperienceSaveObject = ModelExperience.getSaveFailedExperienceObject();
				// Editing is only offered when no experience is being saved or has failed to save
				if (vExperienceSaveObject != null || ModelExperience.isSavingExperience()) {
				} else {
					arrOptions.add("编辑");
				}
				// Delete is always the last option, which decides how the tapped index is read
				// below.
				arrOptions.add("<font color=\"#FF5A60\">删除</font>");
				String[] arrData = new String[arrOptions.size()];
				for (int i = 0; i < arrOptions.size(); i++) {
					arrData[i] = arrOptions.get(i);
				}
				mSingleChoosePopup.setData(null, arrData, true, new View.OnClickListener() {

					@Override
					public void onClick(View cv) {
						// The popup tags each row with its index. With both options, 0 is edit and
						// 1 is delete. With delete alone, 0 is delete, which is why index 0 is
						// checked against the list size.
						Object o = cv.getTag(R.id.tag_id);
						if (o != null && o instanceof Integer) {
							int type = Integer.parseInt(o.toString());
							if (type == 0) {
								if (arrOptions.size() == 1) {
									deleteNote();
								} else {
									WebWriteArticleActivity.launch(v.getContext(), 2,
											JsonUtil.objectToJson(map));
								}
							}
							if (type == 1) {
								deleteNote();
							}
						}
					}
				});
				mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
				break;
			case R.id.flSubmission:
				SubmissionToColumnActivity.launch(activity, 1, experienceId);
				break;
			case R.id.flAddColumn:
				SubmissionToColumnActivity.launch(activity, 2, experienceId);
				break;
			default:
				break;
		}
	}

	/**
	 * Sends the follow request as a GET, with the current user, the target user and followFlag in
	 * the path.
	 */
	private void addFollowAction(final int userId, final int followFlag) {
		JsonObject jsonObject = new JsonObject();
		String url = "http://www.app-server.example:83/Reading.svc/followV2/" + MainActivity.userId + "/" + userId + "/" + followFlag;
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) return;
					}

					@Override
					public void onStart() {
						if (activity == null) return;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) return;
					}
				});
	}

	/**
	 * The dialog field first holds the yes/no confirmation and then the loading animation. On
	 * confirm, the image cache is cleared on a background thread, and after a 300 ms delay on the
	 * main handler the loading dialog is dismissed and the server delete starts.
	 */
	private void deleteNote() {
		dismissPopup();
		dialog = createYesNoDialog(this, "", "删除", "取消", "你确定要删除这篇日志么？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// 确定
					dismisDialog();
					dialog = Const.createAnimationDailog(WebNoteActivity.this);
					dialog.show();
					new Thread(new Runnable() {

						@Override
						public void run() {
							HImageLoader.init().clearCache();
							MyApplication.getMainHandler().postDelayed(new Runnable() {

								@Override
								public void run() {
									dismisDialog();
									deleteArticleAction();
								}
							}, 300);
						}
					}).start();
				}
			}
		});
		dialog.show();
	}

	/**
	 * The popup is dismissed and its reference dropped only while it is showing.
	 */
	private void dismissPopup() {
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	/**
	 * Same pattern for the dialog field: dismissed and nulled only while showing.
	 */
	private void dismisDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		webNoteActivity = null;
		super.onDestroy();
	}

	/**
	 * Fetches the note record for the current user and this experienceId.
	 */
	private void getExperience() {
		String url = "http://www.app-server.example:83/Reading.svc/getExperience2/" + MainActivity.userId + "/" + experienceId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Each callback returns early once the inherited activity field is null.
						if (activity == null) return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							// Any status "M" other than "1001" is treated as a failure and only
							// shows a toast.
							if (!("" + resultMap.get("M")).equals("1001")) {
								CustomToast.showWorningToast(activity, "请求失败！");
							} else {
								// The payload is Base64-encoded GZIP data
								String data = "" + resultMap.get("J");
								// "J" is decoded from Base64, gunzipped as UTF-8 text and parsed
								// as a JSON list. Only the first element is kept as map, and an
								// empty list leaves map unchanged.
								List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
								if (datas != null && datas.size() > 0) {
									map = datas.get(0);
									intNavigation();
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity == null) return;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) return;
					}
				});
	}

	/**
	 * Redraws the counters and icons from map. A count of 0 or less shows an empty label, so
	 * voteCount 3 shows "3" and 0 shows "".
	 */
	private void intNavigation() {
		if (map != null) {
			int vote = JsonUtil.getItemInt(map, "vote");
			int voteCount = JsonUtil.getItemInt(map, "voteCount");
			int replyCount = JsonUtil.getItemInt(map, "replyCount");
			int favorite = JsonUtil.getItemInt(map, "favorite");
			int favoriteCount = JsonUtil.getItemInt(map, "favoriteCount");

			tvZan.setText(voteCount > 0 ? voteCount + "" : "");
			modifyZanImage(vote);
			tvReply.setText(replyCount > 0 ? replyCount + "" : "");
			tvFavorite.setText(favoriteCount > 0 ? favoriteCount + "" : "");
			modifyFavoriteImage(favorite);
			// The more button and the bottom bar share one visibility, shown only when the note's
			// userId is the local user.
			boolean isMyself = MainActivity.isLocalUser(JsonUtil.getItemInt(map, "userId"));
			ivMore.setVisibility(isMyself ? View.VISIBLE : View.GONE);
			llBottom.setVisibility(ivMore.getVisibility());
		}
	}

	private void modifyZanImage(int vote) {
		// A vote of 1 shows the selected icon, and any other value shows the plain one. The bounds
		// are set to the drawable's intrinsic size.
		Drawable drawable = tvZan.getResources().getDrawable(vote == 1 ? R.drawable.article_zan_selected : R.drawable.article_zan);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		tvZan.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}

	private void modifyFavoriteImage(int favorite) {
		Drawable drawable2 = tvFavorite.getResources().getDrawable(favorite == 1 ? R.drawable.article_favorite_selected : R.drawable.article_favorite);
		drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
		tvFavorite.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);
	}

	/**
	 * Sends the flipped vote value: a stored vote of 0 requests 1, and any other value requests 0.
	 */
	private void zanClick() {
		int vote = JsonUtil.getItemInt(map, "vote");
		vote = vote == 0 ? 1 : 0;
		String url = "http://www.app-server.example:83/Reading.svc/voteExperience/" + MainActivity.userId + "/" + experienceId + "/" + vote;
		// This local dialog hides the field of the same name. It is shown in onStart and dismissed
		// on success or failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (!("" + resultMap.get("M")).equals("1001")) {
								CustomToast.showWorningToast(WebNoteActivity.this, "请求失败！");
							} else {
								String data = "" + resultMap.get("J");
								// A "J" of "-1" leaves the state untouched. Otherwise the vote is
								// flipped locally and the count adjusted, so vote 0 with count 4
								// becomes vote 1 with count 5.
								if (!"-1".equals(data) && map != null) {
									int vote = JsonUtil.getItemInt(map, "vote");
									vote = vote == 0 ? 1 : 0;
									map.put("vote", vote);
									map.put("voteCount", JsonUtil.getItemInt(map, "voteCount") + (vote == 1 ? 1 : -1));
									intNavigation();
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity == null) return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) return;
						dialog.dismiss();
					}
				});
	}

	/**
	 * Works like zanClick, but on the favorite flag and favoriteCount.
	 */
	private void favoriteClick() {
		int favorite = JsonUtil.getItemInt(map, "favorite");
		favorite = favorite == 0 ? 1 : 0;
		String url = "http://www.app-server.example:83/Reading.svc/favoriteExperience/" + MainActivity.userId + "/" + experienceId + "/" + favorite;
		final Dialog dialog = Const.createAnimationDailog(this);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (!("" + resultMap.get("M")).equals("1001")) {
								CustomToast.showWorningToast(WebNoteActivity.this, "请求失败！");
							} else {
								String data = "" + resultMap.get("J");
								if (!"-1".equals(data) && map != null) {
									int favorite = JsonUtil.getItemInt(map, "favorite");
									favorite = favorite == 0 ? 1 : 0;
									map.put("favorite", favorite);
									map.put("favoriteCount", JsonUtil.getItemInt(map, "favoriteCount") + (favorite == 1 ? 1 : -1));
									intNavigation();
									// A toast appears only when the note was just favorited, and
									// the open MyNoteActivity, if any, rebuilds tab 1.
									if (favorite == 1) {
										CustomToast.showRightToast(activity, "已收藏");
									}
									if (MyNoteActivity.myNoteActivity != null) {
										MyNoteActivity.myNoteActivity.initTabBar(1);
									}
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity == null) return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) return;
						dialog.dismiss();
					}
				});
	}

	/**
	 * Runs only after the confirmation and cache clear in deleteNote.
	 */
	private void deleteArticleAction() {
		String url = "http://www.app-server.example:83/Reading.svc/deleteExperience/" + MainActivity.userId + "/" + experienceId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (("" + resultMap.get("M")).equals("1001")) {
								String data = ("" + resultMap.get("J"));
								// Only a "J" of "1" counts as deleted. The open MyNoteActivity
								// rebuilds tab 0 and this screen closes, and any other value shows
								// a failure toast.
								if (data.equals("1")) {
									CustomToast.showWorningToast(activity, "删除成功");
									if (MyNoteActivity.myNoteActivity != null) {
										MyNoteActivity.myNoteActivity.initTabBar(0);
									}
									finish();
								} else {
									CustomToast.showWorningToast(activity, "操作失败！");
								}
							} else {
								CustomToast.showWorningToast(activity, "请求失败！");
							}
						}
					}

					@Override
					public void onStart() {
						if (activity == null) return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) return;
						dialog.dismiss();
					}
				});
	}
}
