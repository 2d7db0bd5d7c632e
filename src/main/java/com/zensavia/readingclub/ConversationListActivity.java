/*
 * Shows one of three lists picked by a radio group: replies and requests, system notices, or the
 * RongIM conversation list. The first two are fetched over HTTP, and the conversation list is read
 * locally. mCheckedId remembers the tab; showList runs on each check change and on every resume,
 * swaps the ListView's adapter and reloads that list. Server replies are JSON whose "J" field
 * carries Base64-encoded gzip text of a JSON list, and sendGet wraps every request with a loading
 * dialog. onClick handles row buttons whose tag is a message map, answering join requests on the
 * server or handling an invitation locally.
 */
package com.zensavia.readingclub;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.MyMsgAdapter;
import com.zensavia.readingclub.adapter.MyMsgAdapter2;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 消息：回复、申请等消息，系统通知，以及私信会话
 */
public class ConversationListActivity extends BaseBackActivity {

	private ListView mListView;
	private TextView tvNoData;
	private MyMsgAdapter mMsgAdapter;
	private MyMsgAdapter2 mSysMsgAdapter;
	private ConversationAdapter mChatAdapter;
	/**
	 * Starting on rbMsg means the first onResume loads the reply and request messages.
	 */
	private int mCheckedId = R.id.rbMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversationlist);
		setTitle("消息");
		mListView = (ListView) findViewById(R.id.lv_listview);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		mMsgAdapter = new MyMsgAdapter(this);
		mSysMsgAdapter = new MyMsgAdapter2();
		mChatAdapter = new ConversationAdapter();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows of the chat tab respond here: group conversations open a group chat
				// and others a private chat, both titled with the conversation title.
				if (mListView.getAdapter() == mChatAdapter) {
					Conversation c = mChatAdapter.getItem(position);
					if (c.getConversationType() == Conversation.ConversationType.GROUP) {
						RongIM.getInstance().startGroupChat(view.getContext(), c.getTargetId(), c.getConversationTitle());
					} else {
						RongIM.getInstance().startPrivateChat(view.getContext(), c.getTargetId(), c.getConversationTitle());
					}
				}
			}
		});
		((RadioGroup) findViewById(R.id.rgMsg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mCheckedId = checkedId;
				showList();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showList();
	}

	private void showList() {
		// The chat list needs no request, so its empty text is set at once; the other tabs set it
		// when their reply arrives.
		if (mCheckedId == R.id.rbChat) {
			mChatAdapter.clear();
			mChatAdapter.setData(RongIMClient.getInstance().getConversationList());
			mListView.setAdapter(mChatAdapter);
			tvNoData.setVisibility(mChatAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		} else if (mCheckedId == R.id.rbSysMsg) {
			mListView.setAdapter(mSysMsgAdapter);
			// MyMsgAdapter2 is passed where a MyMsgAdapter is expected, so it must be a subclass
			// of it.
			queryMsg("querySysMsg", mSysMsgAdapter);
		} else {
			mListView.setAdapter(mMsgAdapter);
			queryMsg("queryUnReadMessage18", mMsgAdapter);
		}
	}

	private void queryMsg(String method, final MyMsgAdapter adapter) {
		// The list is emptied and the empty text hidden before the request, so stale rows or an
		// old empty state do not show while it runs.
		adapter.clear();
		tvNoData.setVisibility(View.GONE);
		String url = "http://www.readingclub.example:83/Reading.svc/" + method + "/" + MainActivity.userId;
		sendGet(url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A reply that arrives while activity is null is ignored.
				if (activity == null)
					return;
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				// Only "M" equal to "1001" counts as success; the "" + prefix turns a missing
				// value into "null" and anything else into its text, so equals compares strings.
				if (resultMap != null && ("" + resultMap.get("M")).equals("1001")) {
					// "J" is Base64-decoded, decompressed as UTF-8 text and parsed as a JSON list
					// of message maps for the adapter.
					List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
							Base64.decode("" + resultMap.get("J")), "UTF-8"));
					adapter.setData(datas);
					tvNoData.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				} else {
					CustomToast.showWorningToast(activity, "请求失败！");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null)
					CustomToast.showWorningToast(activity, "请求失败！");
			}
		});
	}

	private void sendGet(String url, final RequestCallBack<String> callBack) {
		// A new dialog is made per request; it is shown on start and dismissed before the caller's
		// callback runs, on success and on failure alike.
		final Dialog dialog = Const.createAnimationDailog(this);
		// Each request is a GET with an empty JSON object as body; all parameters travel in the
		// url path.
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null)
							dialog.dismiss();
						callBack.onSuccess(responseInfo);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							dialog.dismiss();
						callBack.onFailure(error, msg);
					}
				});
	}

	/**
	 * 消息里的按钮：13 书友会加入申请、23 图书室加入申请（同意/拒绝），17 书友会邀请（加入/忽略）
	 */
	@Override
	public void onClick(View v) {
		if (v.getTag() == null)
			return;
		final Map<String, Object> map = (Map<String, Object>) v.getTag();
		int type = JsonUtil.getItemInt(map, "type");
		// tvBtn1 is the first button (agree or join); any other view id is taken as the second.
		boolean isFirst = v.getId() == R.id.tvBtn1;
		// Invitations need no request: joining opens the group's page by replyId, and either
		// choice removes the message from the list at once.
		if (type == 17) {
			if (isFirst) {
				BookFriendsInfoActivity.launch(this, JsonUtil.getItemInt(map, "replyId"));
			}
			mMsgAdapter.removeItem(map);
			mMsgAdapter.notifyDataSetChanged();
			return;
		}
		// Any type other than 13 goes to the book-room call, and the choice is the last path
		// segment: 1 for the first button, 0 for the second, e.g. type 13 with pk 5 and the first
		// button ends in approveAddBookFriendGroupRequest, the user id, 5 and 1.
		String method = type == 13 ? "approveAddBookFriendGroupRequest" : "approveJoinBookRoomRequest";
		String url = "http://www.readingclub.example:83/Reading.svc/" + method + "/" + MainActivity.userId + "/"
				+ JsonUtil.getItemInt(map, "pk") + "/" + (isFirst ? 1 : 0);
		sendGet(url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				// The message leaves the list only when M is "1001" and J is "1"; otherwise it
				// stays so the user can answer again.
				if (resultMap != null && ("" + resultMap.get("M")).equals("1001") && "1".equals("" + resultMap.get("J"))) {
					CustomToast.showRightToast(activity, "已处理");
					mMsgAdapter.removeItem(map);
					mMsgAdapter.notifyDataSetChanged();
				} else {
					CustomToast.showWorningToast(activity, "操作失败");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	private class ConversationAdapter extends BaseListAdapter<Conversation> {
		@Override
		protected int getLayoutId() {
			return android.R.layout.simple_list_item_2;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}

		private class ViewHolder extends AbsViewHolder {
			TextView tvTitle, tvLatest;

			ViewHolder(View view) {
				tvTitle = (TextView) view.findViewById(android.R.id.text1);
				tvLatest = (TextView) view.findViewById(android.R.id.text2);
			}

			@Override
			public void setValue(Conversation item) {
				tvTitle.setText(item.getConversationTitle());
				TextMessage latest = item.getLatestMessage();
				// A conversation without a latest message shows an empty second line.
				tvLatest.setText(latest == null ? "" : latest.getContent());
			}
		}
	}
}
