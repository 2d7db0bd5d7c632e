// Stands in for the app's web server: the book-list methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, book lists: lists, their books, favourites and votes. */
final class BookListService {
	private BookListService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
