/*
 * Shows one book-exchange post with its paged list of comments, and lets the viewer vote, comment,
 * share, and, for their own post, edit, delete, close or republish it. onCreate builds a list
 * header for the post, then starts two independent requests: getSingleTransferBook fills the
 * header through onsetInfo, and queryAllComment fills the reply adapter. Every action sends a
 * request and then re-fetches the header so counts stay current. Comment changes report back to
 * the launching screen through setCommentForUpdate. Other screens are refreshed through their
 * static instance fields when a post is deleted or its status changes.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.zensavia.readingclub.activity.tabmy.MyExchangeBookActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.ExchangeBookReplyAdapter;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both the post map in item and the reply target held in atUserId and atUserName are changed by
 * user actions and by network callbacks.
 */
public class SingleExchangeBookActivity extends PullToRefreshBottomLoadActivity implements ActivityEvent {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is alive;
	 * it gives other code a handle to the current screen.
	 */
	public static SingleExchangeBookActivity singleExchangeBookActivity = null;
	
	private View vHead;
	private ImageView ivHead;
	private TextView tvName,tvTime,tvAttribute,tvContent;
	private HorizontialListView hlist;
	private TextView tvPrice;
	private TextView tvDelete, tvModify, tvClose,tvGood,tvComment;
	private ImageView rightIV;

	/**
	 * One shared slot for the confirm dialog and the loading dialog that follows it; dismisDialog
	 * clears it after each use.
	 */
	private Dialog dialog;
	/**
	 * The last post map received from the server, or null until the first header response; click
	 * handlers ignore taps while it is null.
	 */
	private Map<String, Object> item;
	
	/**
	 * bookTransferId stays -1 when the intent lacks it, which makes onCreate finish at once.
	 * atUserId 0 or -1 means the reply is addressed to the post rather than to a user.
	 */
	private int bookTransferId = -1, atUserId, isShow;
	private String atUserName;
	private SingleChoosePopup mSingleChoosePopup;
	/**
	 * Set while a comment post is in flight so a second tap cannot send a duplicate; both
	 * callbacks clear it.
	 */
	private boolean hasSendReply = false;

	private ExchangeBookReplyAdapter mAdapter;



