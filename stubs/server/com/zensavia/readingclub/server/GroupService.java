// Stands in for the app's web server: the learning-group and check-in methods.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc and ReadingChallenge.svc: learning groups, summaries, notes and reading check-in. */
final class GroupService {
	private GroupService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// bookreview: who read a book, as the review screen asks it.
		methods.put("ChildInfo.svc/getAllChild", GroupService::allChildren);
	}

	/** getAllChild/{userId}: the user's children: [{"guid", "nickname"}] (bookreview, for the review screen). */
	static Reply allChildren(State state, Request request) {
		return Reply.gzip(ReviewService.children(state, state.childrenOf(request.argInt(0)).stream().map(child -> child.id).toList()));
	}
}
