// Stands in for the app's web server: the wish-list methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, wishes: the wish list, the to-read list and the reading calendar. */
final class WishService {
	private WishService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
