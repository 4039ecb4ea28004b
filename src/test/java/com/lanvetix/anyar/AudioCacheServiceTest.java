/*
 * Drives AudioCacheService through its started-service intents against a local HttpServer and
 * checks its broadcasts, item states and files. send builds each intent as a screen would, Host
 * delivers it and creates the service once, and sent() reads the broadcasts back as short lines
 * such as "STATUS_CHANGE a.mp3 QUEUED". Downloads run on worker threads, so every test waits
 * through host.settle until the state it needs holds. The slow latch holds the "slow" response
 * open until a test or tearDown releases it.
 */
package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanvetix.anyar.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	static final String SERVER = "http://localhost:8736/", A = SERVER + "a.mp3", B = SERVER + "b.mp3";
	static final String EXTRA = "com.lanvetix.anyar.extra.";

	Host host = new Host();
	final Application app = host.app;
	/**
	 * Counted down once in a test or in tearDown, so a request for a "slow" path never keeps the
	 * server's thread waiting past the test.
	 */
	final CountDownLatch slow = new CountDownLatch(1);
	HttpServer server;
	AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// The cache's URLs all point at localhost:8736, so the server must be bound there before
		// start() runs.
		server = HttpServer.create(new InetSocketAddress("localhost", 8736), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A path ending in .html is served as text/html, which the failure test uses to get a
			// download refused for its content type.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// Any path containing "missing" answers 404, so its download ends in ERROR.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, 0);
			if (path.contains("slow"))
				try { slow.await(); } catch (InterruptedException e) { }
			// The body is the path itself, so a downloaded a.mp3 contains "/a.mp3", as the asserts
			// below read back.
			exchange.getResponseBody().write(path.getBytes());
			exchange.close();
		});
		server.start();
		cache = start();
	}

	@After
	public void tearDown() {
		// The latch is released before the stop so that a handler still waiting on it can finish.
		slow.countDown();
		server.stop(0);
	}

	@Test
	public void downloadsTracksThroughQueuedDownloadingDownloaded() throws Exception {
		send("DOWNLOAD", A, true);
		send("DOWNLOAD", B, false);
		host.settle(() -> cache.isItemCached(A) && cache.isItemCached(B));
		// Both items are QUEUED before either downloads, and then they download one after the
		// other. AUTOPLAY follows only a.mp3's DOWNLOADED, because only its request asked for it.
		assertEquals(Arrays.asList("STATUS_CHANGE a.mp3 QUEUED", "STATUS_CHANGE b.mp3 QUEUED",
			"STATUS_CHANGE a.mp3 DOWNLOADING", "DOWNLOADING a.mp3", "STATUS_CHANGE a.mp3 DOWNLOADED", "DOWNLOADED a.mp3 AUTOPLAY",
			"STATUS_CHANGE b.mp3 DOWNLOADING", "DOWNLOADING b.mp3", "STATUS_CHANGE b.mp3 DOWNLOADED", "DOWNLOADED b.mp3"), sent());
		assertEquals("/a.mp3", new String(Files.readAllBytes(new File(cache.getItemPath(A)).toPath())));
		assertEquals("/b.mp3", new String(Files.readAllBytes(new File(cache.getItemPath(B)).toPath())));
		assertEquals(new File(cache.getCachePath()), new File(cache.getItemPath(A)).getParentFile());
	}

	@Test
	public void deletesACachedTrack() throws Exception {
		send("DOWNLOAD", A, false);
		host.settle(() -> cache.isItemCached(A));
		String path = cache.getItemPath(A);
		// The download's broadcasts are cleared so that sent() holds only what the delete sends.
		shadowOf(app).clearBroadcastIntents();
		send("DELETE", A, false);
		host.settle(() -> !cache.isItemCached(A));
		assertEquals(Arrays.asList("STATUS_CHANGE a.mp3 READY", "DELETED a.mp3"), sent());
		assertFalse(new File(path).exists());
		// The service is gone before the delete ends
		send("DOWNLOAD", A, false);
		host.settle(() -> cache.isItemCached(A));
		path = cache.getItemPath(A);
		// Running AsyncTasks inline means the delete's task starts before onDestroy and the file
		// is gone by the check.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertTrue(cache.deleteItem(A));
		cache.onDestroy();
		host.idle();
		assertFalse(new File(path).exists());
	}

	@Test
	public void savesTheMapAndLoadsItBackInANewService() throws Exception {
		// No file saved yet: the cache starts empty under that name
		send("LOAD_CACHE", "t.dat", false);
		host.settle(() -> sent().contains("LOADED t.dat"));
		send("DOWNLOAD", B, false);
		host.settle(() -> cache.isItemCached(B));
		send("SAVE_CACHE", "t.dat", false);
		host.settle(() -> sent().contains("SAVED t.dat"));
		// A new Host has an empty service map, so start() builds a fresh service instance with
		// nothing in memory, as after a restart.
		host = new Host();
		cache = start();
		send("LOAD_CACHE", "t.dat", false);
		host.settle(() -> cache.isItemCached(B));
		assertEquals(CacheState.DOWNLOADED, cache.getItemStatus(B));
		assertTrue(new File(cache.getItemPath(B)).exists());
		// The saved map held only B, so A is unknown to the loaded service.
		assertFalse(cache.hasItem(A));
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		send("DOWNLOAD", SERVER + "slow.mp3", false);
		// The server holds slow.mp3's body, so the item stays DOWNLOADING long enough to be
		// cancelled.
		host.settle(() -> cache.getItemStatus(SERVER + "slow.mp3") == CacheState.DOWNLOADING);
		cache.cancelDownload(SERVER + "slow.mp3");
		// Waits until the intents queued by the cancel have been delivered, and only then releases
		// the server.
		host.settle(() -> shadowOf(app).peekNextStartedService() == null);
		slow.countDown();
		host.settle(() -> cache.getItemStatus(SERVER + "slow.mp3") == CacheState.CANCELLED);
		assertFalse(cache.isItemCached(SERVER + "slow.mp3"));
		// A cancelled download leaves no file behind in the cache folder.
		assertEquals(0, new File(cache.getCachePath()).list().length);
	}

	@Test
	public void failedDownloadsAndDeletesEndInError() throws Exception {
		// A file that can't be deleted: a folder with a file in it
		File folder = new File(app.getCacheDir(), "c");
		// File.delete fails on a non-empty directory, so the DELETE of this item must report an
		// error.
		new File(folder, "d").mkdirs();
		cache.setItemPath(SERVER + "c", folder.getPath());
		cache.setItemDownloaded(SERVER + "c", true);
		send("DOWNLOAD", SERVER + "missing.mp3", false);
		send("DOWNLOAD", SERVER + "page.html", false);
		send("DELETE", SERVER + "c", false);
		// One ERROR is expected for each of the 404, the HTML page and the folder.
		host.settle(() -> sent().stream().filter(line -> line.startsWith("ERROR")).count() == 3);
		assertEquals(CacheState.ERROR, cache.getItemStatus(SERVER + "missing.mp3"));
		assertEquals(CacheState.ERROR, cache.getItemStatus(SERVER + "page.html"));
		Map<String, String> errors = new HashMap<>();
		// The broadcasts are copied into a new list before iterating, because worker threads may
		// still be adding to Robolectric's list.
		for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
			if (intent.getAction().endsWith("AudioCache.broadcast.ERROR"))
				errors.put(intent.getStringExtra(EXTRA + "FILE"), intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// The service reports the exception's toString as the message. For a 404 that is a
		// FileNotFoundException naming the URL.
		assertEquals("java.io.FileNotFoundException: " + SERVER + "missing.mp3", errors.get(SERVER + "missing.mp3"));
		assertEquals("java.io.IOException: Unacceptable content type text/html at " + SERVER + "page.html", errors.get(SERVER + "page.html"));
		assertEquals("Unable to delete the file " + folder + ".", errors.get(SERVER + "c"));
	}

	/**
	 * Starts the cache service as a screen does: the uri, or the file name of SAVE_CACHE and
	 * LOAD_CACHE.
	 */
	void send(String action, String uriOrFile, boolean autoplay) {
		Intent intent = new Intent("com.lanvetix.anyar.AudioCache.action." + action, null, app, AudioCacheService.class);
		// Actions ending in CACHE (SAVE_CACHE, LOAD_CACHE) carry a file name; every other action
		// carries the source URI.
		intent.putExtra(EXTRA + (action.endsWith("CACHE") ? "FILENAME" : "FROM_URI"), uriOrFile);
		intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
		app.startService(intent);
	}

	/**
	 * A new cache service, started as the screens start it.
	 */
	AudioCacheService start() {
		// The START intent is delivered by host.idle, which also creates the service, so
		// host.service has an instance to return.
		app.startService(new Intent("com.lanvetix.anyar.AudioCache.action.START", null, app, AudioCacheService.class));
		host.idle();
		return host.service(AudioCacheService.class);
	}

	/**
	 * The cache service's broadcasts: the action's last word, the uri or file name and status.
	 */
	List<String> sent() {
		List<String> sent = new ArrayList<>();
		for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
			// Stripping the cache prefix leaves just the action's last word. If a dot remains, the
			// broadcast came from another service and is skipped.
			String line = intent.getAction().replace("com.lanvetix.anyar.AudioCache.broadcast.", "");
			if (line.contains("."))
				continue; // another service's broadcast
			// Extras are appended in this fixed order, with the server prefix removed, so for
			// example "STATUS_CHANGE a.mp3 QUEUED".
			for (String key : new String[] { "FROM_URI", "FILE", "FILENAME", "STATUS" })
				if (intent.hasExtra(EXTRA + key))
					line += " " + intent.getStringExtra(EXTRA + key).replace(SERVER, "");
			if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				line += " AUTOPLAY";
			sent.add(line);
		}
		return sent;
	}
}
