// Stands in for RongCloud IM's TextMessage: a text message's content, its sender and the time it was sent.
package io.rong.message;

public class TextMessage {
	private final String content;
	private final long sentTime;
	private String senderUserId = "";
	private String senderName = "";

	private TextMessage(String content) {
		this.content = content;
		this.sentTime = System.currentTimeMillis();
	}

	public static TextMessage obtain(String text) {
		return new TextMessage(text);
	}

	public String getContent() {
		return content;
	}

	public long getSentTime() {
		return sentTime;
	}

	/** Set by the client that sends it. */
	public void setSender(String userId, String name) {
		senderUserId = userId;
		senderName = name;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public String getSenderName() {
		return senderName;
	}
}
