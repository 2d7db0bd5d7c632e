/*
 * Lists the replies to one experience and lets the user post, copy and delete replies. The
 * experience id, and optionally a reply to quote with its author's name, arrive in the Intent; a
 * zero id finishes the screen at once. The input field's tag holds the map of the reply being
 * answered: it is set from the Intent or by itemClickAction, its "pk" is read as quoteReplyId when
 * posting (-1 with no map), and it is cleared after a successful post. Replies load ten per page,
 * and successful posts and deletes also ask the open WebNoteActivity, through its static instance,
 * to refresh its reply count.
 */
package com.zensavia.readingclub.activity.note;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import com.zensavia.readingclub.adapter.NoteReplyDetailAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteReplyActivity extends PullToRefreshBottomLoadActivity
		implements AdapterView.OnItemClickListener, ActivityEvent {

	/**
	 * Points to the live instance from onCreate until onDestroy sets it back to null.
	 */
	public static NoteReplyActivity noteReplyActivity;

	private NoteReplyDetailAdapter mAdapter;

	/**
	 * 0 means no experience was given; onCreate then finishes without loading.
	 */
	private int experienceId = 0;

	/**
	 * Only a value above 0 pre-seeds the input tag in onCreate.
	 */
	private int quoteReplyId = 0;

	private String atUserName = "";

	private EditText inputTextET;

	private CommentView mCommentView;

	private SingleChoosePopup mSingleChoosePopup;

	public static void launch(Context cxt, int experienceId) {
		Intent intent = new Intent(cxt, NoteReplyActivity.class);
		intent.putExtra("experienceId", experienceId);
		cxt.startActivity(intent);
	}

	public static void launch(Context cxt, int experienceId, int quoteReplyId,
			String userName) {
		Intent intent = new Intent(cxt, NoteReplyActivity.class);
		intent.putExtra("experienceId", experienceId);
		intent.putExtra("quoteReplyId", quoteReplyId);
		intent.putExtra("atUserName", userName);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_reply);
		setTitle("全部回复");

		noteReplyActivity = this;

		experienceId = getIntent().getIntExtra("experienceId", experienceId);
		quoteReplyId = getIntent().getIntExtra("quoteReplyId", quoteReplyId);
		// Null when the two-argument launch was used; that launch also leaves quoteReplyId at 0,
		// so the hint that uses this name is not built then.
		atUserName = getIntent().getStringExtra("atUserName");

		if (experienceId == 0) {
			finish();
		} else {
			inputTextET = (EditText) findViewById(R.id.et);
			inputTextET.setHintTextColor(getResources().getColor(
					R.color.light_gray));
			inputTextET.setHint("回复");
			mAdapter = new NoteReplyDetailAdapter();
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			mLoadListView.setOnItemClickListener(this);

			mCommentView = new CommentView(findViewById(R.id.view_comment));

			// Seeds the tag with a map holding only "pk", the same key the row maps carry, so the
			// first send quotes that reply.
			if (quoteReplyId > 0) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pk", quoteReplyId);
				inputTextET.setTag(map);
				inputTextET.setHint("回复" + atUserName);
				Const.showSoftInputWindow(inputTextET);
			}

			inputTextET
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Any of these four IME actions sends the text; returning true marks
							// the action handled.
							if ((actionId == EditorInfo.IME_ACTION_DONE)
									|| (actionId == EditorInfo.IME_ACTION_GO)
									|| (actionId == EditorInfo.IME_ACTION_SEARCH)
									|| (actionId == EditorInfo.IME_ACTION_SEND)) {
								onCommentButtonCliked(
										JsonUtil.getItemInt(
												(Map<String, Object>) inputTextET
														.getTag(), "pk"), v
												.getText().toString());
								return true;
							}

							return false;
						}
					});

			// swallow touches on the comment area
			findViewById(R.id.vcomment).setOnTouchListener(
					new View.OnTouchListener() {

						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							return true;
						}
					});

			onRefresh();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		noteReplyActivity = null;
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		queryReplies(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryReplies(true);
	}

	/**
	 * A popup that exists but is not showing keeps its reference; callers then overwrite it with a
	 * new popup.
	 */
	private void dismissPopup() {
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	/**
	 * If the row's userId matches the logged-in user (e.g. 42 against "42") and replay is false, a
	 * delete popup is shown. Otherwise the row's map becomes the input tag, so its "pk" is sent as
	 * quoteReplyId.
	 */
	public void itemClickAction(final Map<String, Object> item,
			boolean replay) {
		if (MainActivity.userId.equals(""
				+ JsonUtil.getItemInt(item, "userId")) && !replay) {
			hideSoftInput(mCommentView.getEt());
			showDeleteWindow(item, inputTextET);
		} else {
			inputTextET.setTag(item);
			inputTextET.setHint("回复" + JsonUtil.getItemString(item, "userName"));

			Const.showSoftInputWindow(inputTextET);
		}

	}

	public void itemLongClickAction(final String str, final boolean showtoast) {
		dismissPopup();
		hideSoftInput(mCommentView.getEt());
		mSingleChoosePopup = new SingleChoosePopup(this);
		String[] data = { "复制" };
		mSingleChoosePopup.setData(null, data, true,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Copies only when the clicked entry carries a tag_id.
						if (v.getTag(R.id.tag_id) != null) {
							BookUtils.copyToClipboard(NoteReplyActivity.this, str,
									showtoast);
						}
					}
				});
		mSingleChoosePopup.showAtLocation(inputTextET, Gravity.NO_GRAVITY, 0,
				0);
	}

	private void showDeleteWindow(final Map<String, Object> item, View v) {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(this);
		// The single entry is HTML-coloured text; the listener below acts on the tag index 0.
		String[] data = { "<font color=\"#FF5A60\">删除</font>" };
		mSingleChoosePopup.setData(null, data, true,new View.OnClickListener() {
					@Override
					public void onClick(View cv) {
						Object o = cv.getTag(R.id.tag_id);
						if (o != null && o instanceof Integer) {
							// Index 0 is the delete entry, the only one in the list.
							if (Integer.parseInt(o.toString()) == 0) {
								delExperienceReply(item);
							}
						}
					}
				});
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY,
				0, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onCommentBackBtnClick() {
		hideSoftInput(mCommentView.getEt());
		mCommentView.getEt().setText("");
	}

	@Override
	public void onShowCommentView(Object... args) {
		showSoftInput(mCommentView.getEt());
		// Reads args[1] as an Integer and args[2] as a String, and falls back to 0 and "" when
		// fewer arguments are passed.
		mCommentView.setTxt("",
				args.length > 1 ? (Integer) args[1] : 0,
				args.length > 2 ? (String) args[2] : "");
	}

	@Override
	public void onCommentBtnClick(Object... args) {
		hideSoftInput(mCommentView.getEt());
		if (args != null) {
			// args[1] is cast to Long, so callers must box that value as a Long.
			onCommentButtonCliked(
					args.length > 1 ? (Long) args[1] : 0,
					args.length > 2 ? (String) args[2] : "");
		}
	}

	private void onCommentButtonCliked(long atUserId, String content) {
		if (TextUtils.isEmpty(content)) {
			CustomToast.showWorningToast(NoteReplyActivity.this, "回复内容为空");
		} else {
			JsonObject jsonObject = new JsonObject();
			JsonObject dataObject = new JsonObject();
			dataObject.addProperty("userId", MainActivity.userId);
			dataObject.addProperty("experienceId", experienceId);
			dataObject.addProperty("content", content);

			Object tag = inputTextET.getTag();
			// The quoted reply comes only from the input tag: its "pk" when the tag is a map,
			// otherwise -1 for a top-level reply.
			if (tag != null && tag instanceof Map<?, ?>) {
				dataObject.addProperty("quoteReplyId", JsonUtil.getItemInt(
						(Map<String, Object>) tag, "pk"));
			} else {
				dataObject.addProperty("quoteReplyId", -1);
			}
			// The body wraps the reply JSON as a string under "J", with the user id under "U" and
			// a constant 0 under "C".
			jsonObject.addProperty("J", dataObject.toString());
			jsonObject.addProperty("U", MainActivity.userId);
			jsonObject.addProperty("C", 0);
			String url = "http://www.reading.example:83/Reading.svc/postExperienceReply2";

			// The dialog is shown in onStart and dismissed on both success and failure.
			final Dialog dialog = Const.createAnimationDailog(NoteReplyActivity.this);
			XutilsHttpClient.sendHttpJson(NoteReplyActivity.this, HttpRequest.HttpMethod.POST, url,
					jsonObject.toString(),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (NoteReplyActivity.this.activity != null) {
								dialog.dismiss();
								Map<String, Object> resultMap = JsonUtil
										.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									if (("" + resultMap.get("M"))
											.equals("1001")) {
										String j = "" + resultMap.get("J");
										List<Map<String, Object>> datas = JsonUtil
												.jsonToList(MessageGZIP
														.uncompressToString(
																Base64.decode(j),
																"UTF-8"));

										// Success needs code "1001" and a non-empty list; the
										// first row's score picks the toast, e.g. 5 gives "回复日志
										// +5分" and 0 gives "评论成功".
										if (datas != null
												&& datas.size() != 0) {
											int score = JsonUtil.getItemInt(
													datas.get(0), "score");

											// Resets the reply target so the next send is a
											// top-level reply with quoteReplyId -1.
											inputTextET.setTag(null);
											inputTextET.setHint("回复");

											CustomToast.showRightToast(
													NoteReplyActivity.this.activity,
													score > 0 ? "回复日志 +"
															+ score + "分"
															: "评论成功");

											// Hides the keyboard and clears the comment view's
											// text, then the list reloads from offset 0 so the new
											// reply appears.
											onCommentBackBtnClick();

											onRefresh();

											if (WebNoteActivity.webNoteActivity != null) {
												WebNoteActivity.webNoteActivity
														.refreshReplyCount();
											}
										} else {
											CustomToast.showWorningToast(
													NoteReplyActivity.this.activity,
													"评论失败");
										}
									} else {
										CustomToast.showWorningToast(
												NoteReplyActivity.this.activity,
												"评论失败");
									}
								}
							}
						}

						@Override
						public void onStart() {
							if (NoteReplyActivity.this.activity != null) {
								dialog.show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (NoteReplyActivity.this.activity != null) {
								dialog.dismiss();
							}
						}
					});
		}
	}

	private void delExperienceReply(final Map<String, Object> map) {
		String url = "http://www.reading.example:83/Reading.svc/deleteExperienceReply/"
				+ MainActivity.userId + "/" + JsonUtil.getItemInt(map, "pk");
		JsonObject json = new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, json.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (NoteReplyActivity.this.activity != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								if (("" + resultMap.get("M")).equals("1001")) {
									String data = ""
											+ resultMap.get("J");
									// A "J" of "-1", like any code other than "1001", falls
									// through to the failure toast.
									if (!"-1".equals(data)) {
										CustomToast.showRightToast(
												NoteReplyActivity.this.activity,
												"已删除");

										// Removes the row locally rather than reloading, so paging
										// offsets shrink by one.
										mAdapter.removeItem(map);
										mAdapter.notifyDataSetChanged();

										if (WebNoteActivity.webNoteActivity != null) {
											WebNoteActivity.webNoteActivity
													.refreshReplyCount();
										}
										return;
									}
								}

								CustomToast.showWorningToast(
										NoteReplyActivity.this.activity, "删除失败！");
							}
						}
					}

					@Override
					public void onStart() {
						if (NoteReplyActivity.this.activity != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (NoteReplyActivity.this.activity != null) {
							dialog.dismiss();
						}
					}

				});
	}

	private void queryReplies(final boolean isLoadMore) {

		int startPos = 0;

		if (isLoadMore) {
			// Same paging as the vote-user list: the offset is the adapter's row count, with ten
			// rows per page.
			startPos = mAdapter.getCount();
		}

		String url = "http://www.reading.example:83/Reading.svc/queryExperienceReply/"
				+ MainActivity.userId + "/" + experienceId + "/" + startPos + "/10";
		JsonObject jsonObject = new JsonObject();

		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (NoteReplyActivity.this.activity != null) {
					// Called before parsing, so the refresh indicator stops even when the request
					// fails on the server side.
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil
							.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (("" + resultMap.get("M")).equals("1001")) {

							String data = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil
									.jsonToList(MessageGZIP.uncompressToString(
											Base64.decode(data), "UTF-8"));

							// A refresh clears the existing rows; bottom-loading keeps them.
							if (!isLoadMore) {
								mAdapter.clear(mLoadListView);
							}

							mAdapter.setData(datas);

							// E.g. a page of 10 rows keeps bottom-loading enabled, while a page of
							// 7 rows or a null list disables it.
							mLoadListView
									.hasMoreLoad(datas == null ? false
											: datas.size() >= 10);
						} else {
							CustomToast.showWorningToast(
									NoteReplyActivity.this.activity, "请求失败！");
						}
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (NoteReplyActivity.this.activity != null) {
					endLoad(false);
				}
			}
		};
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), callback);
	}
}
