// Stands in for the app's web server: the wish-list methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, wishes: the wish list, the to-read list and the reading calendar. */
final class WishService {
	private WishService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// W: the scan screens
		methods.put("Reading.svc/isToReadBook", WishService::isToReadBook);
		methods.put("Reading.svc/addToReadBookV2", WishService::addToReadBookV2);
	}

	// W: the scan screens ask whether a scanned book is on a child's to-read list, and add it there.

	/** isToReadBook/{userId}/{childId}/{bookId}: J 1 when the book is on the child's to-read list, 0 when not, -1 when the child is not the user's. */
	static Reply isToReadBook(State state, Request request) {
		if (!isChildOf(state, request.argInt(1), request.argInt(0))) {
			return Reply.value(-1);
		}
		int childId = request.argInt(1);
		int bookId = request.argInt(2);
		return Reply.value(state.toReads.stream().anyMatch(t -> t.childId == childId && t.bookId == bookId) ? 1 : 0);
	}

	/** addToReadBookV2/{userId}/{childId}/{bookId}/…: puts the book at the end of the child's to-read list. J 1; M 9999 for a child not the user's or no such book. */
	static Reply addToReadBookV2(State state, Request request) {
		int childId = request.argInt(1);
		int bookId = request.argInt(2);
		if (!isChildOf(state, childId, request.argInt(0)) || state.bookById(bookId) == null) {
			return Reply.status("9999");
		}
		if (state.toReads.stream().noneMatch(t -> t.childId == childId && t.bookId == bookId)) {
			state.toReads.add(new State.ToRead(request.argInt(0), childId, bookId, System.currentTimeMillis()));
		}
		return Reply.value(1);
	}

	private static boolean isChildOf(State state, int childId, int userId) {
		State.Child child = state.children.get(childId);
		return child != null && child.userId == userId;
	}
}
