// Stands in for the app's web server: the methods of Reading.svc (books, reading and the service itself).
package com.zensavia.readingclub.server;

import java.time.LocalTime;
import java.util.Map;

/** Reading.svc. */
final class ReadingService {
	/** The daily maintenance window the app's notice names: 2:30-3:30, server time. */
	private static final LocalTime MAINTENANCE_START = LocalTime.of(2, 30);
	private static final LocalTime MAINTENANCE_END = LocalTime.of(3, 30);

	private ReadingService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("Reading.svc/whetherInMaintenance", ReadingService::whetherInMaintenance);
	}

	/** J is 1 while the server is in its maintenance window, else 0. */
	static Reply whetherInMaintenance(State state, Request request) {
		return Reply.value(inMaintenance(LocalTime.now()) ? 1 : 0);
	}

	static boolean inMaintenance(LocalTime time) {
		return !time.isBefore(MAINTENANCE_START) && time.isBefore(MAINTENANCE_END);
	}
}
