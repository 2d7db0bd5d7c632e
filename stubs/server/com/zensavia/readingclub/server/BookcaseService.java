// Stands in for the app's web server: the bookcase methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, bookcase: a user's books, their classes and tags, collected and idle marks, sort order and export. */
final class BookcaseService {
	private BookcaseService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
