/*
 * Lists nearby users who can still be invited to the book club pkId, ten per page, and sends the
 * ones the user ticks in a single invite request. The ticked users are kept in mSelectedIds by
 * user id rather than by row position, so a tick survives paging and redraws. A tap on a row flips
 * its id in or out of that list and updates the title-right button, which is visible only while at
 * least one id is ticked. onRefresh loads from offset 0, while onBottomLoad uses the adapter's
 * current count as the offset. The screen closes once the server accepts the invite.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 邀请附近的人加入书友会 pkId：勾选后发出邀请。
 */
public class InviteNearbyBFActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * The club id from the intent, or -1 when the extra is missing. It goes into the query path
	 * and, as groupId, into the invite body.
	 */
	private int pkId;
	private InviteAdapter mAdapter;
	/**
	 * Ids are kept in the order they were ticked, and that order becomes the order inside the
	 * userIds string.
	 */
	private final List<Integer> mSelectedIds = new ArrayList<Integer>();
	private TextView tvRight, tvNoData;

	public static void launch(Activity act, int pkId) {
		Intent intent = new Intent(act, InviteNearbyBFActivity.class);
		intent.putExtra("pkId", pkId);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		pkId = getIntent().getIntExtra("pkId", -1);
		setTitle("邀请附近的人");
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);
		// The button stays hidden until the first tick; the adapter's onClick controls its text
		// and visibility after that.
		tvRight.setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("附近还没有书友");
		tvNoData.setVisibility(View.GONE);
		mAdapter = new InviteAdapter();
		mLoadListView.setAdapter(mAdapter);
		// The first load asks for offset 0.
		onRefresh();
	}

	@Override
	public void onClick(View v) {
		// The invite needs at least one id. With an empty list, the joined string would be empty,
		// and substring(0, -1) in invite would throw.
		if (v.getId() == R.id.title_right_tv && mSelectedIds.size() > 0) {
			invite();
		}
	}

	@Override
	public void onRefresh() {
		queryNearby(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryNearby(true);
	}

	/** queryNearbyUserForInviteJoinGroup/用户/书友会/已加载数/每页数：附近还不是成员的人 */
	private void queryNearby(final boolean isLoadMore) {
		// The path holds the user, the club, the offset and a page size of 10. For example, with
		// 20 rows already shown, a bottom load asks for offset 20; a refresh always asks for 0.
		String url = "http://www.readingclub.example:83/Reading.svc/queryNearbyUserForInviteJoinGroup/" + MainActivity.userId
				+ "/" + pkId + "/" + (isLoadMore ? mAdapter.getCount() : 0) + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The response can arrive after the screen has gone, so no UI work is done
						// when activity is null.
						if (activity == null)
							return;
						endLoad(true);
						// Passes !isLoadMore so showPage can tell a first page after a refresh
						// from a page that follows the rows already shown.
						PullToRefreshPagedListActivity.showPage(activity, responseInfo.result, mAdapter, mLoadListView, tvNoData, !isLoadMore);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						endLoad(false);
					}
				});
	}

	/** inviteJoinGroup：{userId, groupId, userIds "3,8"} */
	private void invite() {
		// Joins the ids with a trailing comma. For example, ticks on 3 and 8 give "3,8,", and the
		// substring below trims this to "3,8".
		String ids = "";
		for (Integer id : mSelectedIds) {
			ids += id + ",";
		}
		JsonObject data = new JsonObject();
		data.addProperty("userId", MainActivity.userId);
		data.addProperty("groupId", pkId);
		data.addProperty("userIds", ids.substring(0, ids.length() - 1));
		JsonObject json = new JsonObject();
		// The real parameters travel as a JSON string under J, with C set to 0, next to it in the
		// outer object.
		json.addProperty("J", data.toString());
		json.addProperty("C", 0);
		String url = "http://www.readingclub.example:83/Reading.svc/inviteJoinGroup";
		// The loading dialog is shown in onStart and dismissed on either success or failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, json.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						// The invite counts as accepted only when M is "1001" and J is "1". The ""
						// + prefix turns a missing key into the string null instead of throwing.
						if (("" + resultMap.get("M")).equals("1001") && ("" + resultMap.get("J")).equals("1")) {
							CustomToast.showRightToast(activity, "邀请已发出");
							finish();
						} else {
							CustomToast.showWorningToast(activity, "邀请失败");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							dialog.dismiss();
					}
				});
	}

	/**
	 * Each row is a map taken from the server list. This single adapter instance is the click
	 * listener for every row.
	 */
	private class InviteAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

		@Override
		protected int getLayoutId() {
			return R.layout.adapter_invitebookfriend_item;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}

		@Override
		public void onClick(View v) {
			// setValue stores the bound map as the tag. A null tag means the row holds no item, so
			// the click is ignored.
			Map<String, Object> item = (Map<String, Object>) v.getTag(R.id.tag_id);
			if (item != null) {
				Integer userId = JsonUtil.getItemInt(item, "userId");
				// userId is a boxed Integer, so this calls remove(Object) and not remove(int
				// index). If the id was already ticked, the remove succeeds and unticks it;
				// otherwise the id is added.
				if (!mSelectedIds.remove(userId)) {
					mSelectedIds.add(userId);
				}
				tvRight.setText(String.format("邀请(%d)", mSelectedIds.size()));
				tvRight.setVisibility(mSelectedIds.size() > 0 ? View.VISIBLE : View.GONE);
				// Redraws the rows so every checkbox is set again from mSelectedIds.
				notifyDataSetChanged();
			}
		}

		private class ViewHolder extends AbsViewHolder {
			View view;
			ImageView ivHead;
			TextView tvName, tvDistance;
			CheckBox cbSelect;

			public ViewHolder(View view) {
				this.view = view.findViewById(R.id.view_item);
				ivHead = (ImageView) view.findViewById(R.id.ivHead);
				tvName = (TextView) view.findViewById(R.id.tvName);
				tvDistance = (TextView) view.findViewById(R.id.tvDistance);
				cbSelect = (CheckBox) view.findViewById(R.id.cbSelect);
				// The listener is on the row view, not the checkbox, so a tap anywhere on the row
				// toggles it.
				this.view.setOnClickListener(InviteAdapter.this);
			}

			@Override
			public void setValue(Map<String, Object> item) {
				// The tag is set even when item is null, which clears any stale map left on a
				// recycled view.
				view.setTag(R.id.tag_id, item);
				if (item != null) {
					int userId = JsonUtil.getItemInt(item, "userId");
					setIcon(userId, JsonUtil.getItemString(item, "picture"), ivHead, 0, 0);
					tvName.setText(JsonUtil.getItemString(item, "userName"));
					tvDistance.setText(BookUtils.getDistance(JsonUtil.getItemInt(item, "distance")));
					// The checked state is rebuilt from mSelectedIds on every bind, so a recycled
					// row never keeps another user's tick.
					cbSelect.setChecked(mSelectedIds.contains(userId));
				}
			}
		}
	}
}
