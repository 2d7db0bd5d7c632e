// Stands in for RongCloud IM's TextMessage: a text message's content and the time it was sent.
package io.rong.message;

public class TextMessage {
	private final String content;
	private final long sentTime;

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
}
