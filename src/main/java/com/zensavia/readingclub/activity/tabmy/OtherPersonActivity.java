/*
 * Shows a user's home page, with profile, counts, recently followed books and links to that user's
 * books, reviews, notes, lists, columns and discussions, and lets the viewer follow, unfollow, set
 * a remark name, blacklist, unblacklist or report that user. onCreate reads the user id from the
 * launch intent, registers a receiver for the otherPersonTag broadcast and calls getUserInfo.
 * getUserInfo decodes the response and passes it to setUserInfo, which fills the views and stores
 * the map in mUserInfo for the click handlers to read. Each follow, remark, blacklist and report
 * request first refuses to act on the logged-in user's own account, shows a loading dialog while
 * it runs, and on success refetches the profile or updates mUserInfo. A ViewFlipper holds the
 * profile at child 0 and the remark editor at child 1, and the back key leaves the editor before
 * it leaves the page.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.activity.bookcase.OtherBookStoreActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendRelationActivity;
import com.zensavia.readingclub.activity.booklist.PeopleBookListActivity;
import com.zensavia.readingclub.activity.exchangebook.WeBothHRBooksActivity;
import com.zensavia.readingclub.activity.tabdiscuss.AllDiscussActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.tabdiscuss.OtherDiscussActivity;
import com.zensavia.readingclub.activity.tabreading.ReadRecordActivity;
import com.zensavia.readingclub.activity.tabreading.ReadedActivity;
import com.zensavia.readingclub.activity.tabreading.UserReadingDynamicsActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.MyFragment;
import com.zensavia.readingclub.fragment.ReadingFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SpaceUtils;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import io.rong.imkit.RongIM;

import java.util.List;
import java.util.Map;

/**
 * 他人主页
 */
public class OtherPersonActivity extends BaseBackActivity {
	/**
	 * Broadcast action that sendOtherPersonChange sends; every running instance of this page
	 * listens for it and refetches its profile when it arrives.
	 */
	public static final String otherPersonTag = "com.zensavia.readingclub.msg.otherperson.modify";
	/**
	 * Id of the viewed user. It stays -1 when the launch intent carries no "userId" extra, and
	 * onCreate then closes the page. setUserInfo later overwrites it with the "userId" field of
	 * the server response.
	 */
	private int userId = -1;
	private TextView tvAttionTitle; // 最近关注
	private TextView tvNoAttionBook; // 暂无关注的书
	private HorizontialListView hlist;
	/**
	 * Latest profile map from setUserInfo. It is null until the first response arrives, which is
	 * why most click cases check it before use.
	 */
	private Map<String, Object> mUserInfo;
	private ViewFlipper mViewFlipper;
	ScrollView mScrollView;
	private TextView tvTalk;
	private TextView tvAction; // 关注操作
	private TextView tvBlacklist; // 拉黑
	private TextView tvRemark;
	private View vActionLine; // 底部聊天，关注操作线
	private LinearLayout llAction; // 底部聊天，关注操作
	private LinearLayout llMyAction; // 底部更改我的信息
	private TextView tvEditMyInfo; // 修改我的信息
	/**
	 * The open choice popup and the open dialog are kept in these fields so dismissPopup can close
	 * them before another one opens.
	 */
	private SingleChoosePopup mSingleChoosePopup;
	private Dialog dialog;

	/**
	 * Set once in onCreate. It tells whether the viewed user is the logged-in user, and onClick
	 * uses it to choose between "my" pages and "their" pages.
	 */
	private boolean mIsMyself = false;

	/**
	 * Opens the page for a user id. The id travels as the "userId" extra that onCreate reads.
	 */
	public static void launch(Context cxt, int userId) {
		Intent intent = new Intent(cxt, OtherPersonActivity.class);
		intent.putExtra("userId", userId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getIntent().getIntExtra("userId", userId);
		// Without the extra, the default -1 survives. The page then finishes before the receiver
		// is created or registered, so onDestroy finds the receiver null and skips unregistering
		// it.
		if (userId == -1) {
			CustomToast.showErrorToast(this, "用户id错误");
			finish();
			return;
		} else {
			if (receiverOtherPerson == null) {
				receiverOtherPerson = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// The refetch is posted to the main handler instead of running inside
						// onReceive itself.
						MyApplication.getMainHandler().post(new Runnable() {

							@Override
							public void run() {
								getUserInfo();
							}
						});
					}
				};
			}
		}
		mIsMyself = MainActivity.isLocalUser(userId);
		IntentFilter filter = new IntentFilter(otherPersonTag);
		activity.registerReceiver(receiverOtherPerson, filter);

