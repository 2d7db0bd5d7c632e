/*
 * Shows the replies to one commented object (identified by pkId and type) in a pull-to-refresh
 * list, lets the user post a reply or delete one of their own, and keeps a header row with the
 * original text and the reply count. onCreate reads the launch extras, builds the header and
 * adapter, opens the comment box and calls onRefresh. onRefresh fetches the reply list and, for
 * type 2, also fetches the object's own record to refresh fid and count. Every request follows the
 * same pattern: show a progress dialog, treat a response "M" of "1001" as handled and a "J" of
 * "-1" as rejected, then adjust count, redraw the header and, by type, notify another screen.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ActivityEvent;
import com.zensavia.readingclub.activity.base.CommentView;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.adapter.ReCommentItemAdapter;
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

public class BookCommentActivity extends PullToRefreshBottomLoadActivity
		implements AdapterView.OnItemClickListener, ActivityEvent {

	/**
	 * Header row above the list; setNum writes into it, and onsetInfo only acts once it has been
	 * added.
	 */
	private View vHead;

	/**
	 * -1 marks the extra as absent, and onCreate then finishes the activity at once.
	 */
	private int pkId = -1;
	/**
	 * Parent id passed to the change notifications; onsetInfo overwrites it with "bookId" from the
	 * type-2 record.
	 */
	private int fid = -1;
	/**
	 * Sent as object_type and in the list URL; 2 also triggers queryComment and BookInfoActivity
	 * notices, 3 triggers BookListInfoActivity broadcasts.
	 */
	private int type;
	/**
	 * Reply count shown in the header: +1 after a successful post, -1 after a successful delete,
	 * replaced by "commentCount" from queryComment.
	 */
	private int count = 0;

	/**
	 * Packs the arguments under the keys onCreate reads; id becomes "pkId" and title becomes
	 * "content", the HTML shown in the header.
	 */
	public static void launch(Context cxt, int type, int fid, int id,
			int count, String title, int atUserId, String atUserName) {
		Intent intent = new Intent(cxt, BookCommentActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("fid", fid);
		intent.putExtra("pkId", id);
		intent.putExtra("count", count);
		intent.putExtra("content", title);
		intent.putExtra("atUserId", atUserId);
		intent.putExtra("atUserName", atUserName);
		cxt.startActivity(intent);

	}

	private ReCommentItemAdapter mAdapter;
	private CommentView mCommentView;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_common_reply);
		setTitle("回应");
		Intent intent = getIntent();
		pkId = intent.getIntExtra("pkId", pkId);
		if (pkId == -1) {
			finish();
		} else {
			// The header is added before setAdapter because older Android ListViews only accept
			// header views before an adapter is set.
			vHead = LayoutInflater.from(this).inflate(
					R.layout.adapter_haswantread_index, null);
			mLoadListView.addHeaderView(vHead);
			String content = intent.getStringExtra("content");
			type = intent.getIntExtra("type", type);
			count = intent.getIntExtra("count", 0);
			fid = intent.getIntExtra("fid", fid);
			((TextView) vHead.findViewById(R.id.tvName)).setText(Html
					.fromHtml(content));
			setNum();

			mAdapter = new ReCommentItemAdapter();
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			mLoadListView.setOnItemClickListener(this);
			mCommentView = new CommentView(findViewById(R.id.view_comment));
			// The box starts addressed to the launch's atUserId/atUserName; the EditText fills
			// objects[0], so the id and name land in slots 1 and 2.
			onShowCommentView(mCommentView.getEt(),
					getIntent().getIntExtra("atUserId", 0), getIntent()
							.getStringExtra("atUserName"));
			onRefresh();
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Shows count with the reply icon when positive, otherwise hides the view, e.g. deleting the
	 * only reply takes count from 1 to 0 and hides it.
	 */
	private void setNum() {
		((TextView) vHead.findViewById(R.id.tvNum)).setText(count + "");
		if (count > 0) {
			vHead.findViewById(R.id.tvNum).setVisibility(View.VISIBLE);
			Drawable drawable = getResources().getDrawable(R.drawable.reply);
			((TextView) vHead.findViewById(R.id.tvNum))
					.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
							null, null);
		} else {
			vHead.findViewById(R.id.tvNum).setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		// For type 2 both requests run, each with its own dialog; queryComment may then replace
		// count and fid.
		if (type == 2)
			queryComment();
		queryAllComment();
	}

	@Override
	public void onBottomLoad(ListView listView) {

	}

	private SingleChoosePopup mSingleChoosePopup;

	/**
	 * Only a showing popup is dismissed and cleared; a non-showing one keeps its reference until
	 * replaced.
	 */
	private void dismissPopup() {
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {

			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Positions include the header, whose item is not a reply map; any exception here,
			// including this cast, ends in the empty catch below.
			final Map<String, Object> map = (Map<String, Object>) parent
					.getAdapter().getItem(position);
			// The user's own reply opens a delete popup; anyone else's opens the comment box
			// addressed to that author.
			if (MainActivity.isLocalUser(JsonUtil.getItemInt(map, "userId"))) {
				hideSoftInput(mCommentView.getEt());
				dismissPopup();
				mSingleChoosePopup = new SingleChoosePopup(this);
				mSingleChoosePopup.setData(null,
						new String[] { "<font color=\"#FF5A60\">删除</font>" }, true,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The popup has one option, so only the view whose tag_id tag
								// parses to 0 triggers the delete.
								if (v.getTag(R.id.tag_id) != null
										&& Integer.parseInt(""
												+ v.getTag(R.id.tag_id)) == 0) {
									delComment(map);
								}
							}
						});
				mSingleChoosePopup.showAtLocation(parent, Gravity.NO_GRAVITY,
						0, 0);
			} else {
				onShowCommentView(view,
						JsonUtil.getItemInt(map, "userId"),
						JsonUtil.getItemString(map, "userName"));
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onCommentBackBtnClick() {
		hideSoftInput(mCommentView.getEt());
		mCommentView.getEt().setText("");
	}

	@Override
	public void onShowCommentView(Object... objects) {
		showSoftInput(mCommentView.getEt());
		// objects[1] must be an Integer and objects[2] a String; shorter arrays fall back to 0 and
		// "".
		mCommentView.setTxt("", objects.length > 1 ? ((Integer) objects[1])
				: 0, objects.length > 2 ? ((String) objects[2]) : "");
	}

	@Override
	public void onCommentBtnClick(Object... objects) {
		hideSoftInput(mCommentView.getEt());
		if (objects != null) {
			// Unlike onShowCommentView, objects[1] is cast to Long here.
			onCommentButtonCliked(objects.length > 1 ? ((Long) objects[1]) : 0,
					objects.length > 2 ? ((String) objects[2]) : "");
		}
	}

	/**
	 * Applies the first record returned by queryComment; a null map or a list without a header
	 * leaves everything unchanged.
	 */
	protected void onsetInfo(Map<String, Object> map) {
		if (map != null && mLoadListView.getHeaderViewsCount() > 0) {
			fid = JsonUtil.getItemInt(map, "bookId");
			count = JsonUtil.getItemInt(map, "commentCount");
			setNum();
		}
	}

	private void onCommentButtonCliked(long atUserId, String mContent) {
		// Empty text shows a warning and sends nothing.
		if (TextUtils.isEmpty(mContent)) {
			CustomToast.showWorningToast(this, "评论内容为空");
			return;
		}
		// The outer object carries the inner one serialized as a string under "J", plus "C" = 0,
		// e.g. {"J":"{\"object_type\":2,...}","C":0}.
		JsonObject jsonObject = new JsonObject();

		JsonObject jsonObject2 = new JsonObject();
		jsonObject2.addProperty("object_type", type);
		jsonObject2.addProperty("object_id", pkId);
		jsonObject2.addProperty("user_id", MainActivity.userId);
		jsonObject2.addProperty("at_user_id", atUserId);
		jsonObject2.addProperty("content", mContent);

		jsonObject.addProperty("J", jsonObject2.toString());
		jsonObject.addProperty("C", 0);

		String url = "http://www.bookclub.example:83/Reading.svc/postComment";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// Every callback returns early when the inherited activity reference is
						// null, so the dialog is left as it is.
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> o = JsonUtil.jsonToMap(arg0.result);
						if (o != null) {
							String M = o.get("M") + "";
							String J = o.get("J") + "";
							// "1001" with J "-1" means the post was rejected; any other M shows
							// the edit-failed toast, and an unparsable body shows nothing.
							if (M.equals("1001")) {
								if (J.equals("-1")) {
									CustomToast.showWorningToast(activity,
											"评论失败");
								} else {
									CustomToast.showRightToast(activity, "评论成功");
									// Clears the box, bumps count, then reloads the list, which
									// for type 2 re-fetches the record and may overwrite the
									// bumped count.
									onCommentBackBtnClick();
									count += 1;
									setNum();
									onRefresh();
									if (type == 2) {
										BookInfoActivity.sendDataChange(
												activity, fid);
									} else if (type == 3) {
										BookListInfoActivity
												.sendChangeBroadcast(activity,
														fid, true);
									}
								}
							} else {
								CustomToast.showWorningToast(activity, "编辑失败");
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
					public void onFailure(HttpException arg0, String arg1) {
						if (activity == null)
							return;
						dialog.dismiss();
					}
				});
	}

	/**
	 * The reply's "pk" goes into the URL path of a GET whose JSON body is empty.
	 */
	private void delComment(final Map<String, Object> map) {
		String url = "http://www.bookclub.example:83/Reading.svc/deleteComment/"
				+ JsonUtil.getItemInt(map, "pk");
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> o = JsonUtil.jsonToMap(arg0.result);
						if (o != null) {
							String M = o.get("M") + "";
							if (M.equals("1001")) {
								String J = o.get("J") + "";
								// Success needs M "1001" and J other than "-1"; the return skips
								// the failure toast that every other parsed response reaches.
								if (!"-1".equals(J)) {
									CustomToast.showRightToast(activity, "已删除");
									count -= 1;
									// The row is removed locally instead of reloading the list;
									// for type 2 queryComment still fetches the server's count.
									mAdapter.removeItem(map);
									mAdapter.notifyDataSetChanged();
									setNum();
									if (type == 2) {
										queryComment();
										BookInfoActivity.sendDataChange(
												activity, fid);
									} else if (type == 3) {
										BookListInfoActivity
												.sendChangeBroadcast(activity,
														fid, true);
									}
									return;
								}
							}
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
					public void onFailure(HttpException arg0, String arg1) {
						if (activity == null)
							return;
						dialog.dismiss();
					}
				});
	}

	/**
	 * The URL holds userId, type and pkId; J arrives as Base64 of gzip-compressed UTF-8 JSON,
	 * decoded into a list of row maps.
	 */
	private void queryAllComment() {
		String url = "http://www.bookclub.example:83/Reading.svc/queryAllComment/"
				+ MainActivity.userId + "/" + type + "/" + pkId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (activity == null)
							return;
						// Ends the pull-refresh state before parsing, so it stops even when M is
						// not "1001".
						endLoad(true);
						dialog.dismiss();
						Map<String, Object> o = JsonUtil.jsonToMap(arg0.result);
						if (o != null) {
							String M = o.get("M") + "";
							if (M.equals("1001")) {
								String J = o.get("J") + "";
								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(MessageGZIP
												.uncompressToString(
														Base64.decode(J),
														"UTF-8"));
								// Replaces the whole list; no further pages are requested,
								// matching the empty onBottomLoad.
								mAdapter.clear(mLoadListView);
								mAdapter.setData(datas);
								mLoadListView.hasMoreLoad(false);

							} else {
								CustomToast.showWorningToast(activity, "请求失败！");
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
					public void onFailure(HttpException arg0, String arg1) {
						if (activity == null)
							return;
						// On network failure the pull-refresh state ends with false and the list
						// is left as it was.
						endLoad(false);
						dialog.dismiss();
					}
				});
	}

	/**
	 * 点评评论
	 */
	private void queryComment() {

		// Uses the same encoded J as queryAllComment, and only the first decoded row is passed on
		// to onsetInfo.
		String url = "http://www.bookclub.example:83/Reading.svc/getBookComment/"
				+ MainActivity.userId + "/" + pkId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> o = JsonUtil.jsonToMap(arg0.result);
						if (o != null) {
							String M = o.get("M") + "";
							if (M.equals("1001")) {
								String J = o.get("J") + "";
								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(MessageGZIP
												.uncompressToString(
														Base64.decode(J),
														"UTF-8"));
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
						dialog.show();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						if (activity == null)
							return;
						dialog.dismiss();
					}
				});
	}

}
