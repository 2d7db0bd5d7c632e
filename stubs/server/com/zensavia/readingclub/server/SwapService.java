// Stands in for the app's web server: the exchange and borrowing methods of Reading.svc.
package com.zensavia.readingclub.server;

import java.util.Map;

/** Reading.svc, exchange and borrowing. */
final class SwapService {
	private SwapService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
