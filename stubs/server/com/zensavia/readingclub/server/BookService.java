// Stands in for the app's web server: the book methods of Reading.svc and the store pages.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, books: a book's pages and look-ups, adding books by ISBN, scan or hand, and the store search pages the app scrapes. */
final class BookService {
	private BookService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
