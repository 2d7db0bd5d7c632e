// Stands in for the app's web server: the message and update methods.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, RongCloud.svc and the update page: messages, chat tokens and the app's version. */
final class MessageService {
	private MessageService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
