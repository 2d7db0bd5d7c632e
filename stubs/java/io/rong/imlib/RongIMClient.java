// Stands in for RongCloud IM's RongIMClient (chat service): keeps this process's chats and their messages in memory, for each user who signs in here; nothing leaves the device.
package io.rong.imlib;

import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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

	/** Each user's conversations by type and target, the most recently used last. */
	private final Map<String, Map<String, Conversation>> conversations = new HashMap<String, Map<String, Conversation>>();
	/** The messages of each chat (two users' private chat, or a group), shared by its members' conversations. */
	private final Map<String, List<TextMessage>> chats = new HashMap<String, List<TextMessage>>();
	private String userId = "";
	private String userName = "";
	private int lastMessageId;

	public static RongIMClient getInstance() {
		return INSTANCE;
	}

	/** Signs this device in as that user: the conversations read and the messages sent from now on are theirs. */
	public synchronized void connect(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	/** The signed-in user's conversation with that target, created empty when there is none yet. */
	public synchronized Conversation getConversation(Conversation.ConversationType type, String targetId) {
		return conversationOf(userId, type, targetId);
	}

	/** The signed-in user's conversations, the most recently used first. */
	public synchronized List<Conversation> getConversationList() {
		List<Conversation> list = new ArrayList<Conversation>(conversationsOf(userId).values());
		Collections.reverse(list);
		return list;
	}

	/**
	 * Sends as the signed-in user: the message joins the chat, and the conversation moves to the top
	 * of the list of the sender and of everyone in it (a private chat's other user gets it titled with
	 * the sender's name).
	 */
	public synchronized void sendMessage(Conversation.ConversationType type, String targetId, TextMessage content,
			String pushContent, String pushData, SendMessageCallback callback) {
		content.setSender(userId, userName);
		getConversation(type, targetId).getMessages().add(content);
		if (type == Conversation.ConversationType.PRIVATE) {
			Conversation theirs = conversationOf(targetId, type, userId);
			if (theirs.getConversationTitle() == null) {
				theirs.setConversationTitle(userName);
			}
		}
		for (Map<String, Conversation> own : conversations.values()) {
			for (Conversation conversation : new ArrayList<Conversation>(own.values())) {
				if (conversation.getMessages().contains(content)) {
					String key = conversation.getConversationType() + "/" + conversation.getTargetId();
					own.remove(key);
					own.put(key, conversation);
				}
			}
		}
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

	private Map<String, Conversation> conversationsOf(String owner) {
		Map<String, Conversation> own = conversations.get(owner);
		if (own == null) {
			own = new LinkedHashMap<String, Conversation>();
			conversations.put(owner, own);
		}
		return own;
	}

	private Conversation conversationOf(String owner, Conversation.ConversationType type, String targetId) {
		Map<String, Conversation> own = conversationsOf(owner);
		String key = type + "/" + targetId;
		Conversation conversation = own.get(key);
		if (conversation == null) {
			// Two users' private chat is one chat, whichever of them names the other.
			String chat = type == Conversation.ConversationType.PRIVATE
					? type + "/" + (owner.compareTo(targetId) < 0 ? owner + "/" + targetId : targetId + "/" + owner)
					: key;
			List<TextMessage> messages = chats.get(chat);
			if (messages == null) {
				messages = new ArrayList<TextMessage>();
				chats.put(chat, messages);
			}
			conversation = new Conversation(type, targetId, messages);
			own.put(key, conversation);
		}
		return conversation;
	}
}