	/**
	 * Starts the screen for a result with REQUEST_TRANSFER_CODE, so the caller can receive the
	 * extras written by setCommentForUpdate. An isShow of 1 opens the comment input on arrival.
	 */
	public static void launch(Activity act, int bookTransferId, int aAtUserId, String aAtUserName, int isShow) {
		Intent i = new Intent(act, SingleExchangeBookActivity.class);
		i.putExtra("bookTransferId", bookTransferId);
		i.putExtra("atUserId", aAtUserId);
		i.putExtra("atUserName", aAtUserName);
		i.putExtra("isShow", isShow);
		act.startActivityForResult(i, MyConfig.REQUEST_TRANSFER_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_reply);
		setTitle("");
		singleExchangeBookActivity = this;
		rightIV = (ImageView) findViewById(R.id.title_right);
		rightIV.setImageResource(R.drawable.icon_share);
		rightIV.setVisibility(View.VISIBLE);
		rightIV.setOnClickListener(this);
		Intent intent = getIntent();
		// The current field value, -1, is used as the default, so a missing extra is detectable on
		// the next line.
		bookTransferId = intent.getIntExtra("bookTransferId", bookTransferId);
		if (bookTransferId == -1) {
			finish();
			return;
		}
		// The default is the field's initial value, 0, which means a reply to the post itself.
		atUserId = intent.getIntExtra("atUserId", atUserId);
		atUserName = intent.getStringExtra("atUserName");
		isShow = intent.getIntExtra("isShow", isShow);
		vHead = LayoutInflater.from(this).inflate(
				R.layout.header_single_exchange_book, null);
		// The header must be added before setAdapter on the next lines is reached, and onsetInfo
		// only fills it when a header is present.
		mLoadListView.addHeaderView(vHead);
		ivHead = (ImageView) vHead.findViewById(R.id.ivHead);
		tvName = (TextView) vHead.findViewById(R.id.tvname);
		tvTime = (TextView) vHead.findViewById(R.id.tvtime);
		tvAttribute = (TextView) vHead.findViewById(R.id.tvattribute);
		tvContent = (TextView) vHead.findViewById(R.id.tvBookContent);
		hlist = (HorizontialListView) vHead.findViewById(R.id.hlist);

		tvPrice = (TextView) vHead.findViewById(R.id.tvPrice);
		tvDelete = (TextView) vHead.findViewById(R.id.tvDelete);
		tvModify = (TextView) vHead.findViewById(R.id.tvModify);
		tvClose = (TextView) vHead.findViewById(R.id.tvClose);
		tvGood = (TextView) vHead.findViewById(R.id.tvGood);
		tvComment = (TextView) vHead.findViewById(R.id.tvComment);
		// flComment and inputTextET are assigned here before setInputHint reads inputTextET.
		flComment = (FrameLayout) findViewById(R.id.vcomment);
		inputTextET = (EditText) findViewById(R.id.et);
		inputTextET.setHintTextColor(getResources().getColor(R.color.light_gray));
		
		setInputHint();
		ivHead.setOnClickListener(this);
		tvName.setOnClickListener(this);
		tvDelete.setOnClickListener(this);
		tvModify.setOnClickListener(this);
		tvClose.setOnClickListener(this);
		tvGood.setOnClickListener(this);
		tvComment.setOnClickListener(this);
		// Starts the header request. Its callback runs later, after the adapter below has been
		// set.
		getSingleTransferBook();
		mAdapter = new ExchangeBookReplyAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		// The comment bar is shown only when a user id is present and non-zero;
		// successLoginRefresh repeats this check after login.
		flComment.setVisibility(StringUtil.isEmptyOrZero(MainActivity.userId) ? View.GONE : View.VISIBLE);
		mCommentView = new CommentView(findViewById(R.id.view_comment));
		// An isShow of 1 from launch pops the keyboard on the comment box right away. The reply
		// target from the intent is already in atUserId and atUserName.
		if (isShow == 1) {
			onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
		}
		// Loads the first page of comments. In queryAllComment, a false argument means index 0 and
		// clearing the adapter.
		onRefresh();

	}
	// 刷新
	public void refreshHead() {
		// Only the post header is reloaded; the comment list is left as it is.
		getSingleTransferBook();
	}

	/**
	 * Called after a vote succeeds. Zero votes shows an empty label, and vote 0 shows the unfilled
	 * thumb drawable; any other value shows the filled one.
	 */
	private void setVoteNum(int vote, int num) {
		tvGood.setText(num > 0 ? num + "" : "");
		if (vote == 0) {
			tvGood.setCompoundDrawablesWithIntrinsicBounds(tvGood.getResources().getDrawable(R.drawable.good_d), null,null, null);
		} else {
			Drawable d = tvGood.getResources().getDrawable(R.drawable.good);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			tvGood.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		}

	}

	private void setReplyNum(int num) {
		tvComment.setText(num > 0 ? num + "" : "");
	}

	/**
	 * Resets the reply target to the post itself and clears the comment view text. It runs after a
	 * comment is accepted so the next one is not addressed to the previous user.
	 */
	private void initInput() {
		atUserId = 0;
		atUserName = "";
		setInputHint();
		mCommentView.setTxt("", atUserId, atUserName);
	}

	private void setInputHint() {
		// Both 0 and -1 mean no addressed user, so the plain hint is shown; otherwise the hint
		// names atUserName.
		if (atUserId == 0 || atUserId == -1) {
			inputTextET.setHint("回复");
		} else {
			inputTextET.setHint("回复" + atUserName);
		}
	}

