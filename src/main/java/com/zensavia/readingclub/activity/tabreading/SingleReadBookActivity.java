/*
 * Shows one reading record and its replies. getSingleReadBook fetches the record and onsetInfo
 * renders it into a list header view, while queryAllComment pages the replies into mAdapter below
 * it. Votes, replies, deleting the record or one's own reply, editing and sharing each run from
 * click handlers; network actions refresh the views on success and, through setCommentForUpdate,
 * mark the result for the launching screen. The last loaded record is kept in item and read by
 * later actions, and atUserId/atUserName hold the current reply target shared by the hint, the
 * input view and the post.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ActivityEvent;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.base.CommentView;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.ReadBookReplyAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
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

/**
 *  单个阅读记录
 */

public class SingleReadBookActivity extends PullToRefreshBottomLoadActivity implements ActivityEvent {

	/**
	 * Holds the live instance from onCreate until onDestroy so other code can reach the open
	 * screen; it is null at any other time.
	 */
	public static SingleReadBookActivity singleReadBookActivity;

	private ImageView ivHead, imgShowMy, rightIV;
	private TextView tvName, tvTime, tvAttribute, tvContent, tvDelete, tvModify, tvPraiseNum, tvComment;
	private View vHead;
	private HorizontialListView hlist;
	private ListView vlist2;
	private CommentView mCommentView;
	/**
	 * Stays -1 when the intent carries no id, which makes onCreate finish at once.
	 */
	private int readBookId = -1;
	private int atUserId;
	private String atUserName;
	/**
	 * Last record map from getSingleReadBook; null until the first response, so share, profile and
	 * vote check it first, and vote updates it in place.
	 */
	private Map<String, Object> item;
	private SingleChoosePopup mSingleChoosePopup;
	private FrameLayout flComment;
	private ReadBookReplyAdapter mAdapter;
	private EditText inputTextET;
	/**
	 * Set while a reply post is in flight and cleared in both onSuccess and onFailure, so a second
	 * send tap during the request is ignored.
	 */
	private boolean hasSendReply = false;
	/**
	 * A value of 1 makes onCreate open the reply input right away, aimed at atUserId/atUserName.
	 */
	private int isShow;
	private Dialog dialog;

