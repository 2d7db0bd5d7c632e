// Stands in for RongCloud IM's RongIMClient (chat service): keeps this process's conversations and their messages in memory; nothing leaves the device.
package io.rong.imlib;

import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RongIMClient {

	public enum ErrorCode {
		UNKNOWN
	}

	public interface SendMessageCallback {
		void onSuccess(Integer messageId);

		void onError(Integer messageId, ErrorCode errorCode);
	}

	public static abstract class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode errorCode);
	}

	private static final RongIMClient INSTANCE = new RongIMClient();

	/** Conversations by type and target, the most recently used last. */
	private final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
	private int lastMessageId;

	public static RongIMClient getInstance() {
		return INSTANCE;
	}

	/** The conversation with that target, created empty when there is none yet. */
	public synchronized Conversation getConversation(Conversation.ConversationType type, String targetId) {
		String key = type + "/" + targetId;
		Conversation conversation = conversations.get(key);
		if (conversation == null) {
			conversation = new Conversation(type, targetId);
			conversations.put(key, conversation);
		}
		return conversation;
	}

	/** Every conversation, the most recently used first. */
	public synchronized List<Conversation> getConversationList() {
		List<Conversation> list = new ArrayList<Conversation>(conversations.values());
		java.util.Collections.reverse(list);
		return list;
	}

	public synchronized void sendMessage(Conversation.ConversationType type, String targetId, TextMessage content,
			String pushContent, String pushData, SendMessageCallback callback) {
		Conversation conversation = getConversation(type, targetId);
		conversation.getMessages().add(content);
		String key = type + "/" + targetId;
		conversations.remove(key);
		conversations.put(key, conversation);
		lastMessageId++;
		if (callback != null) {
			callback.onSuccess(lastMessageId);
		}
	}

	public synchronized void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
			Conversation.ConversationNotificationStatus status,
			ResultCallback<Conversation.ConversationNotificationStatus> callback) {
		getConversation(type, targetId).setNotificationStatus(status);
		if (callback != null) {
			callback.onSuccess(status);
		}
	}
}
