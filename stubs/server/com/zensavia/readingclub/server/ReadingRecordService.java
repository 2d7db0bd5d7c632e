// Stands in for the app's web server: the reading-record methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;
import java.util.Set;

/** Reading.svc, reading: reading records, their replies, read books, tags and reports. */
final class ReadingRecordService {
	private ReadingRecordService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// W: the scan screens
		methods.put("Reading.svc/whetherMarkRead", ReadingRecordService::whetherMarkRead);
		methods.put("Reading.svc/vote", ReadingRecordService::vote);
	}

	/** vote/{userId}/{type}/{objectId}/{vote}: vote 1 gives the user's vote to the object, 0 takes it back. J 1. */
	static Reply vote(State state, Request request) {
		int userId = request.argInt(0);
		state.votes.removeIf(vote -> vote.userId == userId && vote.objectType == request.argInt(1) && vote.objectId == request.argInt(2));
		if (request.argInt(3) == 1) {
			state.votes.add(new State.Vote(request.argInt(1), request.argInt(2), userId));
		}
		return Reply.value(1);
	}

	// W: the scan screen asks whether a scanned book is marked read.

	/** whetherMarkRead/{userId}/{bookId}: J 1 when the user has marked the book read, 0 when not, -1 for no such user. */
	static Reply whetherMarkRead(State state, Request request) {
		if (!state.users.containsKey(request.argInt(0))) {
			return Reply.value(-1);
		}
		return Reply.value(state.readBooks.getOrDefault(request.argInt(0), Set.of()).contains(request.argInt(1)) ? 1 : 0);
	}
}
