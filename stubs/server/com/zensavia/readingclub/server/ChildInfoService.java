// Stands in for the app's web server: the methods of ChildInfo.svc (children).
package com.zensavia.readingclub.server;

import java.util.Map;

/** ChildInfo.svc: the signed-in user's children. */
final class ChildInfoService {
	private ChildInfoService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
