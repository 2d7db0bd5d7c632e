// Stands in for the app's web server: the note and column methods.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc and SpecialTopic.svc: notes, columns and special topics. */
final class NoteService {
	private NoteService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