		setContentView(R.layout.activity_otherperson);
		mViewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		tvAttionTitle = (TextView) findViewById(R.id.tvAttionTitle);
		tvNoAttionBook = (TextView) findViewById(R.id.tvNoAttionBook);
		hlist = (HorizontialListView) findViewById(R.id.hlist);
		tvTalk = (TextView) findViewById(R.id.tvTalk);
		tvAction = (TextView) findViewById(R.id.tvAction);
		tvBlacklist = (TextView) findViewById(R.id.tvBlacklist);
		tvRemark = (TextView) findViewById(R.id.tvRemark);
		vActionLine = findViewById(R.id.vActionLine);
		llAction = (LinearLayout) findViewById(R.id.llAction);
		llMyAction = (LinearLayout) findViewById(R.id.llMyAction);
		tvEditMyInfo = (TextView) findViewById(R.id.tvEditMyInfo);

		// The two bottom bars are exclusive. The page for one's own account shows only the
		// edit-my-info bar, and any other page shows the chat/follow bar. The recent-books block
		// and the title's "more" button copy the chat bar's visibility, so they are hidden on
		// one's own page.
		llMyAction.setVisibility(MainActivity.isLocalUser(userId) ? View.VISIBLE : View.GONE);
		// 如果是我本人，则不显示底部
		llAction.setVisibility(llMyAction.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		findViewById(R.id.llAttionContent).setVisibility(llAction.getVisibility());
		findViewById(R.id.title_right).setVisibility(llAction.getVisibility());

		tvTalk.setOnClickListener(this);
		tvAction.setOnClickListener(this);
		tvBlacklist.setOnClickListener(this);
		findViewById(R.id.llAttion).setOnClickListener(this);
		findViewById(R.id.llFan).setOnClickListener(this);
		findViewById(R.id.llBook).setOnClickListener(this);
		findViewById(R.id.llReaded).setOnClickListener(this);
		findViewById(R.id.op_vb1).setOnClickListener(this);
		findViewById(R.id.op_v2).setOnClickListener(this);
		// 读过
		findViewById(R.id.op_v3).setOnClickListener(this);
		// 书单
		findViewById(R.id.op_v5).setOnClickListener(this);
		// 书评
		findViewById(R.id.op_v6).setOnClickListener(this);
		// 笔记
		findViewById(R.id.op_v7).setOnClickListener(this);
		// 讨论
		findViewById(R.id.op_v8).setOnClickListener(this);
		// 专栏
		findViewById(R.id.op_v9).setOnClickListener(this);
		tvEditMyInfo.setOnClickListener(this);
		findViewById(R.id.tvReadingDynamic).setOnClickListener(this);

		// First fetch. The views must already be bound here, because the response callback writes
		// into them.
		getUserInfo();
	}

	/**
	 * Created only when the user id is valid, and cleared in onDestroy after it is unregistered.
	 */
	private BroadcastReceiver receiverOtherPerson;

	@Override
	protected void onDestroy() {
		if (receiverOtherPerson != null) {
			activity.unregisterReceiver(receiverOtherPerson);
		}
		receiverOtherPerson = null;
		super.onDestroy();
	}

	/**
	 * 通知本界面刷新
	 * 
	 * @param cxt
	 */
	public static void sendOtherPersonChange(Context cxt) {
		// Implicit broadcast with otherPersonTag; each open instance of this page reacts by
		// calling getUserInfo again.
		Intent intent = new Intent(otherPersonTag);
		cxt.sendBroadcast(intent);
	}

	@Override
	protected void initTitle() {
		initTitle(R.drawable.icon_back, R.drawable.barbuttonicon_more, "", null, this);
	}

