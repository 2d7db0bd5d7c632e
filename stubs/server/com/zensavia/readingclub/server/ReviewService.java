// Stands in for the app's web server: the review methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, reviews: book reviews, their replies and votes. */
final class ReviewService {
	private ReviewService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
