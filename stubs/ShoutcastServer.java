package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Shoutcast (v1) radio server, which can't be had here: JDK only, listening on
 * this machine only. A GET of any path streams the audio file to the listener, looping, paced at
 * the bitrate, with icy headers. GET /7.html answers the status page from the server's own
 * figures: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the listeners connected now, 1, the most connected at once, the configured maximum, the
 * distinct listener addresses seen, the configured bitrate and title).
 *
 *     java stubs/ShoutcastServer.java 8738 audio-file [title] [bitrate kbit/s, 128] [max listeners, 32]
 */
public final class ShoutcastServer {

	private final HttpServer server;
	private final byte[] audio;
	private final String contentType;
	private final String title;
	private final int bitrate;
	private final int maxListeners;
	private final Set<InetAddress> addresses = new HashSet<>();
	private int listeners;
	private int peakListeners;

	public static void main(String[] args) throws IOException {

		if (args.length < 2) {
			System.err.println("usage: java stubs/ShoutcastServer.java port audio-file [title] [bitrate] [max listeners]");
			System.exit(2);
		}
		ShoutcastServer server = new ShoutcastServer(Integer.parseInt(args[0]), Paths.get(args[1]),
				args.length > 2 ? args[2] : "Anyar Live",
				args.length > 3 ? Integer.parseInt(args[3]) : 128,
				args.length > 4 ? Integer.parseInt(args[4]) : 32);
		System.out.println("Shoutcast stand-in on http://localhost:" + server.getPort() + "/ (status page /7.html)");
	}

	/**
	 * Starts serving on port (0: any free port) of the loopback address.
	 */
	public ShoutcastServer(int port, Path audioFile, String title, int bitrate, int maxListeners) throws IOException {

		this.audio = Files.readAllBytes(audioFile);
		String type = URLConnection.guessContentTypeFromName(audioFile.toString());
		this.contentType = type != null ? type : "audio/mpeg";
		this.title = title;
		this.bitrate = bitrate;
		this.maxListeners = maxListeners;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::stream);
		server.createContext("/7.html", this::status);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {

		return server.getAddress().getPort();
	}

	/**
	 * Closes the port and every listener's connection.
	 */
	public void stop() {

		server.stop(0);
	}

	private void stream(HttpExchange exchange) throws IOException {

		synchronized (this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			addresses.add(exchange.getRemoteAddress().getAddress());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.getResponseHeaders().set("icy-name", title);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.getResponseHeaders().set("icy-pub", "0");
			exchange.sendResponseHeaders(200, 0);
			// one second of audio a second, until the listener goes
			byte[] second = new byte[bitrate * 1000 / 8];
			for (int at = 0; ; Thread.sleep(1000)) {
				for (int i = 0; i < second.length; i++, at = (at + 1) % audio.length)
					second[i] = audio[at];
				out.write(second);
				out.flush();
			}
		} catch (InterruptedException | IOException e) {
			// the listener went, or the server stopped
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private void status(HttpExchange exchange) throws IOException {

		String figures;
		synchronized (this) {
			figures = listeners + ",1," + peakListeners + "," + maxListeners + "," + addresses.size() + "," + bitrate + ","
					+ title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		byte[] page = ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(page);
		}
	}
}