	/**
	 * Runs after a successful login. If the newly logged-in account is the viewed one, the page
	 * warns and closes; otherwise it refetches so the relation fields reflect the new viewer.
	 */
	public void successLoginRefresh() {
		if (MainActivity.userId.equals(userId + "")) {
			CustomToast.showWorningToast(activity, "这是你自己的账号，请去我的里查看");
			finish();
			return;
		}
		getUserInfo();
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored unless ExitUtil reports this activity as the current page.
		if (ExitUtil.getInstance().isCurrentPage(this)) {
			switch (v.getId()) {
			case R.id.title_right:
				if (mUserInfo != null) {
					// The menu needs a logged-in viewer. An empty or zero id sends the user to
					// login instead, and the result comes back through onActivityResult.
					if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
						MainActivity.mainActivity.toLogin(this);
						return;
					}
					// These values are captured when the menu opens. The item listener below uses
					// these captured values, not values from any later refresh.
					final int followFlag = JsonUtil.getItemInt(mUserInfo, "followFlag");
					final int blackStatus = JsonUtil.getItemInt(mUserInfo, "blackStatus");
					dismissPopup();
					String[] choices;
					// A blackStatus of 2 offers removal from the blacklist, which doBlack sends to
					// addBlack(0). Any other value offers the blacklist-or-report chooser.
					String strBlack = blackStatus == 2 ? "移除拉黑" : "拉黑举报";
					// With a nonzero followFlag the menu has two items: the remark at index 0 and
					// the blacklist item at index 1. Otherwise the blacklist item is the only
					// entry, so any index goes to doBlack.
					if (followFlag != 0) {
						choices = new String[] { "添加备注名", strBlack };
					} else {
						choices = new String[] { strBlack };
					}
					mSingleChoosePopup = new SingleChoosePopup(this);
					mSingleChoosePopup.setData(null, choices, true, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The popup tags each item view with its position under tag_id. Tags
							// that are missing or not Integers are ignored.
							if (v.getTag(R.id.tag_id) != null && v.getTag(R.id.tag_id) instanceof Integer) {
								int index = Integer.parseInt(v.getTag(R.id.tag_id).toString());
								if (followFlag != 0) {
									if (index == 0) {
										addRemarkName(JsonUtil.getItemString(mUserInfo, "remarkName"));
									} else if (index == 1) {
										doBlack(blackStatus);
									}
								} else {
									doBlack(blackStatus);
								}
							}
						}
					});
					mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
				}
				break;
			case R.id.tvTalk:
				if (mUserInfo != null && RongIM.getInstance() != null) {
					RongIM.getInstance().startPrivateChat(this, userId + "", JsonUtil.getItemString(mUserInfo, "userName"));
				}
				break;
			case R.id.tvAction:
				if (mUserInfo != null) {
					int relation = JsonUtil.getItemInt(mUserInfo, "relation");
					// Relation 1 or 2 means the viewer already follows this user. Unfollowing asks
					// for confirmation first, while following does not. addFollow derives the
					// direction from the same relation value.
					if (relation == 1 || relation == 2) {
						dialog = createYesNoDialog(this, "确定", "取消", "确定不再关注TA么？", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									addFollow(activity, mUserInfo);
								}
							}
						});
						dialog.show();
					} else {
						addFollow(v.getContext(), mUserInfo);
					}
				}
				break;
			case R.id.tvBlacklist:
				// setUserInfo makes this button visible only when blackStatus is 2, so passing 0
				// removes the blacklist entry.
				addBlack(0);
				break;
			case R.id.tvEditMyInfo:
				if (MainActivity.isLocalUser(userId)) {
					AccountSettingsActivity.launch(activity, AccountSettingsActivity.class);
				}
				break;
			case R.id.op_vb1:
				if (mUserInfo != null) {
					addRemarkName(JsonUtil.getItemString(mUserInfo, "remarkName"));
				}
				break;
			case R.id.llAttion:
				// Relation list type 1 shows the users this person follows; type 2 (next case)
				// shows their fans.
				BookFriendRelationActivity.launch(activity, 1, userId);
				break;
			case R.id.llFan:
				BookFriendRelationActivity.launch(activity, 2, userId);
				break;
			case R.id.llBook:

				if (mIsMyself) {
					TCAgent.onEvent(activity, "个人藏书", "我的");
					// One's own collection page needs the logged-in id as a number. Another user's
					// collection page also gets the shown name and the "bookCount" from the
					// profile.
					BookStoreActivity.launch(this, Integer.parseInt(MainActivity.userId));
				} else {
					TCAgent.onEvent(activity, "个人藏书", "TA的");
					OtherBookStoreActivity.launch(this, userId, ((TextView) findViewById(R.id.name)).getText().toString(),
							JsonUtil.getItemInt(mUserInfo, "bookCount"));
				}
				break;
			case R.id.llReaded:
				ReadRecordActivity.launch(activity, userId, ((TextView) findViewById(R.id.name)).getText().toString());
				break;
			case R.id.tvReadingDynamic:
				if (mUserInfo != null) {
					String strOriginal = JsonUtil.getItemString(mUserInfo, "createTime");
					// createTime is cut to its first four characters and its characters 5–6,
					// joined by a dot. For example, "abcd-ef..." becomes "abcd.ef". This expects a
					// string at least seven characters long.
					String strCreateTime = String.format("%s.%s", strOriginal.substring(0, 4), strOriginal.substring(5, 7));
					UserReadingDynamicsActivity.launch(activity, userId, JsonUtil.getItemString(mUserInfo, "userName"),
							strCreateTime);
				}
				break;
			case R.id.op_v2:
				if (mUserInfo != null) {
					WeBothHRBooksActivity.launch(v.getContext(), false, userId, JsonUtil.getItemString(mUserInfo, "userName"));
				}
				break;
			case R.id.op_v3:
				// 读过
				ReadedActivity.launch(v.getContext(), userId);
				break;
			case R.id.op_v6:
				// 书评
				if (userId == Integer.parseInt(MainActivity.userId)) {
					MyBookCommentsActivity.launch(this, 0, "我", 0);
				} else {
					MyBookCommentsActivity.launch(this, mIsMyself ? 0 : userId, ((TextView) findViewById(R.id.name)).getText()
							.toString(), 0);
				}
				break;
			case R.id.op_v5:
				// 书单
				if (mIsMyself) {
					MyBookListActivity.launch(this, MyBookListActivity.class);
				} else {
					PeopleBookListActivity.launch(this, userId, ((TextView) findViewById(R.id.name)).getText().toString());
				}
				break;
			case R.id.op_v7:
				// 笔记
				if (userId == Integer.parseInt(MainActivity.userId)) {
					MyNoteActivity.launch(this, MyNoteActivity.class);
				} else {
					OtherNoteActivity.launch(this, userId);
				}
				break;
			case R.id.op_v9:
				// 专栏
				MySpecialTopicsActivity.launch(activity, !mIsMyself ? 2 : 1, userId, mIsMyself ? "我" : JsonUtil.getItemString(
						mUserInfo, "userName"));
				break;
			case R.id.op_v8:
				// 讨论
				if (userId == Integer.parseInt(MainActivity.userId)) {
					AllDiscussActivity.launch(this, AllDiscussActivity.class);
				} else {
					OtherDiscussActivity.launch(this, userId);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A status of 2 removes the blacklist entry directly. Any other status opens the two-step
	 * blacklist/report chooser.
	 */
	private void doBlack(int blackStatus) {
		if (blackStatus == 2) {
			addBlack(0);
		} else {
			doBlackReport();
		}
	}

	/**
	 * Only a dialog or popup that is still showing is dismissed and has its reference cleared. One
	 * the user already closed keeps its reference until it is replaced.
	 */
	private void dismissPopup() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	/**
	 * The first step offers blacklist (index 0) or report (index 1). Both branches close this
	 * popup before opening the next one, and both anchor at the title's right button.
	 */
	private void doBlackReport() {
		dismissPopup();
		mSingleChoosePopup = new SingleChoosePopup(this);
		mSingleChoosePopup.setData(null, new String[] { "拉黑", "举报" }, true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag(R.id.tag_id) != null && v.getTag(R.id.tag_id) instanceof Integer) {
					int index = Integer.parseInt(v.getTag(R.id.tag_id).toString());
					if (index == 0) {
						dismissPopup();
						// Blacklisting asks for confirmation, and only the positive button calls
						// addBlack(1).
						dialog = createYesNoDialog(OtherPersonActivity.this, "确认", "取消", "拉黑后你和对方将不能对话，关注关系也会解除，确定要拉黑么？",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											addBlack(1);
										}
									}
								});
						dialog.show();
					} else if (index == 1) {
						dismissPopup();
						mSingleChoosePopup = new SingleChoosePopup(OtherPersonActivity.this);
						mSingleChoosePopup
								.setData("选择原因", new String[] { "骚扰消息", "垃圾广告", "其它原因" }, true, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (v.getTag(R.id.tag_id) != null && v.getTag(R.id.tag_id) instanceof Integer) {
											int index = Integer.parseInt(v.getTag(R.id.tag_id).toString());
											// The reason's position plus one becomes the report
											// code, so the three reasons are sent as 1, 2 and 3.
											addReport(index + 1);
										}
									}
								});
						mSingleChoosePopup.showAtLocation((View) findViewById(R.id.title_right), Gravity.NO_GRAVITY, 0, 0);
					}
				}
			}
		});
		mSingleChoosePopup.showAtLocation((View) findViewById(R.id.title_right), Gravity.NO_GRAVITY, 0, 0);
	}

	private void addRemarkName(String remark) {
		// Switches to the editor page, which is child 1 of the flipper, and prefills it with the
		// current remark.
		mViewFlipper.setDisplayedChild(1);
		final View pg2 = findViewById(R.id.page2);
		final EditText etEdit = (EditText) pg2.findViewById(R.id.etEdit);
		// The keyboard request is posted 120 ms later, after the page switch, instead of being
		// made immediately.
		etEdit.postDelayed(new Runnable() {

			@Override
			public void run() {
				showSoftInput(etEdit);
			}
		}, 120);
		if (mUserInfo != null) {
			etEdit.setHint("输入" + JsonUtil.getItemString(mUserInfo, "userName") + "的备注名");
		} else {
			etEdit.setHint("输入备注名");
		}
		// The right title button hides the keyboard and saves through addRemark, which returns to
		// the profile only on success. The left button returns to the profile, clears the text and
		// hides the keyboard. These listeners are set again on every call, replacing the earlier
		// ones.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.title_right_tv:
					hideSoftInput(etEdit);
					addRemark(etEdit.getText().toString());
					break;
				case R.id.title_left_tv:
					mViewFlipper.setDisplayedChild(0);
					etEdit.setText("");
					hideSoftInput(etEdit);
					break;
				default:
					break;
				}
			}
		};
		pg2.findViewById(R.id.title_left_tv).setOnClickListener(listener);
		pg2.findViewById(R.id.title_right_tv).setOnClickListener(listener);
		((TextView) pg2.findViewById(R.id.title_txt)).setText("设置备注名");
		etEdit.setText(remark);
		// Puts the caret after the prefilled text; this is skipped when the remark is empty.
		if (!TextUtils.isEmpty(remark)) {
			etEdit.setSelection(remark.length());
		}
	}

	/**
	 * true shows "已关注" in light gray on the outlined background; false shows "+ 关注" in white on
	 * the red background.
	 */
	private void setFollowStyle(boolean followFlag) {
		String strText = "+ 关注";
		if (followFlag) {
			strText = "已关注";
		}
		tvAction.setText(strText);
		tvAction.setTextColor(tvAction.getResources().getColor(followFlag ? R.color.text_light_gray : R.color.white));
		tvAction.setBackgroundResource(followFlag ? R.drawable.xml_cbxtext_bg : R.drawable.xml_red_bg);
	}

	@SuppressWarnings("unchecked")
	private void setUserInfo(Map<String, Object> data) {
		// The map is stored before the null check, so a null response clears mUserInfo and the
		// click cases that check it stop acting.
		mUserInfo = data;
		if (data == null) {
			return;
		}
		String strUserName;
		if (MainActivity.isLocalUser(userId)) {
			strUserName = "我";
		} else {
			strUserName = JsonUtil.getItemString(data, "userName");
		}

		setTitle(strUserName + "的主页");
		int blackStatus = JsonUtil.getItemInt(data, "blackStatus");
		int relation = JsonUtil.getItemInt(data, "relation");
		// Relation 1 or 2 counts as following, the same rule that onClick and addFollow use.
		boolean isAttion = relation == 1 || relation == 2;
		// Applies to other users only. A blackStatus of 1 hides the whole chat/follow bar together
		// with its line. A status of 2 leaves only the remove-from-blacklist button. Any other
		// value shows chat and follow, with follow styled by the relation.
		if (!MainActivity.isLocalUser(userId)) {

			vActionLine.setVisibility(blackStatus == 1 ? View.GONE : View.VISIBLE);
			llAction.setVisibility(vActionLine.getVisibility());
			if (blackStatus == 2) {
				tvTalk.setVisibility(View.GONE);
				tvAction.setVisibility(View.GONE);
				tvBlacklist.setVisibility(View.VISIBLE);
			} else {
				tvTalk.setVisibility(View.VISIBLE);
				tvAction.setVisibility(View.VISIBLE);
				tvBlacklist.setVisibility(View.GONE);
				setFollowStyle(isAttion);
			}
		}
		String remarkName = JsonUtil.getItemString(data, "remarkName");
		tvRemark.setText("");
		// The remark appears in parentheses after the name, e.g. "(remark)", but only while the
		// viewer follows this user. It is cleared first so a removed remark disappears on refresh.
		if (isAttion && !TextUtils.isEmpty(remarkName)) {
			tvRemark.setText(String.format("(%s)", remarkName));
		}
		findViewById(R.id.op_vb1).setVisibility(View.GONE);
		((TextView) findViewById(R.id.op_tvb1)).setText(remarkName);
		// From here on, userId holds the server's value, and later requests and broadcast
		// refetches use it. The displayed id is this value plus 100000, so 42 is shown as 100042.
		userId = JsonUtil.getItemInt(data, "userId");

		// 头像
		HImageLoader.displayImage(HImageLoader.getHeadUrl(userId, JsonUtil.getItemString(data, "userPicture")),
				(ImageView) findViewById(R.id.head), HImageLoader.createOptions(0, 0));
		((TextView) findViewById(R.id.name)).setText(JsonUtil.getItemString(data, "userName"));
		((TextView) findViewById(R.id.myId)).setText((userId + 100000) + "");

		// 地区
		String city = JsonUtil.getItemString(data, "city");
		String distance = BookUtils.getDistance(JsonUtil.getItemInt(data, "distance"));
		// geneCityDistance merges city and distance. An empty result hides tvIntro.
		String strCity = geneCityDistance(city, distance);
		if (TextUtils.isEmpty(strCity)) {
			findViewById(R.id.tvIntro).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tvIntro).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvIntro)).setText(strCity);
		}

		// 自我介绍和身份特征
		String selfIntroduction = JsonUtil.getItemString(data, "selfIntroduction");
		selfIntroduction = "";
		findViewById(R.id.vIdentityAndIntroduce).setVisibility(!TextUtils.isEmpty(selfIntroduction) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.TVIdentityAndIntroduce)).setText(selfIntroduction);

		/** 年代 **/
		LinearLayout llYears = (LinearLayout) findViewById(R.id.llYears);
		String childString = JsonUtil.getItemString(data, "childDataArrayJson");
		// Fills llYears from the "childDataArrayJson" string, passing 3 to SpaceUtils.
		SpaceUtils.createChildData(llYears, childString, 3);
		((TextView) findViewById(R.id.tvAttionCount)).setText(JsonUtil.getItemInt(data, "followCount") + "");
		((TextView) findViewById(R.id.tvFanCount)).setText(JsonUtil.getItemInt(data, "fansCount") + "");
		((TextView) findViewById(R.id.tvBookCount)).setText(JsonUtil.getItemInt(data, "bookCount") + "");
		((TextView) findViewById(R.id.tvReadCount)).setText(JsonUtil.getItemInt(data, "readingRecordCount") + "");

		// The recent-books list is built only for other users; onCreate already hides this block
		// on one's own page. Each refresh creates a new adapter.
		if (!MainActivity.isLocalUser(userId)) {
			String recentAttentionBookArrayJson = JsonUtil.getItemString(data, "recentAttentionBookArrayJson");
			List<Map<String, Object>> recentAttentionBookArray = JsonUtil
					.jsonToList(recentAttentionBookArrayJson);
			if (recentAttentionBookArray != null && recentAttentionBookArray.size() > 0) {
				final DiscussTypeAdapter.HItemAdapter adapter = new DiscussTypeAdapter.HItemAdapter(false);
				hlist.setAdapter(adapter);
				adapter.setData(recentAttentionBookArray);
				tvAttionTitle.setVisibility(View.VISIBLE);
				hlist.setVisibility(View.VISIBLE);
				tvNoAttionBook.setVisibility(View.GONE);
				// 当HorizontialListView onTouch时，要屏蔽父级ScrollView对touch事件的拦截
				hlist.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent ev) {
						// During MOVE, the parent ScrollView is told not to intercept, so
						// horizontal drags reach the list. UP and CANCEL hand interception back.
						// Returning false lets the list handle the event as usual.
						switch (ev.getAction()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							view.getParent().requestDisallowInterceptTouchEvent(false);
							break;
						case MotionEvent.ACTION_MOVE:
							view.getParent().requestDisallowInterceptTouchEvent(true);
							break;
						default:
							break;
						}
						return false;
					}
				});
				hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Errors while looking up or opening the tapped book are caught and
						// dropped, so a bad entry does nothing.
						try {
							Map<String, Object> map = adapter.getItem(position);
							if (map != null) {
								BookInfoActivity.launch(parent.getContext(), BookUtils.getBookId(map));
							}
						} catch (Exception e) {
						}
					}
				});
			} else {
				// An empty or unparsable list hides the title, the list and the no-books label
				// together.
				tvAttionTitle.setVisibility(View.GONE);
				hlist.setVisibility(View.GONE);
				tvNoAttionBook.setVisibility(View.GONE);
			}
		}
		// Counts for the sections below the profile. showCount shows "暂无" instead of 0.
		showCount(R.id.op_tv2, JsonUtil.getItemInt(data, "bothHaveBookCount"));
		showCount(R.id.op_tv3, JsonUtil.getItemInt(data, "bookScoreCount"));
		showCount(R.id.op_tv5, JsonUtil.getItemInt(data, "booklistCount"));
		showCount(R.id.op_tv6, JsonUtil.getItemInt(data, "bookCommentCount"));
		showCount(R.id.op_tv7, JsonUtil.getItemInt(data, "experienceCount"));
		showCount(R.id.op_tv9, JsonUtil.getItemInt(data, "columnCount"));
	}

	/**
	 * City "X" with distance "3km" gives "X  3km", with two spaces. If only one is non-empty, that
	 * one is returned alone. If both are empty, the result is "", and setUserInfo then hides
	 * tvIntro.
	 */
	private String geneCityDistance(String city, String distance) {
		String strCity = "";
		if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(distance)) {
			if (!TextUtils.isEmpty(city)) {
				if (TextUtils.isEmpty(distance)) {
					strCity = city;
				} else {
					strCity = String.format("%s  %s", city, distance);
				}
			} else {
				strCity = distance;
			}
		}
		return strCity;
	}

	/**
	 * A count of 0 shows "暂无"; any other value shows as its decimal text.
	 */
	private void showCount(int viewId, int count) {
		((TextView) findViewById(viewId)).setText(count == 0 ? "暂无" : count + "");
	}

	/**
	 * 添加备注名
	 * 
	 * @param remark
	 */
	private void addRemark(String remark) {
		// Refuses to act on the logged-in account. addReport, addBlack and addFollow use the same
		// check.
		if (MainActivity.userId.equals(userId + "")) {
			CustomToast.showWorningToast(activity, "这是你自己的账号，不能操作");
			return;
		}
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("user_id", MainActivity.userId);
		dataObject.addProperty("friend_id", userId);
		dataObject.addProperty("remark_name", remark);
		// The parameters are nested: the inner object is turned into a string and stored under
		// "J", with "C" set to 0, e.g.
		// {"J":"{\"user_id\":...,\"friend_id\":...,\"remark_name\":...}","C":0}.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://api.readingclub.example:83/Reading.svc/setRemarkName";
		// Each request creates its own loading dialog, shows it in onStart and dismisses it on
		// success or failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								// Appending "" turns a missing key into the text "null", so the
								// comparisons fail instead of throwing.
								String resultCode = resultMap.get("M") + "";
								if (resultCode.equals("1001")) {
									String data = resultMap.get("J") + "";
									// Success needs M equal to "1001" and J equal to "1". It then
									// returns to the profile page and refetches, so tvRemark shows
									// the new name.
									if ("1".equals(data)) {
										CustomToast.showRightToast(activity, "已备注");
										mViewFlipper.setDisplayedChild(0);
										getUserInfo();
										return;
									}
								}
								// Any other parsed response shows a warning. An unparsable
								// response shows nothing, and so does a network failure.
								CustomToast.showWorningToast(activity, "请求失败！");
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
	 * 举报
	 * 
	 * @param report
	 */
	private void addReport(int report) {
		if (MainActivity.userId.equals(userId + "")) {
			CustomToast.showWorningToast(activity, "这是你自己的账号，不能操作");
			return;
		}
		// The reporter id, the reported id and the reason code are sent as path segments. The body
		// is an empty JSON object.
		String url = "http://api.readingclub.example:83/Reading.svc/blackReport/" + MainActivity.userId + "/" + userId
				+ "/" + report;
		JsonObject jsonObject = new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String resultCode = resultMap.get("M") + "";
								String j = resultMap.get("J") + "";
								// Success needs M equal to "1001" and J equal to "1". Nothing is
								// refetched after a report.
								if (resultCode.equals("1001") && j.equals("1")) {
									CustomToast.showRightToast(activity, "已举报");
								} else {
									CustomToast.showWorningToast(activity, "失败");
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
	 * 拉黑
	 * 
	 * @param black
	 */
	private void addBlack(int black) {
		if (MainActivity.userId.equals(userId + "")) {
			CustomToast.showWorningToast(activity, "这是你自己的账号，不能操作");
			return;
		}
		// black 1 adds the user to the blacklist and 0 removes them; the success toast text
		// follows the same value.
		String url = "http://api.readingclub.example:83/Reading.svc/setBlack/" + MainActivity.userId + "/" + userId
				+ "/" + black;
		JsonObject jsonObject = new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String resultCode = resultMap.get("M") + "";
								String j = resultMap.get("J") + "";
								if (resultCode.equals("1001") && j.equals("1")) {
									CustomToast.showRightToast(activity, black == 0 ? "已取消" : "已拉黑");
									// After success the page refetches, so setUserInfo rebuilds
									// the bottom bar from the new blackStatus, and MyFragment is
									// notified.
									getUserInfo();
									MyFragment.sendUserinfoChang(activity, false);
								} else {
									CustomToast.showWorningToast(activity, "失败");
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

	private void addFollow(final Context cxt, Map<String, Object> map) {
		if (MainActivity.userId.equals(userId + "")) {
			CustomToast.showWorningToast(activity, "这是你自己的账号，不能操作");
			return;
		}
		int relation = JsonUtil.getItemInt(map, "relation");
		// flag 0 unfollows and flag 1 follows, taken from the same relation rule as onClick. The
		// target id comes from the map's "userId", not from the field.
		final int flag = relation == 1 || relation == 2 ? 0 : 1;
		JsonObject jsonObject = new JsonObject();
		String url = "http://api.readingclub.example:83/Reading.svc/followV2/" + MainActivity.userId + "/"
				+ JsonUtil.getItemInt(map, "userId") + "/" + flag;
		final Dialog dialog = Const.createAnimationDailog(cxt);
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (cxt != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String resultCode = resultMap.get("M") + "";
								String j = resultMap.get("J") + "";
								// Here any J other than "-1" counts as success. J is then written
								// back as the new relation, so the next tap on the follow button
								// decides its direction from the server's reply.
								if (resultCode.equals("1001") && !j.equals("-1")) {
									setFollowStyle(flag == 1);
									CustomToast.showRightToast(cxt, flag == 1 ? "已关注" : "已取消关注");
									mUserInfo.put("relation", j);
									MyFragment.sendUserinfoChang(activity, false);
									// Notifies the "my" tab and the reading tab of the new follow
									// state after the button has been restyled.
									ReadingFragment.sendFollowFriendChange(cxt, userId, flag);
								} else {
									CustomToast.showWorningToast(cxt, "请求失败");
								}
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

	private void getUserInfo() {
		// The request carries both the viewer's id and the viewed user's id, so the response
		// includes relation and blacklist fields from the viewer's side.
		String url = "http://api.readingclub.example:83/Reading.svc/getUserHomeInfo/" + MainActivity.userId + "/" + userId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String resultCode = resultMap.get("M") + "";
								// A code other than "1001" shows a warning, but J is still decoded
								// below.
								if (!resultCode.equals("1001")) {
									CustomToast.showWorningToast(activity, "请求失败！");
								}
								String data = resultMap.get("J") + "";
								// J holds Base64 text of a GZIP-compressed UTF-8 JSON array, and
								// only its first element is used. A null or empty list leaves the
								// page unchanged.
								List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
										.uncompressToString(Base64.decode(data), "UTF-8"));
								if (datas != null && datas.size() > 0) {
									setUserInfo(datas.get(0));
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

	@Override
	public void onBackPressed() {
		// On the remark editor page, back returns to the profile page and hides the keyboard
		// instead of closing the activity.
		if (mViewFlipper == null || mViewFlipper.getDisplayedChild() == 0) {
			super.onBackPressed();
		} else {
			mViewFlipper.setDisplayedChild(0);
			hideSoftInput(mTitleTextView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login result whose "successLogin" extra is true triggers
		// successLoginRefresh.
		if (resultCode == Activity.RESULT_OK && requestCode == MyConfig.REQUEST_LOGIN) {
			boolean hadLogin = data.getBooleanExtra("successLogin", false);
			if (hadLogin) {
				successLoginRefresh();
			}
		}
	}
}
