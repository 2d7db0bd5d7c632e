// Stands in for the app's web server: the learning-group and check-in methods.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc and ReadingChallenge.svc: learning groups, summaries, notes and reading check-in. */
final class GroupService {
	private GroupService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
