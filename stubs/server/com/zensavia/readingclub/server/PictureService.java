// Stands in for the app's web server: the picture-story and free-book methods.
package com.zensavia.readingclub.server;

import java.util.Map;

/** ShowPicture.svc and Reading.svc: picture stories, free books and newbie tasks. */
final class PictureService {
	private PictureService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
	}
}
