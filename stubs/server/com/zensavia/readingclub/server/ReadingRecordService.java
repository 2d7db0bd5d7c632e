// Stands in for the app's web server: the reading-record methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, reading: reading records, their replies, read books, tags and reports. */
final class ReadingRecordService {
	private ReadingRecordService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
