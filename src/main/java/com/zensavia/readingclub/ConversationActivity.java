/*
 * Shows one RongIM conversation, chosen by the conversationType and targetId intent extras, as a
 * list of its text messages, and sends new text from the input box. After each successful send,
 * the input is cleared and the list is refilled from the conversation's messages. Group ids of the
 * learning-group form also get a settings entry in the title bar, which onClick opens with the two
 * numeric parts of the id.
 */
package com.zensavia.readingclub;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.togetherread.GroupChatSettingActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.widget.CustomToast;

import java.util.Date;

/**
 * 会话：私聊或群聊（RongIM 打开），学习小组群聊可进入群设置
 */
public class ConversationActivity extends BaseBackActivity {

	private Conversation mConversation;
	private MessageAdapter mAdapter;
	private EditText etMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation);
		// The conversationType extra must be the exact name of a ConversationType constant, since
		// Enum.valueOf throws for any other string.
		Conversation.ConversationType type = Conversation.ConversationType.valueOf(getIntent().getStringExtra(
				"conversationType"));
		String targetId = getIntent().getStringExtra("targetId");
		mConversation = RongIMClient.getInstance().getConversation(type, targetId);
		setTitle(getIntent().getStringExtra("title"));

		// 学习小组群聊 targetId 为 learninggroup_小组_聊天室
		String[] ids = targetId.split("_");
		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		// The id must split into exactly three parts, so "learninggroup_12_34" gets the settings
		// entry while "learninggroup_12" does not.
		if (type == Conversation.ConversationType.GROUP && ids.length == 3 && "learninggroup".equals(ids[0])) {
			tvRight.setText("设置");
			// The split parts ride on the view's tag, so onClick can read the ids without another
			// field.
			tvRight.setTag(ids);
			tvRight.setOnClickListener(this);
		}

		mAdapter = new MessageAdapter();
		((ListView) findViewById(R.id.lv_listview)).setAdapter(mAdapter);
		mAdapter.setData(mConversation.getMessages());
		etMessage = (EditText) findViewById(R.id.etMessage);
		findViewById(R.id.tvSend).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSend:
			// Trimming means input of only whitespace counts as empty and sends nothing.
			String text = etMessage.getText().toString().trim();
			if (TextUtils.isEmpty(text))
				return;
			RongIMClient.getInstance().sendMessage(mConversation.getConversationType(), mConversation.getTargetId(),
					TextMessage.obtain(text), "", "", new RongIMClient.SendMessageCallback() {
						@Override
						public void onSuccess(Integer messageId) {
							etMessage.setText("");
							// Instead of appending the sent message, the list is emptied and
							// refilled with the conversation's full message list.
							mAdapter.clear();
							mAdapter.setData(mConversation.getMessages());
						}

						@Override
						public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
							CustomToast.showWorningToast(ConversationActivity.this, "发送失败");
						}
					});
			break;
		case R.id.title_right_tv:
			String[] ids = (String[]) v.getTag();
			// Both numeric parts are passed in order as ints; a part that is not a number makes
			// parseInt throw.
			GroupChatSettingActivity.launch(this, Integer.parseInt(ids[1]), Integer.parseInt(ids[2]));
			break;
		}
	}

	private class MessageAdapter extends BaseListAdapter<TextMessage> {
		@Override
		protected int getLayoutId() {
			return android.R.layout.simple_list_item_2;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}

		private class ViewHolder extends AbsViewHolder {
			TextView tvContent, tvTime;

			ViewHolder(View view) {
				tvContent = (TextView) view.findViewById(android.R.id.text1);
				tvTime = (TextView) view.findViewById(android.R.id.text2);
			}

			@Override
			public void setValue(TextMessage item) {
				// Messages whose sender id equals MainActivity.userId are labelled 我, others by
				// sender name; the time is shown as month-day hour:minute.
				String sender = MainActivity.userId.equals(item.getSenderUserId()) ? "我" : item.getSenderName();
				tvContent.setText(sender + "：" + item.getContent());
				tvTime.setText(DateUtils.DateToStr(new Date(item.getSentTime()), "MM-dd HH:mm"));
			}
		}
	}
}
