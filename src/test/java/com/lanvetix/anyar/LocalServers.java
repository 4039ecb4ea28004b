/*
 * Serves test fixtures from this machine: a JDK HttpServer maps each request path onto the
 * classpath folder /www, and a ShoutcastServer streams one of those WAV files as a live stream.
 * Both servers sit in static fields, so start must run before stop.
 */
package com.lanvetix.anyar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.Paths;

import stubs.ShoutcastServer;

/**
 * This machine's servers for the app's URLs: an ordinary static server of src/test/resources/www
 * (podcast feeds and tracks) on port 8736, and the live-stream stand-in of stubs/ on port 8738.
 */
final class LocalServers {

	static final String STREAM_TITLE = "Anyar live";

	private static HttpServer web;
	private static ShoutcastServer stream;

	static void start() throws IOException, URISyntaxException {
		web = HttpServer.create(new InetSocketAddress("localhost", 8736), 0);
		web.createContext("/", exchange -> {
			// The request path is appended unchanged, so "/290993/e1.wav" reads resource
			// "/www/290993/e1.wav". A null stream means no such resource, and the reply is 404
			// with no body (length -1).
			try (InputStream in = LocalServers.class.getResourceAsStream("/www" + exchange.getRequestURI().getPath())) {
				if (in == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] body = in.readAllBytes();
					// The type is chosen by suffix alone: ".xml" is sent as RSS, and any other
					// file found is labelled WAV audio.
					exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".xml") ? "application/rss+xml" : "audio/x-wav");
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
			}
			// Closes the exchange in both branches, which also ends the 404 reply, since that
			// reply never opened a body stream.
			exchange.close();
		});
		web.start();
		// The stream plays the same e1.wav that the web server serves, resolved to a file path.
		stream = new ShoutcastServer(8738, Paths.get(LocalServers.class.getResource("/www/290993/e1.wav").toURI()), STREAM_TITLE, 64, 32);
	}

	static void stop() {
		web.stop(0);
		stream.stop();
	}
}
