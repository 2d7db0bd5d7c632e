// Stands in for the app's web server: the book-list methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.List;
import java.util.Map;

/** Reading.svc, book lists: lists, their books, favourites and votes. */
final class BookListService {
	private BookListService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// W: the scan screens
		methods.put("Reading.svc/whetherBookInBooklist", BookListService::whetherBookInBooklist);
		methods.put("Reading.svc/existsUserBooklistBook", BookListService::existsUserBooklistBook);
	}

	// W: the scan screens ask whether a scanned book is in the book list being edited.

	/** whetherBookInBooklist/{userId}/{booklistId}/{bookId}: J 1 when the list has the book, else 0. */
	static Reply whetherBookInBooklist(State state, Request request) {
		return Reply.value(inBooklist(state, request.argInt(1), request.argInt(2)));
	}

	/** existsUserBooklistBook/{booklistId}/{bookId}: J 1 when the list has the book, else 0. */
	static Reply existsUserBooklistBook(State state, Request request) {
		return Reply.value(inBooklist(state, request.argInt(0), request.argInt(1)));
	}

	private static int inBooklist(State state, int booklistId, int bookId) {
		return state.booklistBooks.getOrDefault(booklistId, List.of()).contains(bookId) ? 1 : 0;
	}
}
