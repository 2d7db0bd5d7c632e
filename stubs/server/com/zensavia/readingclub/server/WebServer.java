// Stands in for the app's web server: answers the app's *.svc methods from memory, on a loopback port
// that the JVM's http proxy setting points every plain-http request at (https ones go through HttpsProxy).
package com.zensavia.readingclub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server: one per class loader, started by {@link #start()}. Requests come through the proxy
 * setting, so their targets are absolute (http://host:83/Reading.svc/method/arg…); the host is ignored
 * and the part "X.svc/method" chooses the method, the path parts after it are its arguments.
 */
public final class WebServer {
	/** The book catalogue, relative to the working directory (Maven runs from the project root). */
	static final String BOOKS = "stubs/server/data/books.tsv";
	/** The provinces and cities, likewise. */
	static final String CITIES = "stubs/server/data/cities.tsv";

	/** One method of the server: answers a request from the state. */
	interface Method {
		Reply answer(State state, Request request);
	}

	/** The methods by "X.svc/method"; each service or area class adds its own. */
	private static final Map<String, Method> METHODS = new HashMap<>();

	static {
		UserService.register(METHODS);
		ChildInfoService.register(METHODS);
		ReadingService.register(METHODS);
		HomeService.register(METHODS);
		BookService.register(METHODS);
		BookcaseService.register(METHODS);
		ReviewService.register(METHODS);
		ReadingRecordService.register(METHODS);
		WishService.register(METHODS);
		BookListService.register(METHODS);
		FriendService.register(METHODS);
		SwapService.register(METHODS);
		DiscussService.register(METHODS);
		NoteService.register(METHODS);
		GroupService.register(METHODS);
		PictureService.register(METHODS);
		MessageService.register(METHODS);
	}

	private static HttpServer server;
	private static HttpsProxy httpsProxy;
	private static State state;

	private WebServer() {
	}

	/**
	 * Starts the server and its https proxy once (later calls find them running), loads the catalogue,
	 * and points the JVM's http and https proxies at them with no host exempt. Returns the http port.
	 */
	public static synchronized int start() {
		if (server == null) {
			State loaded = new State();
			loaded.loadBooks(Paths.get(BOOKS));
			loaded.loadCities(Paths.get(CITIES));
			state = loaded;
			server = createOnDaemonThread();
			httpsProxy = HttpsProxy.start();
		}
		httpsProxy.use();
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "");
		return port;
	}

	/** The server's data, for reading what the app wrote or adding what a screen needs; null before start. */
	public static synchronized State state() {
		return state;
	}

	/**
	 * The server's dispatcher thread takes its daemon flag from the thread that starts it: starting
	 * it from a daemon thread keeps it from holding the JVM open when the app's run ends.
	 */
	private static HttpServer createOnDaemonThread() {
		HttpServer[] created = new HttpServer[1];
		IOException[] failed = new IOException[1];
		Thread starter = new Thread(() -> {
			try {
				HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				s.createContext("/", WebServer::exchange);
				s.start();
				created[0] = s;
			} catch (IOException e) {
				failed[0] = e;
			}
		}, "web-server-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (created[0] == null) {
			throw new UncheckedIOException("web server did not start", failed[0] != null ? failed[0] : new IOException("interrupted"));
		}
		return created[0];
	}

	private static void exchange(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Reply reply = reply(exchange.getRequestURI(), new String(body, StandardCharsets.UTF_8));
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** The answer to a request for the absolute target; 500 when the method fails. */
	static Reply reply(URI target, String body) {
		try {
			return dispatch(target, body);
		} catch (RuntimeException e) {
			return Reply.error(500, e.toString());
		}
	}

	private static Reply dispatch(URI target, String body) {
		String[] parts = target.getRawPath().split("/");
		for (int i = 0; i < parts.length - 1; i++) {
			if (parts[i].endsWith(".svc")) {
				String name = parts[i] + "/" + parts[i + 1];
				Method method = METHODS.get(name);
				if (method == null) {
					break;
				}
				List<String> args = new ArrayList<>();
				for (int k = i + 2; k < parts.length; k++) {
					// Percent-decoding of a path part: a '+' stays a '+'.
					args.add(URLDecoder.decode(parts[k].replace("+", "%2B"), StandardCharsets.UTF_8));
				}
				return answer(method, new Request(name, args, body, target.getRawQuery()));
			}
		}
		// Pages that are not service methods go by their host (the store search pages, the media
		// host), with their path as the one argument, else by their last path part (androidUpdate.html).
		String name = target.getHost() != null && METHODS.containsKey(target.getHost()) ? target.getHost()
				: parts.length > 0 ? parts[parts.length - 1] : "";
		Method method = METHODS.get(name);
		if (method != null && !name.endsWith(".svc")) {
			return answer(method, new Request(name, List.of(target.getPath()), body, target.getRawQuery()));
		}
		return Reply.error(404, "no such method: " + target.getRawPath());
	}

	private static Reply answer(Method method, Request request) {
		synchronized (state) {
			return method.answer(state, request);
		}
	}
}
