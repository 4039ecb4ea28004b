/*
 * Drives each of the five playlist-manager services directly. open loads a manager class by
 * section number and builds it with Robolectric, intent builds the actions and extras a screen
 * sends, and handle calls the worker method onHandleIntent on the calling thread. handle then
 * turns the recorded broadcasts into short strings such as "PLAYLIST_LOADED" or "ERROR
 * ERROR_LOADING". serveFeeds starts a local feed server; the tests control its reply status
 * through feedStatus and its timing through the two latches, and the @After hook stops it. The
 * last test checks Playlist navigation and AudioItem parceling without any manager.
 */
package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The five playlist managers, sent what their screens send, and the Playlist rules they and the
 * audio service rest on. Feeds are served on this machine's port 8736.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Each number names an Audio<n>_PlaylistManager class, the prefix of its array resources and
	 * its asset folder.
	 */
	static final String[] SECTIONS = { "290993", "290996", "290998", "291000", "291006" };
	/**
	 * Every extra key starts with this prefix followed by a name such as FILENAME or STATUS.
	 */
	static final String EXTRA = "com.lanvetix.anyar.PlaylistManager.extra.";
	/**
	 * Of the three items, "Notes" has no enclosure. The expansion test expects only two episodes,
	 * e1 and e2, so an item without an enclosure adds no track.
	 */
	static final String FEED = "<rss version=\"2.0\"><channel><title>Podcast</title>"
			+ "<item><title>Episode 1</title><description>One</description><enclosure url=\"http://localhost:8736/e1.wav\"/></item>"
			+ "<item><title>Notes</title></item>"
			+ "<item><title>Episode 2</title><description>Two</description><enclosure url=\"http://localhost:8736/e2.wav\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Volatile because the test thread writes it and the server's handler thread reads it.
	 */
	private volatile int feedStatus = 200;
	/**
	 * Null unless a test sets them. When set, each request counts down feedAsked and then blocks
	 * until feedReleased opens, holding the feed reply back.
	 */
	private CountDownLatch feedAsked;
	private CountDownLatch feedReleased;
	private String section;
	private Class<?> type;
	private Service manager;

	@After
	public void stopServer() {
		// The server is null when a test never called serveFeeds.
		if (server != null)
			server.stop(0);
	}

	private void serveFeeds() throws Exception {
		// Binds port 8736, the same host and port that the feed's enclosure URLs name.
		server = HttpServer.create(new InetSocketAddress("localhost", 8736), 0);
		server.createContext("/", exchange -> {
			try {
				if (feedAsked != null) {
					feedAsked.countDown();
					feedReleased.await();
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait and restores the flag; the feed is still sent.
				Thread.currentThread().interrupt();
			}
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			// FEED is sent under whatever status is set, so with 404 a full body still follows and
			// the manager must go by the status.
			exchange.sendResponseHeaders(feedStatus, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private void open(String section) throws Exception {
		this.section = section;
		// For example, "290993" loads com.lanvetix.anyar.Audio290993_PlaylistManager; create()
		// runs its onCreate.
		type = Class.forName("com.lanvetix.anyar.Audio" + section + "_PlaylistManager");
		manager = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
	}

	private static String folder(String section) {
		// Section 290998 has its own folder form. Every other section gets the shared middle part,
		// so "290993" gives "Audio290993/playlist_773901_647135_290993".
		return section.equals("290998") ? "Audio290998/playlist_290998" : "Audio" + section + "/playlist_773901_647135_" + section;
	}

	private Object call(String name, Object... args) throws Exception {
		// Matches on name and argument count only and invokes the first match. Only methods
		// declared on the manager class itself are searched.
		for (Method method : type.getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
				return method.invoke(manager, args);
		throw new NoSuchMethodException(name);
	}

	/**
	 * An intent as the section's screen sends it.
	 */
	private Intent intent(String action) {
		// For example, "com.lanvetix.anyar.Audio290993.PlaylistManager.action.LOAD". The explicit
		// class makes the intent target this section's manager.
		Intent intent = new Intent("com.lanvetix.anyar.Audio" + section + ".PlaylistManager.action." + action, null, app, type);
		if (action.equals("EXPAND"))
			for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" })
				intent.putExtra(EXTRA + array + "_RES_ID", arrayId("track_" + array.toLowerCase().replace("track_", "")))
						.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// FILENAME is put last here, so a caller's later putExtra of FILENAME, such as "",
		// replaces it.
		return intent.putExtra(EXTRA + "FILENAME", "Audio" + section + "_playlist.json");
	}

	private int arrayId(String name) {
		// getIdentifier returns 0 when no such array exists.
		return app.getResources().getIdentifier("Audio" + section + "_" + name, "array", app.getPackageName());
	}

	/**
	 * Runs the intent on the manager's worker method and gives the broadcasts it sent.
	 */
	private List<String> handle(Intent intent) throws Exception {
		// Clears earlier broadcasts, so the list holds only what this call sent.
		shadowOf(app).clearBroadcastIntents();
		// The call runs synchronously, so every broadcast of this intent is recorded when it
		// returns.
		call("onHandleIntent", intent);
		return sent();
	}

	/**
	 * Each broadcast's last word, with its STATUS if it has one.
	 */
	private List<String> sent() {
		List<String> sent = new ArrayList<>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			String action = broadcast.getAction();
			// Each broadcast must carry this section's prefix; the action itself is the failure
			// message.
			assertTrue(action, action.startsWith("com.lanvetix.anyar.Audio" + section + ".PlaylistManager.broadcast."));
			String status = broadcast.getStringExtra(EXTRA + "STATUS");
			// For example, action "...broadcast.ERROR" with STATUS "ERROR_LOADING" becomes "ERROR
			// ERROR_LOADING".
			sent.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		return sent;
	}

	/**
	 * The template the screens hand over before EXPAND.
	 */
	private void setTemplate() throws Exception {
		// The template has a folder and the AUTOMATIC type but no tracks; EXPAND fills it from the
		// resources that intent names.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.folder = folder(section);
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		call("setCurrentPlaylist", expander.build());
	}

	private static List<String> list(String... items) {
		return Arrays.asList(items);
	}

	@Test
	public void saveThenLoadGivesThePlaylistWhileItIsFresh() throws Exception {
		for (String n : SECTIONS) {
			open(n);
			// The failures come in order: an empty name fails outright, a name with no file is
			// NOT_FOUND, and a file that is not a playlist is ERROR_LOADING.
			assertEquals(list("ERROR ERROR_LOADING"), handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
			assertEquals(list("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(intent("LOAD")));
			// Writes text that is not a playlist under the section's own file name, so the next
			// LOAD fails to read it.
			try (OutputStream out = app.openFileOutput("Audio" + n + "_playlist.json", Context.MODE_PRIVATE)) {
				out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(list("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(intent("LOAD")));
			String[] files = { "track1.wav", "track2.wav" };
			Playlist saved = new Playlist.PlaylistExpander(folder(n), "Saved").addTracks(files, files, files, new String[] { "asset", "asset" }).build();
			// A current index other than 0 shows that the position survives a save and a load.
			saved.setCurrentIndex(1);
			call("setCurrentPlaylist", saved);
			assertEquals(list("ERROR ERROR_SAVING"), handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "")));
			assertEquals(list("PLAYLIST_SAVED"), handle(intent("SAVE")));
			assertEquals(list("PLAYLIST_LOADED"), handle(intent("LOAD")));
			Playlist loaded = (Playlist) call("getCurrentPlaylist");
			// The result must be a new object with the same tracks and source.
			assertTrue(loaded != saved && loaded.hasSameTracks(saved) && loaded.hasSameSource(saved));
			assertEquals(1, loaded.getCurrentIndex());
			assertEquals(folder(n), loaded.folder);
			// After the sleep the saved file is at least 5 ms old: a limit of 1 ms rejects it as
			// STALE, while 0 still loads it.
			Thread.sleep(5);
			assertEquals(list("PLAYLIST_NOT_LOADED STALE"), handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
			assertEquals(list("PLAYLIST_LOADED"), handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
		}
	}

	@Test
	public void expandBuildsTheSectionAndPutsEachFeedsEpisodesInItsPlace() throws Exception {
		serveFeeds();
		for (String n : SECTIONS) {
			open(n);
			boolean fixed = n.equals("290996");
			// 290996 is the one section whose arrays make it not expandable, and it gets no feed
			// episodes.
			assertEquals(!fixed, Playlist.isExpandable(app, arrayId("track_types"), arrayId("track_files")));
			setTemplate();
			// With SAVE_AFTER_EXPANDING, one EXPAND sends both broadcasts in this order.
			assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(intent("EXPAND")));
			Playlist playlist = (Playlist) call("getCurrentPlaylist");
			assertEquals(folder(n), playlist.id);
			assertEquals(folder(n), playlist.folder);
			// Expected order: two assets, a web file under the section's path, the live stream on
			// port 8738, then the feed's episodes. That makes six tracks, or four for 290996.
			List<String> uris = new ArrayList<>(list("track1.wav", "track2.wav", "http://localhost:8736/" + n + "/track3.wav", "http://localhost:8738/"));
			if (!fixed)
				uris.addAll(list("http://localhost:8736/e1.wav", "http://localhost:8736/e2.wav"));
			assertEquals(uris.size(), playlist.size());
			for (int i = 0; i < uris.size(); i++)
				assertEquals(uris.get(i), playlist.getUri(i));
			for (int i = 0; i < 2; i++) {
				assertTrue(playlist.getItem(i).isAsset() && !playlist.getItem(i).hasShareableUri());
				// Opening the asset under the playlist's folder throws if no such file exists, and
				// that fails the test.
				app.getAssets().open(playlist.folder + "/" + playlist.getUri(i)).close();
			}
			assertTrue(playlist.getItem(2).isCacheable());
			assertTrue(playlist.getItem(3).trackType.isLiveStream() && playlist.getItem(3).hasShareableUri() && !playlist.getItem(3).isCacheable());
			if (!fixed)
				assertEquals("Episode 2 Two", playlist.getItem(5).title + " " + playlist.getItem(5).description);
		}
		// From here the feed server answers 404, so the expansion must end in ERROR_EXPANDING.
		feedStatus = 404;
		open("291000");
		setTemplate();
		assertEquals(list("ERROR ERROR_EXPANDING"), handle(intent("EXPAND")));
	}

	@Test
	public void cancelStopsTheWorkRunningAndAllAfterIt() throws Exception {
		for (String n : SECTIONS) {
			open(n);
			// CANCEL goes through onStartCommand, as a screen's start request does. It stays in
			// force, so both later jobs report CANCELLED.
			manager.onStartCommand(intent("CANCEL"), 0, 1);
			assertEquals(list("ERROR CANCELLED_LOADING"), handle(intent("LOAD")));
			setTemplate();
			assertEquals(list("ERROR CANCELLED_EXPANDING"), handle(intent("EXPAND")));
		}
		// The latches are set before the server starts, so the manager's feed request blocks
		// inside the handler.
		feedAsked = new CountDownLatch(1);
		feedReleased = new CountDownLatch(1);
		serveFeeds();
		open("290998");
		setTemplate();
		shadowOf(app).clearBroadcastIntents();
		// EXPAND runs on its own thread because it blocks on the held feed reply.
		Thread worker = new Thread(() -> {
			try {
				call("onHandleIntent", intent("EXPAND"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			worker.start();
			// Waits until the feed request has reached the server, so the cancel arrives while the
			// read is under way.
			assertTrue(feedAsked.await(5, TimeUnit.SECONDS));
			manager.onStartCommand(intent("CANCEL"), 0, 1);
			// The server is still holding the reply, so the worker can end within 5 s only if the
			// cancel breaks off the read.
			worker.join(5000);
			assertFalse("the feed read goes on", worker.isAlive());
		} finally {
			// Opens the latch even when an assert fails, so the handler thread returns and the
			// server can stop.
			feedReleased.countDown();
		}
		assertEquals(list("ERROR CANCELLED_EXPANDING"), sent());
	}

	@Test
	public void nextAndPreviousKeepToTheRepeatAndShuffleRules() {
		String[] files = { "a.wav", "b.wav", "c.wav" };
		Playlist list = new Playlist.PlaylistExpander("folder", "List").addTracks(files, files, files, new String[] { "asset", "asset", "asset" }).build();
		// A new playlist has no current track: the first move lands on 0 and the second on 1.
		assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL) && list.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, a track ending replays index 1, a manual next still moves on to 2, and a
		// manual next at the last track returns false and stays.
		assertTrue(list.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertFalse(list.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps forward from 2 to 0 and back from 0 to 2.
		assertTrue(list.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveToPrevious());
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		// With OFF, previous from index 0 fails and the index stays 0.
		assertFalse(list.moveToPrevious());
		assertEquals(0, list.getCurrentIndex());

		// Shuffled, the current track leads: the others each come once, then the order ends.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(1);
		list.shuffle();
		// Seeded with the current index 1; add returns false on a repeat, so each index must come
		// exactly once before moveToNext returns false.
		HashSet<Integer> played = new HashSet<>(Arrays.asList(1));
		while (list.moveToNext(Playlist.AdvanceReason.MANUAL))
			assertTrue(played.add(list.getCurrentIndex()));
		assertEquals(3, played.size());

		AudioItem item = list.getItem(0);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so the read starts at the written data.
		parcel.setDataPosition(0);
		assertTrue(AudioItem.CREATOR.createFromParcel(parcel).isSameTrack(item));
		// isSameTrack is false for a null item, for an empty item and for a different row.
		assertFalse(AudioItem.isSameTrack(null, item) || item.isSameTrack(AudioItem.empty()) || item.isSameTrack(list.getItem(1)));
	}
}
