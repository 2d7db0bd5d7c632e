// Stands in for the app's web server: the home tab's methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, home tab: recommendations, hot books, rankings and search. */
final class HomeService {
	private HomeService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
