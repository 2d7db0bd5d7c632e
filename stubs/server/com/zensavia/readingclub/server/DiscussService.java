// Stands in for the app's web server: the discussion methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, discussion: boards, topics and replies. */
final class DiscussService {
	private DiscussService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