	/********************************************** 分享 start *********************************************/
	private void shareClick() {
		// The share image comes from the first book in bookArrayJson. The link ends with the
		// post's pk.
		if (item != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("title", "书友图书交换");
			params.put("share_content",JsonUtil.getItemString(item, "content"));
			params.put("url", "http://www.bookswap.example/mexchangebook_"+JsonUtil.getItemInt(item, "pk"));
			List<Map<String, Object>> _mapList = JsonUtil.jsonToList(JsonUtil.getItemString(item, "bookArrayJson"));
			params.put("imagePath", HImageLoader.getBookImgUrl(JsonUtil.getItemString(_mapList.get(0),"frontCover")));
			BaseShareActivity.launch(this, params);
		}

	}

	/********************************************** 分享 end *********************************************/

	@Override
	protected void onDestroy() {
		singleExchangeBookActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		// Both the avatar and the name open the poster's profile.
		case R.id.tvname:
		case R.id.ivHead:
			if (item != null) {
				OtherPersonActivity.launch(this,JsonUtil.getItemInt(item, "userId"));
			}
			break;
		// 编辑
		case R.id.tvModify:
			// Passes the whole post map as JSON so the publish screen can be pre-filled for
			// editing.
			if (item != null) {
				ExchangeBookPublishActivity.launch(this,
						JsonUtil.objectToJson(item));
			}
			break;

		// 删除
		case R.id.tvDelete:
			if (item != null) {
				// On confirm, the confirm dialog is replaced with a loading dialog. Then, 300 ms
				// later on the main thread, delTransferBook runs and the loading dialog is closed.
				// delTransferBook shows its own request dialog for the network call.
				dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "", "确定", "取消", "你确定要删除这条记录吗？", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {// 确定
									dismisDialog();
									dialog = Const.createAnimationDailog(v.getContext());
									dialog.show();
									new Thread(new Runnable() {
										@Override
										public void run() {
											MyApplication.getMainHandler().postDelayed(new Runnable() {
												@Override
												public void run() {
													delTransferBook();
													dismisDialog();
												}
											}, 300);
										}
									}).start();
								}
							}
						});
				dialog.show();
			}
			break;
		// 关闭或再次发布
		case R.id.tvClose:
			if (item != null) {
				// The current status chooses the confirm wording: 0 asks to close, any other value
				// asks to republish. closeBookTransfer flips the status itself.
				final int transferStatus = JsonUtil.getItemInt(item, "status");// 0 --> 发布 1 --> 关闭
				dialog = ((BaseActivity) v.getContext()).createYesNoDialog(
						v.getContext(),
						"",
						"确定",
						"取消",
						String.format("确定要%s这条换书意向吗？",
								transferStatus == 0 ? "关闭" : "再次发布"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {// 确定
									dismisDialog();
									dialog = Const.createAnimationDailog(v.getContext());
									dialog.show();
									new Thread(new Runnable() {
										@Override
										public void run() {
											MyApplication.getMainHandler().postDelayed(new Runnable() {
												@Override
												public void run() {
													// The post map is passed so closeBookTransfer can
													// update its status for the personal list screen.
													closeBookTransfer(v.getContext(), item);
													dismisDialog();
												}
											}, 300);
										}
									}).start();
								}
							}
						});
				dialog.show();
			}
			break;
		case R.id.tvComment:
			// Signed-out users are sent to login; the result comes back in onActivityResult as
			// REQUEST_LOGIN.
			if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
			MainActivity.mainActivity.toLogin(SingleExchangeBookActivity.this);
			} else {
			// Tapping the post's comment button always addresses the post itself, dropping any
			// user picked earlier.
			atUserId = 0;
			atUserName = "";
			setInputHint();
			onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
			}
			break;
		case R.id.tvGood:
			if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
			MainActivity.mainActivity.toLogin(SingleExchangeBookActivity.this);
			} else {
			vote();
			}
			break;
		case R.id.title_right:
			shareClick();
			break;
		}
	}


	/**
	 * 隐藏dialog
	 */
	private void dismisDialog() {
		// Nulling the field after dismissing makes repeated calls harmless and lets the slot take
		// the next dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * 登录成功刷新界面
	 */
	public void successLoginRefresh() {
		// Runs after a successful login result. It shows the comment bar and reloads the header so
		// per-user fields such as vote reflect the new user.
		flComment
				.setVisibility(StringUtil.isEmptyOrZero(MainActivity.userId) ? View.GONE
						: View.VISIBLE);
		getSingleTransferBook();
	}

	@Override
	public void onRefresh() {
		queryAllComment(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Loads the next page, starting at the number of comments already in the adapter.
		queryAllComment(true);
	}

	private void dismissPopup() {
		// The popup reference is dropped after dismissing, so showDeleteWindow always builds a
		// fresh one.
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	// 回复的删除弹窗
	private void showDeleteWindow(final Map<String, Object> map, View parentView) {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(this);
		// There is one option, at index 0. The click handler matches the tapped view's tag_id
		// against id[0] before deleting.
		String[] texts = new String[] { "<font color=\"#FF5A60\">删除</font>" };
		final int[] id = { 0 };
		mSingleChoosePopup.setData(null, texts, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag(R.id.tag_id);
				if (tag != null && tag instanceof Integer
						&& Integer.parseInt(tag.toString()) == id[0]) {
					delCommentReply(map);
				}
			}
		});
		// Anchored on the input field with no gravity at offset 0,0; the popup's own layout
		// decides where it appears.
		mSingleChoosePopup.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
	}

	// 收起评论输入
	@Override
	public void onCommentBackBtnClick() {

		// Hides the keyboard and clears the text, but keeps atUserId, so an unsent reply target
		// stays until initInput or tvComment resets it.
		hideSoftInput(mCommentView.getEt());
		mCommentView.getEt().setText("");

	}

	@Override
	public void onShowCommentView(Object... arg) {
		showSoftInput(mCommentView.getEt());

	}

	private EditText inputTextET;
	private CommentView mCommentView;
	private FrameLayout flComment;

	@Override
	public void onCommentBtnClick(Object... arg) {
		// arg[1] must be a Long and arg[2] a String when present; missing entries become 0 and the
		// empty string.
		hideSoftInput(mCommentView.getEt());
		if (arg != null) {
			onCommentButtonCliked(
					arg.length > 1 ? ((Long) arg[1]).longValue() : 0L,
					arg.length > 2 ? (String) arg[2] : "");
		}
	}

	/**
	 * Called from the reply list. A reply-button tap sets the reply target and opens input. Any
	 * other tap opens the delete popup only when the comment's userId matches the signed-in user,
	 * compared as strings.
	 */
	public void itemClickAction(Map<String, Object> map, boolean isClickReplyBtn) {
		int userId = JsonUtil.getItemInt(map, "userId");
		if (isClickReplyBtn) {
			atUserId = userId;
			atUserName = JsonUtil.getItemString(map, "userName");
			setInputHint();
			onShowCommentView(mCommentView.getEt(), atUserId, atUserName);
		} else if (MainActivity.userId.equals(userId + "")) {
			showDeleteWindow(map, inputTextET);
		}
	}

	// 换书意向加载数据
	@SuppressWarnings("deprecation")
	protected void onsetInfo(Map<String, Object> map) {
		// Does nothing when the map is null or when no header view has been added.
		if (map != null) {
			if (mLoadListView.getHeaderViewsCount() > 0) {
				item = map;
				
				// The owner check gates the delete, modify and close buttons further down.
				final boolean isMy = Integer.parseInt(MainActivity.userId) == JsonUtil.getItemInt(item,"userId") ? true : false;	
				tvName.setText(JsonUtil.getItemString(map,"userName"));
				HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userPicture")),
						ivHead, HImageLoader.createOptions(0, 0));
				tvTime.setText(JsonUtil.getItemString(map, "timeDisplayString"));
				int transactionMode = JsonUtil.getItemInt(item, "transactionMode");
				int status = JsonUtil.getItemInt(item, "status");// 0 --> 发布 1 --> 关闭
				String s = "转让";
				// transactionMode 1 and 2 pick their own labels; any other value keeps the default
				// label. A status of 1 appends the closed suffix.
				if (transactionMode == 1) {
					s = "交换";
				} else if (transactionMode == 2) {
					s = "转让或交换";
				}
				s += status == 1 ? "(已关闭)" : "";
				tvAttribute.setText(s);
				// The button offers the opposite of the current state: status 0 shows close, any
				// other value shows publish.
				tvClose.setText(status == 0 ? "关闭" : "发布");
				String content = JsonUtil.getItemString(map, "content");
				tvContent.setVisibility(TextUtils.isEmpty(content) ? View.GONE: View.VISIBLE);
				tvContent.setText(content);
				String price = StringUtil
						.double2String(JsonUtil.getItemString(item, "price"));
				String shipment = StringUtil.double2String(JsonUtil
						.getItemString(item, "shipment"));
				String recency = JsonUtil.getItemString(item, "recency");
				// The price line is hidden only when price, shipment and recency are all empty.
				// Each present part is joined with a slash. Example: price 25, recency "new",
				// shipment 5 gives the red 25 with its currency suffix, then "/new", then "/" with
				// the shipment label and 5.
				int visible = View.GONE;
				String p = "";
				if (!(TextUtils.isEmpty(price) && TextUtils.isEmpty(shipment) && TextUtils
						.isEmpty(recency))) {
					visible = View.VISIBLE;
				}
				if (!TextUtils.isEmpty(price)) {
					p += "<font color='#FF5A60'>" + price + "</font>元";
				}
				if (!TextUtils.isEmpty(recency)) {
					p += (TextUtils.isEmpty(p) ? "" : "/") + recency;
				}
				if (!TextUtils.isEmpty(shipment)) {
					p += (TextUtils.isEmpty(p) ? "" : "/") + "运费" + shipment
							+ "元";
				}
				tvPrice.setText(Html.fromHtml(p));
				tvPrice.setVisibility(visible);
				List<Map<String, Object>> _mapList = JsonUtil
						.jsonToList(JsonUtil.getItemString(item,
								"bookArrayJson"));
				// Tapping a book opens its detail page by pk. Any failure while reading the item
				// is swallowed.
				hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						try {
							Map<String, Object> m = (Map<String, Object>) parent
									.getAdapter().getItem(position);
							if (m != null) {
								BookInfoActivity.launch(hlist.getContext(),
										JsonUtil.getItemInt(m, "pk"));
							}
						} catch (Exception e) {
						}
					}
				});
				hlist.setVisibility(View.VISIBLE);
				// A new adapter is made on each header refresh; its setData clears old rows first.
				VItemAdapter bookAdapter = new VItemAdapter();
				hlist.setAdapter(bookAdapter);
				bookAdapter.setData(_mapList);

				visible = !isMy ? View.GONE : View.VISIBLE;
				tvDelete.setVisibility(visible);
				tvModify.setVisibility(visible);
				tvClose.setVisibility(visible);

				// The initial vote state uses setSelected. setVoteNum, used after voting, swaps
				// the drawable instead.
				tvGood.setSelected(JsonUtil.getItemInt(item, "vote") == 1);
				int num = JsonUtil.getItemInt(item, "voteCount");
				tvGood.setText(num == 0 ? "" : num + "");

				setReplyNum(JsonUtil.getItemInt(item, "commentCount"));
			}
		}
	}

	/**
	 * Marks the result OK with this post's id so the screen that launched this one can update its
	 * comment count.
	 */
	private void setCommentForUpdate() {
		Intent intent = new Intent();
		intent.putExtra("isUpdateComment", true);
		intent.putExtra("pkId", bookTransferId);
		setResult(RESULT_OK, intent);
	}

	/**
	 * Adapter for the horizontal row of books in the post. Each row shows a cover and a name.
	 */
	private class VItemAdapter extends
			BaseListAdapter<Map<String, Object>> {

		@Override
		protected int getLayoutId() {
			return R.layout.book_item;
		}

		@Override
		public void setData(List<Map<String, Object>> data) {
			// Clears first so a header refresh replaces the books instead of adding to them.
			clear();
			super.setData(data);
		}

		@Override
		protected AbsViewHolder setViewHolder(View v) {
			return new VViewHolde(v);
		}

		@Override
		protected void setValue(AbsViewHolder holder, int position) {
			Map<String, Object> map = getItem(position);
			((VViewHolde) holder).setValue(map, position);
		}

		private class VViewHolde extends AbsViewHolder {

			View view;
			ImageView iv;
			TextView tvName;

			public VViewHolde(View v) {
				view = v;
				iv = (ImageView) view.findViewById(R.id.image);
				tvName = (TextView) view.findViewById(R.id.name);
			}

			public void setValue(Map<String, Object> item, int position) {
				// Outer items get 10dp on their open side and 3dp elsewhere. With three books:
				// first is 10/3, middle 3/3, last 3/10; a single book gets 10/10.
				int paddingLeft = position == 0 ? 10 : 3;
				int paddingRight = position == getCount() - 1 ? 10 : 3;
				view.setPadding(
						SystemUtils.dipToPixel(view.getContext(), paddingLeft),
						0,
						SystemUtils.dipToPixel(view.getContext(), paddingRight),
						0);
				if (item != null) {
					tvName.setText(JsonUtil.getItemString(item, "name"));
					HImageLoader.displayImage(HImageLoader
							.getBookImgUrl(JsonUtil.getItemString(item,
									"frontCover")), iv,
							HImageLoader.createOptions(0, 0));
				}
			}

		}
	}

	/**
	 * Empty text is rejected before the duplicate-send guard, so an empty tap never sets
	 * hasSendReply.
	 */
	private void onCommentButtonCliked(long aAtUserId, String text) {
		if (TextUtils.isEmpty(text)) {
			CustomToast.showWorningToast(this, "评论内容为空");
			return;
		}
		if (hasSendReply)
			return;
		hasSendReply = true;
		JsonObject jsonObject = new JsonObject();

		// The inner object is serialized to a string and placed under "J", with "C" set to 0.
		// at_user_id comes from the atUserId field.
		JsonObject inJsonObject = new JsonObject();
		inJsonObject.addProperty("object_type", 11);
		inJsonObject.addProperty("object_id", bookTransferId);
		inJsonObject.addProperty("user_id", MainActivity.userId);
		inJsonObject.addProperty("at_user_id", atUserId);
		inJsonObject.addProperty("content", text);

		jsonObject.addProperty("J", inJsonObject.toString());
		jsonObject.addProperty("C", 0);

		String url = "http://www.bookswap.example:83/Reading.svc/postComment";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						hasSendReply = false;
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> map = JsonUtil
									.jsonToMap(responseInfo.result);
							if (map != null) {

								String m = "" + map.get("M");
								String j = "" + map.get("J");
								// Success needs both M equal to "1001" and J other than "-1". On
								// success the input is reset, the comment list and header are
								// reloaded, and the result for the caller is set.
								if (m.equals("1001")) {
									if (j.equals("-1")) {
										CustomToast.showWorningToast(activity,
												"评论失败");

									} else {
										CustomToast.showRightToast(activity,
												"评论成功");
										initInput();
										onCommentBackBtnClick();
										onRefresh();
										getSingleTransferBook();
										setCommentForUpdate();
									}
								} else {
									CustomToast.showWorningToast(activity,
											"评论请求失败");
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

	// 删除换书
	private void delTransferBook() {
		// Sent as a GET with the id in the path; the JSON body is empty.
		String url = "http://www.bookswap.example:83/Reading.svc/deleteBookTransfer/" + bookTransferId;
		JsonObject jsonObject = new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (this != null) {
							dialog.dismiss();
							Map<String, Object> map = JsonUtil
									.jsonToMap(responseInfo.result);
							if (map != null) {

								String m = "" + map.get("M");
								String j = "" + map.get("J");
								if (m.equals("1001")) {
									// Only M "1001" with J "1" counts as deleted. The list screens
									// that are alive are refreshed, and then this screen finishes.
									// Every other parsed response falls through to the failure
									// toast.
									if ("1".equals(j)) {
										if (ExchangeBookDynamicActivity.exchangeBookDynamicActivity != null) {
											ExchangeBookDynamicActivity.exchangeBookDynamicActivity
													.onRefresh();
										}
										if (SearchExchangeBookActivity.searchExchangeBookActivity != null) {
											SearchExchangeBookActivity.searchExchangeBookActivity
													.onRefresh();
										}
										if (MyExchangeBookActivity.myExchangeBookActivity != null) {
											MyExchangeBookActivity.myExchangeBookActivity
													.onRefresh();
										}
										finish();
										return;
									}
								}
								CustomToast
										.showWorningToast(activity, "删除失败！");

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
					public void onFailure(HttpException error, String msg) {
						if (this != null) {
							dialog.dismiss();
						}

					}
				});
	}

	// 关闭或再次发布换书
	private void closeBookTransfer(final Context cxt, final Map<String, Object> map) {
		// The status comes from the item field rather than the map argument, and is flipped: 0
		// becomes 1 and any other value becomes 0.
		int status = JsonUtil.getItemInt(item, "status");//状态码
		final int transferStatus = status == 0 ? 1 : 0;  
		String url = "http://www.bookswap.example:83/Reading.svc/setBookTransferStatus/" + bookTransferId + "/"+ transferStatus;
		JsonObject jsonObject = new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(cxt);
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (cxt != null) {
							dialog.dismiss();
							Map<String, Object> rsltmap = JsonUtil.jsonToMap(responseInfo.result);
							if (rsltmap != null) {
								String m = "" + rsltmap.get("M");
								String j = "" + rsltmap.get("J");
								if (m.equals("1001")) {
									// On success the header is reloaded and the list screens are
									// refreshed. The personal list gets the post map patched with
									// the new status and updates just that row.
									if ("1".equals(j)) {
										getSingleTransferBook();
										if (ExchangeBookDynamicActivity.exchangeBookDynamicActivity != null) {
											ExchangeBookDynamicActivity.exchangeBookDynamicActivity.onRefresh();
										}
										if (SearchExchangeBookActivity.searchExchangeBookActivity != null) {
											SearchExchangeBookActivity.searchExchangeBookActivity.onRefresh();
										}
										if (MyExchangeBookActivity.myExchangeBookActivity != null) {
											map.put("status", transferStatus);
											MyExchangeBookActivity.myExchangeBookActivity.onRefreshOneItem(map);
										}
										return;
									}
								}
								// The failure text follows the status being requested: 0 means a
								// failed republish, 1 a failed close.
								CustomToast.showWorningToast(cxt, transferStatus == 0 ? "发布失败" : "关闭失败");
							}
						}
					}

					@Override
					public void onStart() {
						if (cxt != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (cxt != null) {
							dialog.dismiss();
						}
					}
				});
	}

	// 删除评论
	private void delCommentReply(final Map<String, Object> map) {
		String url = "http://www.bookswap.example:83/Reading.svc/deleteComment/"
				+ JsonUtil.getItemInt(map, "pk");
		JsonObject jsonObject = new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> rsltmap = JsonUtil.jsonToMap(responseInfo.result);
							if (rsltmap != null) {
								String m = "" + rsltmap.get("M");
								String j = "" + rsltmap.get("J");
								// -1 表示失败
								if (m.equals("1001")) {
									// Any J other than "-1" under M "1001" is treated as deleted.
									// The row is removed locally instead of reloading the list,
									// and the header is re-fetched so its comment count updates.
									if (!"-1".equals(j)) {
										CustomToast.showRightToast(activity, "已删除");
										// 更新UI
										mAdapter.removeItem(map);// 1.先从列表中去除这一个元素
										mAdapter.notifyDataSetChanged();// 2.告知Adapter更新数据
										getSingleTransferBook();
										setCommentForUpdate();
										return;
									}
								}
								CustomToast
										.showWorningToast(activity, "删除失败！");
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

	// 点赞/取消赞
	private void vote() {
		if (item != null) {
			// Sends the opposite of the current vote. Example: vote 0 with voteCount 3 sends 1,
			// and on success stores vote 1 and voteCount 4.
			final int vote = JsonUtil.getItemInt(item, "vote") == 0 ? 1 : 0;
			String url = "http://www.bookswap.example:83/Reading.svc/vote/"
					+ MainActivity.userId + "/11/"
					+ JsonUtil.getItemInt(item, "pk") + "/" + vote;
			JsonObject jsonObject = new JsonObject();
			// No loading dialog is shown, and failures are ignored silently.
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
					jsonObject.toString(), new RequestCallBack<String>() {
						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (this != null) {

								Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
								if (map != null) {
									String m = "" + map.get("M");
									if (m.equals("1001")) {
										// The count is adjusted locally and written back into
										// item, so the next tap flips from the new state without
										// re-fetching.
										int num = JsonUtil.getItemInt(item, "voteCount") + (vote == 1 ? 1 : -1);
										item.put("vote", vote);
										item.put("voteCount", num);
										setVoteNum(vote, num);
									}

								}

							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {

						}
					});
		}
	}

	// 查询所有评论
	private void queryAllComment(final boolean isloadmore) {
		// A refresh starts at offset 0. A load-more starts after the rows already shown: with 20
		// shown, the path ends in /20/10.
		int index = isloadmore ? mAdapter.getCount() : 0;
		String url = "http://www.bookswap.example:83/Reading.svc/queryComment/"
				+ MainActivity.userId + "/11/"
				+ bookTransferId + "/" + index + "/10";
		JsonObject jsonObject = new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							endLoad(true);
							dialog.dismiss();
							Map<String, Object> rsltmap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (rsltmap != null) {
								String m = "" + rsltmap.get("M");
								String j = "" + rsltmap.get("J");
								if (m.equals("1001")) {
									// J holds Base64 text of GZIP-compressed UTF-8 JSON, decoded
									// in that order into a list of comment maps.
									List<Map<String, Object>> datas = JsonUtil
											.jsonToList(MessageGZIP
													.uncompressToString(
															Base64.decode(j),
															"UTF-8"));
									// The adapter is cleared only on refresh; a load-more adds to
									// the existing rows.
									if (!isloadmore) {
										mAdapter.clear(mLoadListView);
									}
									mAdapter.setData(datas);
									// Fewer than 10 rows, or a null list, means the last page, so
									// bottom loading stops.
									mLoadListView
											.hasMoreLoad(datas == null
													|| datas.size() < 10 ? false
													: true);

								} else {
									CustomToast
											.showWorningToast(activity, "请求失败！");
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
							endLoad(false);
							dialog.dismiss();
						}

					}
				});
	}

	// 查询单个换书意向
	private void getSingleTransferBook() {
		// The user id is part of the path, so per-user fields such as vote depend on who is signed
		// in.
		String url = "http://www.bookswap.example:83/Reading.svc/getBookTransfer/"
				+ MainActivity.userId + "/" + bookTransferId;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {

							Map<String, Object> rsltmap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (rsltmap != null) {
								String m = "" + rsltmap.get("M");
								if (m.equals("1001")) {
									String j = "" + rsltmap.get("J");
									List<Map<String, Object>> datas = JsonUtil
											.jsonToList(MessageGZIP
													.uncompressToString(
															Base64.decode(j),
															"UTF-8"));
									// Only the first decoded record is used; an empty list leaves
									// the header unchanged.
									if (datas != null && datas.size() > 0)
										onsetInfo(datas.get(0));
								} else {
									CustomToast.showWorningToast(activity,
											"请求失败！");
								}
							}
						}
					}

					@Override
					public void onStart() {
						// Neither onStart nor onFailure does anything, so a failed header load
						// leaves the previous content showing.
						if (activity == null) {

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) {
						}

					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Only a successful login result triggers a refresh; the extra must be true.
			if (requestCode == MyConfig.REQUEST_LOGIN) {
				boolean isLoginSuccess = data.getBooleanExtra("successLogin",
						false);
				if (isLoginSuccess)
					successLoginRefresh();
			}
		}
	}

}
