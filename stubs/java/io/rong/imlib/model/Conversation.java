// Stands in for RongCloud IM's Conversation: one user's view of a chat (its type, target, title, notification status) and the chat's messages, kept in memory.
package io.rong.imlib.model;

import io.rong.message.TextMessage;

import java.util.List;

public class Conversation {

	public enum ConversationType {
		PRIVATE, GROUP
	}

	public enum ConversationNotificationStatus {
		DO_NOT_DISTURB, NOTIFY
	}

	private final ConversationType conversationType;
	private final String targetId;
	private String conversationTitle;
	private ConversationNotificationStatus notificationStatus = ConversationNotificationStatus.NOTIFY;
	private final List<TextMessage> messages;

	/** A user's conversation with that target over the chat's messages (shared with the other members' conversations). */
	public Conversation(ConversationType conversationType, String targetId, List<TextMessage> messages) {
		this.conversationType = conversationType;
		this.targetId = targetId;
		this.messages = messages;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getConversationTitle() {
		return conversationTitle;
	}

	public void setConversationTitle(String conversationTitle) {
		this.conversationTitle = conversationTitle;
	}

	public ConversationNotificationStatus getNotificationStatus() {
		return notificationStatus;
	}

	public void setNotificationStatus(ConversationNotificationStatus notificationStatus) {
		this.notificationStatus = notificationStatus;
	}

	/** The messages, oldest first. */
	public List<TextMessage> getMessages() {
		return messages;
	}

	/** The last message, or null when none was sent. */
	public TextMessage getLatestMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}
}
