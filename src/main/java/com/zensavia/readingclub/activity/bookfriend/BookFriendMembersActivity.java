/*
 * Shows the members of one book-friend group, loaded from the server ten at a time, and lets the
 * user add members, remove members and follow or unfollow them. onCreate reads the group id and
 * creator id from the launching intent; onRefresh and onBottomLoad both go through
 * getBookFriendMember, with an offset taken from the adapter's current row count. The title-bar
 * popup can invite friends, invite nearby users, pick friends to add, or, for the creator only,
 * switch the list into delete mode. In delete mode the adapter collects tapped rows in mDeList,
 * and the right title text both shows the count and sends the removal. The POST requests wrap
 * their parameters as a "J" string next to "C" 0, and every response handler treats "M" equal to
 * "1001" as success.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.ViewAddFriend;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书友成员
 */
public class BookFriendMembersActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * -1 marks "no group": if the intent carries no "pkId", onCreate keeps this default and
	 * finishes at once.
	 */
	private int pkId = -1;
	/**
	 * User id of the group's creator; MainActivity.isLocalUser on it decides whether the popup
	 * offers the delete-mode entry.
	 */
	private int creator;

	private MemberAdapter mAdapter;
	/**
	 * Built lazily in showIndexPopup and reused. Its entries and height are set only when it is
	 * first built, so the creator flag passed on later calls does not change them.
	 */
	private PopupWindow mPopupWindow;
	private TextView tvLeft, tvRight;
	private View vLeft, vRight;

	/**
	 * Started for a result with MyConfig.REQUESTCODE, so the caller can see the "isedit" extra set
	 * after a successful removal. bfname is only passed on to InviteBookFriendsActivity.
	 */
	public static void launch(Activity act, int id, int creator, String bfname) {
		Intent intent = new Intent(act, BookFriendMembersActivity.class);
		intent.putExtra("pkId", id);
		intent.putExtra("creator", creator);
		intent.putExtra("bfname", bfname);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The current field values serve as defaults, so a missing "pkId" stays -1 and a missing
		// "creator" stays 0.
		pkId = getIntent().getIntExtra("pkId", pkId);
		creator = getIntent().getIntExtra("creator", creator);
		if (pkId == -1) {
			finish();
		} else {
			setContentView(R.layout.activity_bookfriendmember);
			setTitle("成员");
			tvLeft = (TextView) findViewById(R.id.title_left_tv);
			tvRight = (TextView) findViewById(R.id.title_right_tv);
			vLeft = findViewById(R.id.title_left);
			vRight = findViewById(R.id.title_right);
			tvLeft.setText("取消");
			// tvLeft and tvRight act as the cancel and remove buttons of delete mode; changeDel
			// swaps them against the normal title views vLeft and vRight.
			tvRight.setText("");
			mAdapter = new MemberAdapter();
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			tvLeft.setOnClickListener(this);
			tvRight.setOnClickListener(this);
			// Loads the first page right away, from offset 0.
			onRefresh();
		}
	}

	@Override
	protected void initTitle() {
		// This activity is passed as the listener, so title clicks reach onClick below.
		initTitle(R.drawable.icon_back, R.drawable.plus, "", null, this);
	}

	@Override
	public void onClick(View v) {
		// Handles the title views and the popup entries tv1 to tv4, which all register this
		// activity as their listener.
		switch (v.getId()) {
		case R.id.title_right_tv:
			delFriendMember();
			break;
		case R.id.title_left_tv:
			changeDel(false);
			break;
		case R.id.tv1:
			dismissWindow();
			InviteBookFriendsActivity.launch(this, getIntent().getStringExtra(
					"bfname"));
			break;
		case R.id.tv2:
			dismissWindow();
			InviteNearbyBFActivity.launch(this, pkId);
			break;
		case R.id.title_right:
			showIndexPopup(v, MainActivity.isLocalUser(creator));
			break;
		case R.id.tv3:
			dismissWindow();
			// Closes any earlier friend picker before a new one is created.
			dismissPopup();
			// The picker gets the adapter's current rows; the ids it returns go straight to
			// addFriendMember.
			mViewAddFriend = new ViewAddFriend(this);
			mViewAddFriend.show(findViewById(R.id.title_right),
					mAdapter.getData(), new ViewAddFriend.OnSelectListener() {

						@Override
						public void onselect(String ids) {
							dismissPopup();
							addFriendMember(ids);
						}
					});
			break;
		case R.id.tv4:
			dismissWindow();
			changeDel(true);
			break;
		default:
			break;

		}
	}

	private ViewAddFriend mViewAddFriend;

	/**
	 * The reference is cleared only when the picker was showing.
	 */
	private void dismissPopup() {
		if (mViewAddFriend != null && mViewAddFriend.isShowing()) {
			mViewAddFriend.dismiss();
			mViewAddFriend = null;
		}
	}

	/**
	 * Both branches clear mDeList, so a selection never survives a mode change. On entry tvRight
	 * is not shown; it appears only once the adapter's click handler has at least one row
	 * selected.
	 */
	private void changeDel(boolean del) {
		if (del) {
			mAdapter.isdel = true;
			mAdapter.mDeList.clear();
			mAdapter.notifyDataSetChanged();
			vLeft.setVisibility(View.GONE);
			vRight.setVisibility(View.GONE);
			tvLeft.setVisibility(View.VISIBLE);
		} else {
			mAdapter.isdel = false;
			mAdapter.mDeList.clear();
			mAdapter.notifyDataSetChanged();
			vLeft.setVisibility(View.VISIBLE);
			vRight.setVisibility(View.VISIBLE);
			tvLeft.setVisibility(View.GONE);
			tvRight.setVisibility(View.GONE);
		}
	}

	/**
	 * 隐藏popupWindow
	 */
	private void dismissWindow() {
		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
	}

	/**
	 * 弹出隐藏窗口
	 * 
	 * @param v
	 */
	private void showIndexPopup(View v, boolean iscrearor) {
		// Dismisses any popup already open, so a second tap shows the same window again rather
		// than stacking one.
		dismissWindow();
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow();
			View view = LayoutInflater.from(this).inflate(
					R.layout.popup_addmeber, null);
			view.findViewById(R.id.tv1).setOnClickListener(this);
			view.findViewById(R.id.tv2).setOnClickListener(this);
			view.findViewById(R.id.tv3).setOnClickListener(this);
			view.findViewById(R.id.tv4).setOnClickListener(this);

			if (!iscrearor) {
				view.findViewById(R.id.tv4).setVisibility(View.GONE);
			}

			mPopupWindow.setAnimationStyle(R.style.tabdown_anim_style);
			mPopupWindow.setFocusable(true);
			mPopupWindow.update();
			mPopupWindow.setOutsideTouchable(true);
			// A background drawable is set so that outside touches can dismiss the focusable
			// popup.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setContentView(view);
			mPopupWindow.setWidth(SystemUtils.dipToPixel(this, 160));
			// The creator's version keeps the extra tv4 row, which accounts for the 35 dp
			// difference between 178 and 143.
			mPopupWindow.setHeight(SystemUtils.dipToPixel(this, iscrearor ? 178 : 143));
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {

				}
			});
		}
		// Anchored directly below the tapped title view.
		mPopupWindow.showAsDropDown(v, 0, 0);
	}

	@Override
	public void onRefresh() {
		// A refresh starts from offset 0 and replaces the list.
		getBookFriendMember(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Bottom loading continues from the number of rows already shown.
		getBookFriendMember(true);
	}

	private void delFriendMember() {
		String url = "http://api.example:83/Reading.svc/deleteBookFriendGroupMember";
		// This is the adapter's live selection list, so the ids reflect exactly what is checked
		// now.
		List<Map<String, Object>> dList = mAdapter.mDeList;
		if (dList == null || dList.size() <= 0) {
			CustomToast.showWorningToast(this, "请选择要删除的成员");
			return;
		}
		StringBuilder ids = new StringBuilder();
		for (Map<String, Object> item : dList) {
			// Joins ids with a trailing comma; users 12 and 30 give "12,30," here.
			ids.append(JsonUtil.getItemInt(item, "userId")).append(",");
		}
		if (ids.length() > 0) {
			// Removes the last comma, so the example becomes "12,30". The size check above
			// guarantees at least one id.
			ids.deleteCharAt(ids.length() - 1);
		}

		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("groupId", pkId);
		dataObject.addProperty("memberIds", ids.toString());
		jsonObject.addProperty("C", 0);
		// "J" carries the inner object as a string, giving a body like
		// {"C":0,"J":"{\"groupId\":5,\"memberIds\":\"12,30\"}"}.
		jsonObject.addProperty("J", dataObject.toString());

		// Shown in onStart and dismissed in onSuccess or onFailure.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Callbacks do nothing when the inherited activity reference is null.
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								// Concatenating with "" turns a missing value into the text
								// "null", so equals never throws here.
								String resultCode = "" + resultMap.get("M");
								String j = "" + resultMap.get("J");
								if (resultCode.equals("1001")) {
									// Only "J" equal to "1" counts as removed; the screen then
									// closes with RESULT_OK and "isedit" true, so the caller can
									// reload.
									if ("1".equals(j)) {
										CustomToast.showRightToast(activity,
												"已删除");
										Intent intent = new Intent();
										intent.putExtra("isedit", true);
										setResult(RESULT_OK, intent);
										finish();
									} else  {
										CustomToast.showWorningToast(activity,
												"删除失败");
									} 
										
								} else {
									CustomToast
											.showWorningToast(activity, "删除失败");
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							dialog.dismiss();
					}
				});
	}

	/**
	 * 添加成员
	 */
	private void addFriendMember(String ids) {
		String url = "http://api.example:83/Reading.svc/addBookFriendGroupMember2";
		// 参数开始
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		// Sends the local user id together with the group id and the comma-separated ids returned
		// by the picker.
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("groupId", pkId);
		dataObject.addProperty("memberIds", ids.toString());

		jsonObject.addProperty("C", 0);
		jsonObject.addProperty("J", dataObject.toString());
		// 参数结束
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String resultCode = "" + resultMap.get("M");
								String j = "" + resultMap.get("J");
								if (resultCode.equals("1001")) {
									// "J" codes: 1 means added, 0 means the member limit was
									// exceeded, and -1 means another error; any other value is
									// shown as a generic failure.
									if ("1".equals(j)) {
										CustomToast.showRightToast(activity,
												"已添加");
										// Reloads from offset 0 so the new members appear in the
										// list.
										onRefresh();
									} else if ("0".equals(j)) {
										CustomToast.showWorningToast(activity,
												"成员超限");
									} else if ("-1".equals(j)) {// -1 == 其他错误
										CustomToast.showWorningToast(activity,
												"其他错误");
									} else {
										CustomToast
												.showWorningToast(activity, "添加失败");
									}
								} else {
									CustomToast.showWorningToast(activity,
											"添加失败");
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							dialog.dismiss();
					}
				});
	}

	/**
	 * 获取成员列表
	 */
	private void getBookFriendMember(boolean isLoadMore) {
		// Example: with 20 rows loaded, a bottom load asks for offset 20, and the path ends in
		// "/20/10".
		int offset = 0;
		if (isLoadMore) {
			offset = mAdapter.getCount();
		}
		// Path segments are the local user id, the group id, the offset and the page size of 10.
		String url = "http://api.example:83/Reading.svc/queryBookFriendGroupMemberVersionTwo/"
				+ MainActivity.userId + "/" + pkId + "/" + offset + "/10";
		// 参数开始
		JsonObject jsonObject = new JsonObject();
		// 参数结束

		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							// Stops the pull or bottom-load indicator before the response is
							// parsed.
							endLoad(true);
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String resultCode = "" + resultMap.get("M");
								String data = "" + resultMap.get("J");
								if (resultCode.equals("1001")) {
									// 数据经 Base64 编码并 GZIP 压缩
									List<Map<String, Object>> datas = JsonUtil
											.jsonToList(MessageGZIP.uncompressToString(
													Base64.decode(data),
													"UTF-8"));
									if (!isLoadMore) {
										// Only a refresh clears the list; a bottom load keeps the
										// current rows before setData is applied.
										mAdapter.clear(mLoadListView);
									}
									mAdapter.setData(datas);
									// More pages are assumed only after a full page: 10 rows keep
									// bottom loading on, while 7 rows or a null list turn it off.
									mLoadListView
											.hasMoreLoad(datas != null
													&& datas.size() >= 10);
								} else {
									CustomToast
											.showWorningToast(activity, "请求失败！");
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null) {
							// Stops the load indicator on a network failure; no toast is shown.
							endLoad(false);
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * Binds one member row per map and handles every row click in one listener, using view tags to
	 * find the row's map.
	 */
	private class MemberAdapter extends BaseListAdapter<Map<String, Object>>
			implements View.OnClickListener {
		/**
		 * Holds references to the selected row maps. contains and remove use Map.equals, so two
		 * rows with identical content count as one selection.
		 */
		private final List<Map<String, Object>> mDeList = new ArrayList<Map<String, Object>>();
		/**
		 * Set by changeDel and read by both setValue and onClick.
		 */
		public boolean isdel = false;

		@Override
		protected int getLayoutId() {
			return R.layout.adapter_bookfriendmember;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}

		protected class ViewHolder extends AbsViewHolder {

			View view, vRView;
			ImageView headIV;
			TextView nameTV, tvStatus, tvTime, tvCreater, tvInOut;
			LinearLayout llYears;
			CheckBox cbx;

			public ViewHolder(View view) {
				this.view = view.findViewById(R.id.view_item);
				this.headIV = (ImageView) view.findViewById(R.id.ivHead);
				this.tvStatus = (TextView) view.findViewById(R.id.tvStatus);
				this.nameTV = (TextView) view.findViewById(R.id.tvName);
				this.tvTime = (TextView) view.findViewById(R.id.tvTime);
				this.tvCreater = (TextView) view.findViewById(R.id.tvCreater);
				this.tvInOut = (TextView) view.findViewById(R.id.tvInOut);
				llYears = (LinearLayout) view.findViewById(R.id.llYears);
				cbx = (CheckBox) view.findViewById(R.id.cbx);
				vRView = view.findViewById(R.id.vRView);
				// The checkbox and vRView start hidden; setValue shows them only in delete mode.
				cbx.setVisibility(View.GONE);
				vRView.setVisibility(View.GONE);

				// Listeners are attached once per holder; recycled rows still work because
				// setValue re-tags each view with the current map.
				this.view.setOnClickListener(MemberAdapter.this);
				this.tvStatus.setOnClickListener(MemberAdapter.this);
				this.headIV.setOnClickListener(MemberAdapter.this);
				this.nameTV.setOnClickListener(MemberAdapter.this);
			}

			@Override
			public void setValue(Map<String, Object> map) {

				// Rows are recycled, so the checked state is rebuilt from mDeList on every bind.
				if (isdel) {
					cbx.setVisibility(View.VISIBLE);
					if (map != null)
						cbx.setChecked(mDeList.contains(map));
					vRView.setVisibility(View.VISIBLE);
				} else {
					cbx.setVisibility(View.GONE);
					vRView.setVisibility(View.GONE);
				}
				// view_item uses the adapter_item key, head and name use tag_id, and tvStatus uses
				// the plain tag, which is set below only when map is not null.
				view.setTag(R.id.adapter_item, map);
				headIV.setTag(R.id.tag_id, map);
				nameTV.setTag(R.id.tag_id, map);
				if (map != null) {
					try {
						setIcon(JsonUtil.getItemInt(map, "userId"),
								JsonUtil.getItemString(map, "userPicture"),
								headIV, 0, 0);
						nameTV.setText(JsonUtil.getItemString(map, "userName"));
						tvStatus.setTag(map);
						// On the local user's own row, the follow button is made INVISIBLE,
						// keeping its space, and the tvCreater label is shown.
						if (MainActivity.isLocalUser(JsonUtil.getItemInt(map,
								"userId"))) { // 自己
							tvStatus.setVisibility(View.INVISIBLE);
							tvCreater.setVisibility(View.VISIBLE);
						} else {
							// followFlag 0 selects the "_n" drawable; any other value selects
							// "_s".
							int followBg = JsonUtil.getItemInt(map, "followFlag") == 0 ? R.drawable.lsl_addfriend_n
									: R.drawable.lsl_addfriend_s;
							tvStatus.setBackgroundResource(followBg);
							tvStatus.setVisibility(View.VISIBLE);
							tvCreater.setVisibility(View.GONE);
						}
						// Builds the activity summary, skipping zero counts; shares 2, loans out 0
						// and borrows 3 give "分享2 借入3".
						int num = JsonUtil.getItemInt(map, "shareBookCount");
						String inout = "";
						if (num > 0) {
							inout += "分享" + num + " ";
						}
						num = JsonUtil.getItemInt(map, "borrowOutCount");
						if (num > 0) {
							inout += "借出" + num + " ";
						}
						num = JsonUtil.getItemInt(map, "borrowInCount");
						if (num > 0) {
							inout += "借入" + num;
						}

						tvInOut.setText(inout);

						// Recycled rows still hold the previous member's entries, so they are
						// removed before rebuilding.
						llYears.removeAllViews();
						String caj = JsonUtil.getItemString(map,
								"childDataArrayJson");
						// Text that is not a JSON array makes this constructor throw, and the
						// catch below then skips the join-time text as well.
						JSONArray array = new JSONArray(caj);
						if (array != null && array.length() > 0) {
							int len = array.length();
							for (int i = 0; i < len; i++) {
								TextView tv = new TextView(llYears.getContext());
								tv.setSingleLine(true);
								JSONObject jo = array.getJSONObject(i);
								tv.setPadding(
										SystemUtils.dipToPixel(llYears.getContext(), 5), 0,
										0, 0);
								tv.setTextColor(llYears.getResources().getColor(
										R.color.gray));
								llYears.addView(tv);
								// Shows only the part of birthday before the first '-'.
								tv.setText(jo.optString("birthday").split(
										"-")[0]);
								// The left icon is the drawable resource returned by
								// JsonUtil.getZodiac for the daughterOrSon and zodiac fields.
								Drawable left = llYears.getResources()
										.getDrawable(
												JsonUtil.getZodiac(
														jo.optInt("daughterOrSon"), jo.optInt("zodiac")));
								left.setBounds(0, 0,
										left.getIntrinsicWidth(),
										left.getIntrinsicHeight());
								tv.setCompoundDrawablesWithIntrinsicBounds(left,
										null, null, null);
								// With more than four entries, the fourth (i = 3) gets "..." and
								// the loop stops, so at most four are shown. With exactly four,
								// all four are shown without the ellipsis.
								if (i >= 3 && len > 4) {
									tv.setText(jo.optString("birthday").split(
											"-")[0]
											+ "...");
									break;
								}
							}

						}

						// Keeps the part of joinTime before the first space and appends "加入".
						tvTime.setText(JsonUtil.getItemString(map, "joinTime")
								.split(" ")[0] + "加入");
					} catch (Exception e) {
						// Any binding error is printed, and the row keeps whatever was set before
						// the failure.
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvName:
			case R.id.ivHead:
				if (v.getTag(R.id.tag_id) != null) {
					Map<String, Object> map = (Map<String, Object>) v
							.getTag(R.id.tag_id);
					// Opens the member through onIconClick with the row's userId.
					onIconClick(v.getContext(), JsonUtil.getItemInt(map, "userId"));
				}
				break;
			case R.id.tvStatus:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					addFollow(v.getContext(), map);
				}
				break;
			case R.id.view_item:
				// Rows are selectable only in delete mode, and a row with isCreator 1 is never
				// added to the selection.
				if (isdel && v.getTag(R.id.adapter_item) != null) {
					Map<String, Object> map = (Map<String, Object>) v
							.getTag(R.id.adapter_item);
					if (JsonUtil.getItemInt(map, "isCreator") == 1)
						return;
					// Toggles the selection and updates the checkbox directly, without rebinding
					// the list.
					if (mDeList.contains(map)) {
						mDeList.remove(map);
						((CheckBox) v.findViewById(R.id.cbx)).setChecked(false);
					} else {
						mDeList.add(map);
						((CheckBox) v.findViewById(R.id.cbx)).setChecked(true);
					}
					if (mDeList.size() > 0) {
						tvRight.setVisibility(View.VISIBLE);
						// With two rows selected, the button reads "移除(2)".
						tvRight.setText(String.format("移除(%1$d)", mDeList.size()));
					} else {
						tvRight.setVisibility(View.GONE);
					}
				}
				break;
			}
		}

		/**
		 * Sends the opposite of the row's followFlag: 1 to follow when the flag is 0, otherwise 0
		 * to unfollow.
		 */
		private void addFollow(final Context cxt, final Map<String, Object> map) {
			final int followFlag = JsonUtil.getItemInt(map, "followFlag");
			JsonObject jsonObject = new JsonObject();
			String url = "http://api.example:83/Reading.svc/follow/" + MainActivity.userId
					+ "/" + JsonUtil.getItemInt(map, "userId") + "/"
					+ (followFlag == 0 ? 1 : 0);

			final Dialog dialog = Const.createAnimationDailog(cxt);
			XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url,
					jsonObject.toString(), new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (cxt != null) {
								dialog.dismiss();
								Map<String, Object> resultMap = JsonUtil
										.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									String resultCode = "" + resultMap.get("M");
									String j = "" + resultMap.get("J");
									if (resultCode.equals("1001")
											&& j.equals("1")) {
										// Flips the flag in the row map itself, so the rebind
										// shows the new follow drawable without reloading the
										// list.
										map.put("followFlag", followFlag == 0 ? 1
												: 0);
										MemberAdapter.this
												.notifyDataSetChanged();
									} else {
										CustomToast
												.showWorningToast(cxt, "失败");
									}
								}
							}
						}

						@Override
						public void onStart() {
							if (cxt != null)
								dialog.show();
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (cxt != null)
								dialog.dismiss();
						}
					});
		}
	}
}
