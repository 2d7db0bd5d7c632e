// Stands in for the app's web server: the book-friend methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, people: follows, book-friend groups, libraries and nearby users. */
final class FriendService {
	private FriendService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// W: the scan screens
		methods.put("Reading.svc/judgeShareBookToGroup", FriendService::judgeShareBookToGroup);
	}

	// W: the scan screen asks whether a scanned book is already in the book club's library.

	/** judgeShareBookToGroup/{userId}/{clubId}/{bookId}: J 1 when the user has shared the book to the club's library, else 0. */
	static Reply judgeShareBookToGroup(State state, Request request) {
		for (State.GroupShare shared : state.groupShares) {
			if (shared.userId == request.argInt(0) && shared.groupId == request.argInt(1) && shared.bookId == request.argInt(2)) {
				return Reply.value(1);
			}
		}
		return Reply.value(0);
	}
}
