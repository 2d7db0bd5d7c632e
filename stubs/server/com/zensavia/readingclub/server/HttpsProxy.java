// Stands in for the https store host www.amazon.com: the proxy that the JVM's https.proxyHost/https.proxyPort
// point at. It answers "CONNECT www.amazon.com:443" as that host itself, over TLS with a certificate made at
// start that the JVM's https clients are set to trust, and hands each request to the web server's dispatcher.
// Every other https host is refused, so it stays unreachable.
package com.zensavia.readingclub.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The https proxy: one per web server, started by {@link #start()}. */
final class HttpsProxy {
	/** The one https host served. */
	static final String HOST = "www.amazon.com";

	private final ServerSocket listener;
	private final SSLContext context;

	private HttpsProxy(ServerSocket listener, SSLContext context) {
		this.listener = listener;
		this.context = context;
	}

	/** Makes the host's certificate with the JDK's keytool and listens on a loopback port. */
	static HttpsProxy start() {
		try {
			char[] password = "changeit".toCharArray();
			Path directory = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "https");
			directory.toFile().deleteOnExit();
			Path store = directory.resolve("host.p12");
			store.toFile().deleteOnExit();
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keyalg", "EC", "-alias", HOST, "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
					"-validity", "30", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", new String(password))
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make the certificate of " + HOST);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(store)) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			// SunJSSE sets up its named groups once per JVM with the first provider's EC parameters. Conscrypt, which
			// Robolectric puts first, takes no binary-field curves, so they are set up with Conscrypt put aside.
			Provider conscrypt = Security.getProvider("Conscrypt");
			Security.removeProvider("Conscrypt");
			try {
				context.getSocketFactory().createSocket().close();
			} finally {
				if (conscrypt != null) {
					Security.insertProviderAt(conscrypt, 1);
				}
			}
			HttpsProxy proxy = new HttpsProxy(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), context);
			daemon(proxy::accept);
			return proxy;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IllegalStateException("https proxy did not start", e);
		}
	}

	/** Points the JVM's https requests at this proxy and has its https clients trust the host's certificate. */
	void use() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(listener.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run, "https-proxy");
		thread.setDaemon(true);
		thread.start();
	}

	private void accept() {
		while (true) {
			try {
				Socket socket = listener.accept();
				daemon(() -> tunnel(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One CONNECT: refused unless it is to the host; else one request over TLS, answered and closed. */
	private void tunnel(Socket socket) {
		try (Socket plain = socket) {
			String connect = readHead(plain.getInputStream())[0];
			OutputStream out = plain.getOutputStream();
			if (!connect.startsWith("CONNECT " + HOST + ":443 ")) {
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try (Socket tls = context.getSocketFactory().createSocket(plain, null, false)) {
				InputStream in = tls.getInputStream();
				String[] head = readHead(in);
				String host = HOST;
				int length = 0;
				for (int i = 1; i < head.length; i++) {
					String[] header = head[i].split(":", 2);
					if (header[0].trim().equalsIgnoreCase("Host")) {
						host = header[1].trim();
					} else if (header[0].trim().equalsIgnoreCase("Content-Length")) {
						length = Integer.parseInt(header[1].trim());
					}
				}
				String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
				Reply reply = WebServer.reply(URI.create("https://" + host + head[0].split(" ")[1]), body);
				OutputStream answer = tls.getOutputStream();
				answer.write(("HTTP/1.1 " + reply.status + " \r\nContent-Type: " + reply.contentType + "\r\nContent-Length: "
						+ reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				answer.write(reply.body);
				answer.flush();
			}
		} catch (IOException | RuntimeException e) {
			// the client went away or sent no request: nothing to answer
		}
	}

	/** The request line and header lines up to the empty line, read byte by byte so nothing after them is taken. */
	private static String[] readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("connection closed in the request head");
			}
			head.append((char) b);
		}
		return head.toString().trim().split("\r\n");
	}
}
