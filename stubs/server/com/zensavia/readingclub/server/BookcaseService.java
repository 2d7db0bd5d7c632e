// Stands in for the app's web server: the bookcase methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reading.svc, bookcase: a user's books, their classes and tags, collected and idle marks, sort order and export. */
final class BookcaseService {
	private BookcaseService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// W: the scan screens
		methods.put("Reading.svc/isMyBook", BookcaseService::isMyBook);
		methods.put("Reading.svc/batchAddMyBook", BookcaseService::batchAddMyBook);
	}

	// W: the scan screens ask whether a scanned book is in the bookcase, and add the scanned books to it.

	/** isMyBook/{userId}/{bookId}: J 3 when the book is in the user's bookcase, else 1. */
	static Reply isMyBook(State state, Request request) {
		return Reply.value(state.bookcases.getOrDefault(request.argInt(0), Set.of()).contains(request.argInt(1)) ? 3 : 1);
	}

	/** batchAddMyBook with userId and bookIds ("1,2,3"): puts the books in the user's bookcase. J 1, or 0 for no such user or book. */
	static Reply batchAddMyBook(State state, Request request) {
		int userId = request.integer("userId");
		List<Integer> ids = new ArrayList<>();
		for (String id : request.text("bookIds").split(",")) {
			ids.add(id.trim().matches("\\d{1,9}") ? Integer.parseInt(id.trim()) : 0);
		}
		if (!state.users.containsKey(userId)) {
			return Reply.value(0);
		}
		for (int id : ids) {
			if (state.bookById(id) == null) {
				return Reply.value(0);
			}
		}
		state.bookcaseOf(userId).addAll(ids);
		return Reply.value(1);
	}
}