	/**
	 * Started for a result under REQUEST_READ_BOOK_CODE, so the caller receives what
	 * setCommentForUpdate stores.
	 */
	public static void launch(Activity act, int readBookId, int atUserId, String atUserName, int isShow) {
		Intent intent = new Intent(act, SingleReadBookActivity.class);
		intent.putExtra("readBookId", readBookId);
		intent.putExtra("atUserId", atUserId);
		intent.putExtra("atUserName", atUserName);
		intent.putExtra("isShow", isShow);
		act.startActivityForResult(intent, MyConfig.REQUEST_READ_BOOK_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_reply);
		TCAgent.onPageStart(activity, "单个阅读记录");

		setTitle("");
		singleReadBookActivity = this;

		// The title-bar share button goes through onClick to shareClick.
		rightIV = (ImageView) findViewById(R.id.title_right);
		rightIV.setImageResource(R.drawable.icon_share);
		rightIV.setVisibility(View.VISIBLE);
		rightIV.setOnClickListener(this);

		Intent intent = getIntent();
		readBookId = intent.getIntExtra("readBookId", readBookId);

		// Without an id there is nothing to load, so the screen closes before any view or request
		// is set up.
		if (readBookId == -1) {
			finish();
		} else {
			atUserId = intent.getIntExtra("atUserId", atUserId);
			atUserName = intent.getStringExtra("atUserName");
			isShow = intent.getIntExtra("isShow", isShow);

			// The record details live in a header view of the reply list, so they scroll with the
			// replies; onsetInfo writes to it only while the header is attached.
			vHead = LayoutInflater.from(this).inflate(R.layout.header_single_readbook, null);
			mLoadListView.addHeaderView(vHead);

			ivHead = (ImageView) vHead.findViewById(R.id.ivHead);
			tvName = (TextView) vHead.findViewById(R.id.tvname);
			tvTime = (TextView) vHead.findViewById(R.id.tvtime);
			tvAttribute = (TextView) vHead.findViewById(R.id.tvattribute);
			tvContent = (TextView) vHead.findViewById(R.id.tvcontent);
			hlist = (HorizontialListView) vHead.findViewById(R.id.hlist);
			vlist2 = (ListView) vHead.findViewById(R.id.vlist2);
			tvDelete = (TextView) vHead.findViewById(R.id.tvDelete);
			tvModify = (TextView) vHead.findViewById(R.id.tvModify);
			imgShowMy = (ImageView) vHead.findViewById(R.id.imgShowMy);
			tvPraiseNum = (TextView) vHead.findViewById(R.id.tvPraiseNum);
			tvComment = (TextView) vHead.findViewById(R.id.tvComment);
			flComment = (FrameLayout) findViewById(R.id.vcomment);
			inputTextET = (EditText) findViewById(R.id.et);
			inputTextET.setHintTextColor(getResources().getColor(R.color.light_gray));
			setInputHint();


			ivHead.setOnClickListener(this);
			tvName.setOnClickListener(this);
			tvDelete.setOnClickListener(this);
			tvModify.setOnClickListener(this);
			tvPraiseNum.setOnClickListener(this);
			tvComment.setOnClickListener(this);

			// The request is asynchronous, so starting it before the adapter exists is fine; its
			// result arrives later through onsetInfo.
			getSingleReadBook();

			// The adapter must be set before onRefresh, because queryAllComment reads mAdapter for
			// the paging offset and fills it.
			mAdapter = new ReadBookReplyAdapter();
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);

			// The reply bar is hidden for visitors who are not logged in; successLoginRefresh
			// shows it again after login.
			flComment.setVisibility(StringUtil.isEmptyOrZero(MainActivity.userId) ? View.GONE : View.VISIBLE);
			mCommentView = new CommentView(findViewById(R.id.view_comment));

			// mCommentView must already exist here, since onShowCommentView uses its edit text.
			if(isShow == 1) {
				onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
			}

			onRefresh();
		}
	}

	/**
	 * The count text is left empty at zero. Vote 0 shows the good_d icon and any other value shows
	 * good; this runs after a vote succeeds, not on first load.
	 */
	private void setVoteNum(int vote, int count) {
		tvPraiseNum.setText(count > 0 ? count + "" : "");
		if (vote == 0) {
			Drawable drawable = tvPraiseNum.getResources().getDrawable(R.drawable.good_d);
			tvPraiseNum.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		} else {
			Drawable drawable = tvPraiseNum.getResources().getDrawable(R.drawable.good);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			tvPraiseNum.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
	}

	private void setReplyNum(int count) {
		tvComment.setText(count > 0 ? count + "" : "");
	}

	/**
	 * Clears the reply target and the typed text after a post, so the next reply goes to the
	 * record itself and the hint becomes plain.
	 */
	private void initInput() {
		atUserId = 0;
		atUserName = "";
		setInputHint();
		mCommentView.setTxt("", atUserId, atUserName);
	}

	private void setInputHint(){
		// Both 0 and -1 mean no user is being answered, so the hint has no name.
		if (atUserId == 0 || atUserId == -1) {
			inputTextET.setHint("回复");
		} else {
			inputTextET.setHint("回复" + atUserName);
		}
	}

	/**
	 * Runs only when the record is loaded and lists at least one book, because the share image is
	 * the first book's cover; otherwise the tap does nothing.
	 */
	private void shareClick() {
		if (item != null) {
			List<Map<String, Object>> books = JsonUtil.jsonToList((JsonUtil.getItemString(item, "bookArrayJson")));
			if (books != null && books.size() > 0) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", "小花生阅读记录");
				map.put("share_content", JsonUtil.getItemString(item, "content"));
				map.put("url", "http://www.readingapp.example:83/mreadbook_" + JsonUtil.getItemInt(item, "pk"));
				map.put("imagePath", HImageLoader.getBookImgUrl(JsonUtil.getItemString(books.get(0), "frontCover")));
				BaseShareActivity.launch(this, map);
			}
		}
	}

	@Override
	protected void onDestroy() {
		TCAgent.onPageEnd(activity, "单个阅读记录");
		// Cleared so the static field never points at a destroyed screen.
		singleReadBookActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Avatar and name share one case and open the author's profile once the record is
			// loaded.
			case R.id.ivHead:
			case R.id.tvname:
				if(item != null) {
					OtherPersonActivity.launch(this, JsonUtil.getItemInt(item, "userId"));
				}
				break;
			case R.id.title_right:
				shareClick();
				break;
			case R.id.tvDelete://删除
				// On confirm, the yes/no dialog is swapped for a loading animation, and the delete
				// runs on the main thread about 300 ms later.
				dialog = ((BaseActivity)v.getContext()).createYesNoDialog(v.getContext(), "", "确定", "取消", "确定要删除这条记录吗？", new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								dismisDialog();
								dialog = Const.createAnimationDailog(v.getContext());
								dialog.show();

								// The worker thread only posts to the main handler, so delReadBook
								// and dismisDialog both run on the UI thread; dismisDialog then
								// closes the animation dialog, while delReadBook shows its own.
								new Thread(new Runnable() {
									@Override
									public void run() {
										MyApplication.getMainHandler().postDelayed(new Runnable() {
											@Override
											public void run() {
												delReadBook();
												dismisDialog();
											}
										}, 300);
									}
								}).start();
							}
							break;
						}
					}
				});//创建对话框

				dialog.show();

				break;

			case R.id.tvModify://编辑
				// Hands the whole record, serialized to JSON, to the publish screen for editing.
				PublishReadBookActivity.launch(this, JsonUtil.objectToJson(item));
				break;
			case R.id.tvComment://评论
				// Commenting and voting both need a login; without one, the user is sent to the
				// login screen, whose result comes back in onActivityResult.
				if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
					MainActivity.mainActivity.toLogin(this);
				} else {
					// A comment from this button answers the record, not a user, so the target is
					// reset first.
					atUserId = 0;
					atUserName = "";
					setInputHint();
					onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
				}
				break;
			case R.id.tvPraiseNum://投票
				if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
					MainActivity.mainActivity.toLogin(this);
				} else {
					vote();
				}
				break;
		}
	}

	/**
	 * Clears the field only when the dialog was showing, so a dialog that was never shown keeps
	 * its reference.
	 */
	private void dismisDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Called after login: shows the reply bar and reloads the record, so the owner controls match
	 * the new user.
	 */
	public void successLoginRefresh() {
		flComment.setVisibility(StringUtil.isEmptyOrZero(MainActivity.userId) ? View.GONE : View.VISIBLE);
		getSingleReadBook();
	}

	@Override
	public void onRefresh() {
		// Shows the spinner before the first page is requested; endLoad in the callback ends it.
		if (null != mSwipeRefreshLayout) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		queryAllComment(false);
	}

	/**
	 * Loading more appends the next page, using the current item count as the offset.
	 */
	@Override
	public void onBottomLoad(ListView listView) {
		queryAllComment(true);
	}

	private void dismissPopup() {
		if (null != mSingleChoosePopup && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	/**
	 * Builds a popup with one option, Delete. The tapped row carries its index in the tag_id tag,
	 * and only index 0 starts delCommentReply for this reply.
	 */
	private void showDeleteWindow(final Map<String, Object> map, View v) {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(this);
		String[] dt = new String[1];
		dt[0] = "<font color=\"#FF5A60\">删除</font>";
		mSingleChoosePopup.setData(null, dt, true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object obj = v.getTag(R.id.tag_id);
				if (obj != null && obj instanceof Integer && Integer.parseInt(obj.toString()) == 0) {
					delCommentReply(map);
				}
			}
		});
		// Shown at window position 0,0; the view passed in is only used to reach the window.
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}

	@Override
	public void onCommentBackBtnClick() {
		hideSoftInput(mCommentView.getEt());
		mCommentView.getEt().setText("");
	}

	@Override
	public void onShowCommentView(Object... args) {
		showSoftInput(mCommentView.getEt());
		mCommentView.setTxt("",
				args.length > 1 ? (Integer) args[1] : 0,
				args.length > 2 ? (String) args[2] : "");
	}

	@Override
	public void onCommentBtnClick(Object... args) {
		hideSoftInput(mCommentView.getEt());
		if (args != null) {
			// Here args[1] is cast to Long, not Integer, and the text in args[2] is what gets
			// posted.
			onCommentButtonCliked(args.length > 1 ? (Long) args[1] : 0, args.length > 2 ? (String) args[2] : "");
		}
	}

	/**
	 * With replay true the tapped reply's author becomes the reply target; with false, and only if
	 * that author is the logged-in user, the delete popup appears.
	 */
	public void itemClickAction(Map<String, Object> map, boolean replay) {
		int replyUserId = JsonUtil.getItemInt(map, "userId");
		if (replay) {
			atUserId = replyUserId;
			atUserName = JsonUtil.getItemString(map, "userName");
			setInputHint();
			onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
		} else {
			if (MainActivity.userId.equals(replyUserId + "")) {
				showDeleteWindow(map, inputTextET);
			}
		}
	}

	/**
	 * Fills the header from one record map and keeps it in item. The owner check compares the
	 * logged-in id, parsed as an int, with the record's userId and controls the delete, edit and
	 * owner markers.
	 */
	protected void onsetInfo(final Map<String, Object> map) {
		if (map != null && mLoadListView.getHeaderViewsCount() > 0) {
			item = map;
			boolean isMy = Integer.parseInt(MainActivity.userId) == JsonUtil.getItemInt(item, "userId");
			tvName.setText(JsonUtil.getItemString(map, "userName"));
			HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(map, "userId"),
					JsonUtil.getItemString(map, "userPicture")), ivHead, HImageLoader.createOptions(0, 0));

			tvTime.setText(JsonUtil.getItemString(map, "timeDisplayString"));

			List<Map<String, Object>> childs = JsonUtil.jsonToList(JsonUtil.getItemString(map, "childArrayJson"));
			String strAttribute = "";
			if (childs != null && childs.size() > 0) {
				String strUserName;
				// Takes at most the first two child names: at i == 2 the loop breaks before
				// appending.
				for (int i = 0; i < childs.size(); i++) {
					strUserName = JsonUtil.getItemString(childs.get(i), "name");
					if (i > 1) {
						break;
					}
					strAttribute = String.format("%s%s,", strAttribute, strUserName);
				}
			}
			// With children A, B and C and bookCount 5, the loop builds "A,B,"; the result is that
			// string after StringUtil.trimEnd, then "..." because there are more than two, then "
			// 5本".
			strAttribute = String.format("%s%s %d本", StringUtil.trimEnd(strAttribute), childs != null && childs.size() > 2 ? "..." : "", JsonUtil.getItemInt(map, "bookCount"));
			tvAttribute.setText(strAttribute);

			String strContent = JsonUtil.getItemString(map, "content");
			tvContent.setVisibility(TextUtils.isEmpty(strContent) ? View.GONE : View.VISIBLE);
			tvContent.setText(JsonUtil.getItemString(map, "content"));

			// The book strip and the share image both read the same bookArrayJson list.
			List<Map<String, Object>> pictures = JsonUtil.jsonToList(JsonUtil.getItemString(item, "bookArrayJson"));
			hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A tap on any failing item is ignored by the empty catch, so a bad row never
					// crashes the screen.
					try {
						final Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
						if (map != null) {
							BookInfoActivity.launch(hlist.getContext(), JsonUtil.getItemInt(map, "pk"));
						}
					} catch (Exception ex) {
					}
				}
			});
			if (null == pictures || pictures.size() == 0) {
				hlist.setVisibility(View.GONE);
			} else {
				hlist.setVisibility(View.VISIBLE);
				// A new adapter is made on each render, so a reload replaces the book strip.
				VItemAdapter adapter = new VItemAdapter();
				hlist.setAdapter(adapter);
				adapter.setData(pictures);
			}

			List<Map<String, Object>> commentArray = JsonUtil.jsonToList(JsonUtil.getItemString(item, "bookCommentArrayJson"));
			// The embedded book comment list shows only when bookCommentArrayJson has at least one
			// entry.
			vlist2.setVisibility(commentArray != null && commentArray.size() > 0 ? View.VISIBLE : View.GONE);
			if (vlist2.getVisibility() == View.VISIBLE) {
				vlist2.setVisibility(View.VISIBLE);
				DiscussTypeAdapter.VBookCommentAdapter adapter = new DiscussTypeAdapter.VBookCommentAdapter();
				vlist2.setAdapter(adapter);
				adapter.setData(commentArray);
			}


			tvDelete.setVisibility(!isMy ? View.GONE : View.VISIBLE);
			tvModify.setVisibility(!isMy ? View.GONE : View.VISIBLE);
			imgShowMy.setVisibility(!isMy ? View.GONE : View.VISIBLE);

			// On load the like state is shown through the selected flag and the count text;
			// setVoteNum changes the icon after later votes.
			tvPraiseNum.setSelected(JsonUtil.getItemInt(item, "vote") == 1);
			int num = JsonUtil.getItemInt(item, "voteCount");
			tvPraiseNum.setText(num == 0 ? "" : "" + num);
			setReplyNum(JsonUtil.getItemInt(item, "commentCount"));
		}
	}

	/**
	 * Tells the launching screen that this record (pkId) changed; it is called after a posted
	 * reply, a deleted reply and a vote, and the last call stands.
	 */
	private void setCommentForUpdate(){
		Intent intentToReturnBook = new Intent();
		intentToReturnBook.putExtra("isUpdateComment", true);
		intentToReturnBook.putExtra("pkId", readBookId);
		setResult(RESULT_OK, intentToReturnBook);
	}

	/**
	 * Empty text is rejected with a toast. Otherwise the JSON body sends object type 10, the
	 * record id, the user and the atUserId field; the body is put in "J" as a string next to "C":
	 * 0.
	 */
	private void onCommentButtonCliked(long aAtUserId, String content) {

		if (TextUtils.isEmpty(content)) {
			CustomToast.showWorningToast(this, "评论内容为空");
		} else if (!hasSendReply) {
			hasSendReply = true;
			JsonObject topJson = new JsonObject();
			JsonObject json = new JsonObject();
			json.addProperty("object_type", 10);
			json.addProperty("object_id", readBookId);
			json.addProperty("user_id", MainActivity.userId);
			json.addProperty("at_user_id", atUserId);
			json.addProperty("content", content);

			topJson.addProperty("J", json.toString());
			topJson.addProperty("C", 0);

			String url = "http://www.readingapp.example:83/Reading.svc/postComment";
			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, topJson.toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					hasSendReply = false;
					if (activity != null) {
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String resultCode = "" + resultMap.get("M");
							String J = "" + resultMap.get("J");
							// Status M "1001" means the request was handled, and J "-1" then means
							// the comment was refused. Success resets the input, closes the
							// keyboard, reloads the replies and the header counts, and sets the
							// result.
							if (resultCode.equals("1001")) {
								if (J.equals("-1")) {
									CustomToast.showWorningToast(activity, "评论失败");
								} else {
									CustomToast.showRightToast(activity, "评论成功");
									initInput();
									onCommentBackBtnClick();
									onRefresh();
									getSingleReadBook();
									setCommentForUpdate();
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
				public void onFailure(HttpException error, String JSONMSG) {
					hasSendReply = false;
					if (activity != null) {
						dialog.dismiss();
					}
				}
			});
		}
	}

	private void delReadBook() {
		// The record id in the URL comes from the loaded item, not from readBookId.
		String url = "http://www.readingapp.example:83/Reading.svc/deleteReadingRecordV2/" + JsonUtil.getItemInt(item, "pk");
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (this != null) {
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (("" + resultMap.get("M")).equals("1001")) {
							String J = "" + resultMap.get("J");
							// Only J equal to "1" counts as deleted: the record list screen
							// reloads and this screen closes. Any other answer with a parsed body
							// shows the failure toast.
							if ("1".equals(J)) {
								//刷新阅读记录列表
								NewReadBooksActivity.newReadBooksActivity.onRefresh();
								//finish this activtity
								finish();
								return;
							}
						}
						CustomToast.showWorningToast(activity, "删除失败！");
					}
				}
			}

			@Override
			public void onStart() {
				if (this != null) {
					dialog.show();
				}
			}

			@Override
			public void onFailure(HttpException error, String JSONMSG) {
				if (this != null) {
					dialog.dismiss();
				}
			}
		});
	}

	private void delCommentReply(final Map<String, Object> map) {
		// Deletes one reply by its pk; the map is kept so the same object can be removed from the
		// adapter.
		String url = "http://www.readingapp.example:83/Reading.svc/deleteComment/" + JsonUtil.getItemInt(map, "pk");
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (("" + resultMap.get("M")).equals("1001")) {
							String J = "" + resultMap.get("J");
							// Any J except "-1" counts as success. The reply leaves the list
							// without a full reload, and the header is fetched again for the new
							// counts.
							if (!"-1".equals(J)) {
								CustomToast.showRightToast(activity, "已删除");
								mAdapter.removeItem(map);
								mAdapter.notifyDataSetChanged();
								getSingleReadBook();
								setCommentForUpdate();
								return;
							}
						}
						CustomToast.showWorningToast(activity, "删除失败！");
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
			public void onFailure(HttpException error, String JSONMSG) {
				if (activity != null) {
					dialog.dismiss();
				}
			}
		});
	}

	private void vote() {
		if (item != null) {
			// Toggles the current vote: 0 sends 1 and any other value sends 0. The path segment 10
			// matches the object type used when posting and querying comments.
			int vote = JsonUtil.getItemInt(item, "vote") == 0 ? 1 : 0;
			String url = "http://www.readingapp.example:83/Reading.svc/vote/" + MainActivity.userId + "/10/" + JsonUtil.getItemInt(item, "pk") + "/" + vote;

			JsonObject json = new JsonObject();
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, json.toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (this != null) {
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (("" + resultMap.get("M")).equals("1001")) {
								// The count changes locally rather than being reloaded; for
								// example, vote 0 with voteCount 4 sends 1 and shows 5. item is
								// updated so the next tap toggles back.
								int voteCount = JsonUtil.getItemInt(item, "voteCount") + (vote == 1 ? 1 : -1);
								item.put("vote", vote);
								item.put("voteCount", voteCount);
								setVoteNum(vote, voteCount);
								setCommentForUpdate();
							}
						}
					}
				}

				@Override
				public void onStart() {

				}

				@Override
				public void onFailure(HttpException error, String JSONMSG) {

				}
			});
		}
	}

	/**
	 * Pages of 10 replies. A refresh asks for offset 0 and clears the list first; load-more uses
	 * the current count, so with 20 shown the next request asks from 20, and a reply of 3 turns
	 * load-more off.
	 */
	private void queryAllComment(final boolean isLoadMore) {
		int offset = isLoadMore ? mAdapter.getCount() : 0;

		String url = "http://www.readingapp.example:83/Reading.svc/queryComment/" + MainActivity.userId + "/10/" + readBookId + "/" + offset + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else {
							String J = "" + resultMap.get("J");
							// J is Base64 text of GZIP-compressed UTF-8 JSON, so it is decoded,
							// then inflated, then parsed into a list of maps.
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(J), "UTF-8"));
							if (!isLoadMore) {
								mAdapter.clear(mLoadListView);
							}
							mAdapter.setData(datas);
							// A page of 10 or more items means more may exist; a short or null
							// page stops bottom loading.
							mLoadListView.hasMoreLoad((datas != null && datas.size() >= 10));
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
			public void onFailure(HttpException error, String JSONMSG) {
				if (activity != null) {
					endLoad(false);
				}
			}
		});
	}

	private void getSingleReadBook() {
		// Uses the same J decoding as queryAllComment and renders only the first record in the
		// list; an empty list leaves the header as it is.
		String url = "http://www.readingapp.example:83/Reading.svc/getReadingRecordV2/" + MainActivity.userId + "/" + readBookId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else {
							String J = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(J), "UTF-8"));
							if (datas != null && datas.size() > 0) {
								onsetInfo(datas.get(0));
							}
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
			public void onFailure(HttpException error, String JSONMSG) {
				if (activity != null) {
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login result that reports successLogin as true refreshes the screen;
		// other results are left to the base class.
		if (resultCode == RESULT_OK) {
			if (requestCode == MyConfig.REQUEST_LOGIN) {
				boolean hadLogin = data.getBooleanExtra("successLogin", false);
				if (hadLogin) {
					successLoginRefresh();
				}
			}
		}
	}

	/**
	 * Feeds the horizontal book strip; each tap opens the book by its pk through the listener set
	 * in onsetInfo.
	 */
	private class VItemAdapter extends BaseListAdapter<Map<String, Object>> {

		@Override
		protected int getLayoutId() {
			return R.layout.book_item;
		}

		@Override
		public void setData(List<Map<String, Object>> datas) {
			clear();
			super.setData(datas);
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new VViewHolde(view);
		}

		@Override
		protected void setValue(AbsViewHolder holder, int position) {
			((VViewHolde) holder).setValue(getItem(position), position);
		}

		/**
		 * Caches the cover image and name views of one book cell.
		 */
		private class VViewHolde extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {
			View view;
			ImageView iv;
			TextView tvName;

			public VViewHolde(View view) {
				this.view = view;
				iv = (ImageView) view.findViewById(R.id.image);
				tvName = (TextView) view.findViewById(R.id.name);
			}

			public void setValue(Map<String, Object> map, int position) {
				// Edge cells get 10dip of outer padding and 3dip elsewhere: with three books the
				// left/right pads are 10/3, 3/3 and 3/10, and a single book gets 10/10.
				int l = position == 0 ? 10 : 3;
				int r = position == getCount() - 1 ? 10 : 3;
				view.setPadding(SystemUtils.dipToPixel(view.getContext(), l), 0, SystemUtils.dipToPixel(view.getContext(), r), 0);
				// A null map keeps the padding but leaves the old text and image in the reused
				// cell.
				if (map != null) {
					tvName.setText(JsonUtil.getItemString(map, "name"));
					HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")), iv, HImageLoader.createOptions(0, 0));
				}
			}

		}
	}

}
