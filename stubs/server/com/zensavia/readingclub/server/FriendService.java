// Stands in for the app's web server: the book-friend methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, people: follows, book-friend groups, libraries and nearby users. */
final class FriendService {
	private FriendService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
