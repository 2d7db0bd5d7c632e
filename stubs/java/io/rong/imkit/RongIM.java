// Stands in for RongCloud IM's RongIM kit: opens the app's own ConversationActivity for a private or group chat held by the stand-in RongIMClient.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class RongIM {
	private static final RongIM INSTANCE = new RongIM();

	public static RongIM getInstance() {
		return INSTANCE;
	}

	public RongIMClient getRongIMClient() {
		return RongIMClient.getInstance();
	}

	public void startPrivateChat(Context context, String targetId, String title) {
		startConversation(context, Conversation.ConversationType.PRIVATE, targetId, title);
	}

	public void startGroupChat(Context context, String targetId, String title) {
		startConversation(context, Conversation.ConversationType.GROUP, targetId, title);
	}

	/** The app's chat screen is its ConversationActivity, at the root of its package. */
	private void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
		RongIMClient.getInstance().getConversation(type, targetId).setConversationTitle(title);
		Intent intent = new Intent();
		intent.setClassName(context, context.getPackageName() + ".ConversationActivity");
		intent.putExtra("conversationType", type.name());
		intent.putExtra("targetId", targetId);
		intent.putExtra("title", title);
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
