/*
 * Shows the chat rooms of one learning group as a single unpaged list. refresh loads it on
 * creation, on pull-to-refresh, and whenever another screen calls refresh through the static
 * instance, which is set in onCreate and cleared in onDestroy. Each row stores its map as a view
 * tag. The adapter's onClick reads "joinFlag" from that map: a joined room opens its group chat
 * through RongIM, and any other room opens GroupChatSettingActivity.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import io.rong.imkit.RongIM;

import java.util.List;
import java.util.Map;

/**
 * 群聊: the chat rooms of a learning group. A joined room opens its chat; another one opens its
 * settings, where it can be joined.
 */
public class LearningGroupTalksActivity extends PullToRefreshBottomLoadActivity {

	public static LearningGroupTalksActivity learningGroupTalksActivity;
	private TalksAdapter mAdapter;
	private TextView tvNoData;
	private int mLearningGroupId = 0;

	public static void launch(Activity act, int learningGroupId) {
		Intent intent = new Intent(act, LearningGroupTalksActivity.class);
		intent.putExtra("learningGroupId", learningGroupId);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the member-list layout.
		setContentView(R.layout.activity_join_group_user);
		learningGroupTalksActivity = this;
		mLearningGroupId = getIntent().getIntExtra("learningGroupId", mLearningGroupId);
		setTitle("群聊");
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无群聊");
		mAdapter = new TalksAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		// All rooms come in one request, so the load-more footer is hidden and onBottomLoad does
		// nothing.
		mLoadListView.hideBottomView();
		refresh();
	}

	@Override
	protected void onDestroy() {
		learningGroupTalksActivity = null;
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onBottomLoad(ListView listView) {
	}

	/** Reloads the rooms, e.g. after one was joined or left. */
	public void refresh() {
		String url = "http://reading-service.example:83/Reading.svc/getLearningGroupChatRoom/" + MainActivity.userId + "/"
				+ mLearningGroupId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						// Any result other than "1001" shows a toast and leaves the shown rooms
						// unchanged.
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						if (datas != null) {
							// Every successful load replaces the whole list.
							mAdapter.clear(mLoadListView);
							mAdapter.setData(datas);
						}
						tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						endLoad(false);
					}
				});
	}

	private class TalksAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is set in setValue. It is null when the row was bound to a null item, and
			// the tap is then ignored.
			Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
			if (map == null) {
				return;
			}
			int chatRoomId = JsonUtil.getItemInt(map, "pk");
			// joinFlag 1 means the user is already in the room.
			if (JsonUtil.getItemInt(map, "joinFlag") == 1) {
				// The chat target id is built from both the group id and the room id, and the room
				// name is used as the chat title.
				RongIM.getInstance().startGroupChat(activity,
						BookUtils.geneLearningGroupTargetId(mLearningGroupId, chatRoomId), JsonUtil.getItemString(map, "name"));
			} else {
				GroupChatSettingActivity.launch(activity, mLearningGroupId, chatRoomId);
			}
		}

		@Override
		protected int getLayoutId() {
			return R.layout.adapter_learning_group_talks_item;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}

		private class ViewHolder extends AbsViewHolder {
			View viewItem;
			ImageView ivPicture;
			TextView tvName, tvCount, tvStatus;

			public ViewHolder(View view) {
				viewItem = view.findViewById(R.id.view_item);
				ivPicture = (ImageView) view.findViewById(R.id.ivPicture);
				tvName = (TextView) view.findViewById(R.id.tvName);
				tvCount = (TextView) view.findViewById(R.id.tvCount);
				tvStatus = (TextView) view.findViewById(R.id.tvStatus);
				// The listener is attached once per holder. The row's data is read from the tag at
				// click time, so a recycled view acts on the item it currently shows.
				viewItem.setOnClickListener(TalksAdapter.this);
			}

			@Override
			public void setValue(Map<String, Object> item) {
				// The tag is set before the null check, so binding a null item also clears a stale
				// map left on a recycled view.
				viewItem.setTag(R.id.tag_id, item);
				if (item != null) {
					// The room picture is requested at 96 by 96, with a default image as the
					// placeholder.
					HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "picture"), 96, 96),
							ivPicture, HImageLoader.createOptions(R.drawable.together_read_default, 0));
					tvName.setText(JsonUtil.getItemString(item, "name"));
					tvCount.setText(String.format("成员%d", JsonUtil.getItemInt(item, "memberCount")));
					tvStatus.setText(JsonUtil.getItemInt(item, "joinFlag") == 1 ? "已加入" : "加入");
				}
			}
		}
	}
}
