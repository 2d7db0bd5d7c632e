// Stands in for the app's web server: the reading-record methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, reading: reading records, their replies, read books, tags and reports. */
final class ReadingRecordService {
	private ReadingRecordService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("Reading.svc/vote", ReadingRecordService::vote);
	}

	/** vote/{userId}/{type}/{targetId}/{vote}: vote 1 gives the user's vote to the thing, 0 takes it back. J 1. */
	static Reply vote(State state, Request request) {
		int userId = request.argInt(0);
		int type = request.argInt(1);
		int targetId = request.argInt(2);
		State.Vote vote = state.vote(userId, type, targetId);
		if (request.argInt(3) == 1 && vote == null) {
			state.votes.add(new State.Vote(userId, type, targetId));
		} else if (request.argInt(3) == 0) {
			state.votes.remove(vote);
		}
		return Reply.value(1);
	}
}
