/*
 * Runs the three info-loading tasks against real or shadowed sources and records what their
 * listeners receive, in order, in calls. run waits for a task's background work and then idles the
 * main looper, which is where the listener callbacks arrive. ShoutcastInfoTask is checked against
 * a ShoutcastServer stub and a plain HttpServer. FileInfoTask and AssetInfoTask read tags that
 * ShadowMediaMetadataRetriever was given for their data sources.
 */
package com.lanvetix.anyar;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class InfoLoaderTaskTest {

	/** What the listeners got, in order: results, and "code:html" for errors. */
	private final List<Object> calls = new ArrayList<>();

	/**
	 * get() returns once the background work ends, but the listener only runs after the main
	 * looper is idled.
	 */
	private void run(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fetchStatus(String streamUrl) throws Exception {
		// Results are recorded as they come. Errors are recorded as "code:html" so that the code
		// and page can be compared in a single list.
		run(new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
			@Override
			public void onResult(ShoutcastInfo info) {
				calls.add(info);
			}

			@Override
			public void onError(String html, int code) {
				calls.add(code + ":" + html);
			}
		}).execute(streamUrl));
	}

	@Test
	public void shoutcastInfoTaskReadsTheServersFiguresAndFailsWhenItIsGone() throws Exception {
		File audio = File.createTempFile("live", ".mp3");
		Files.write(audio.toPath(), new byte[100]);
		// The stub is given port 0, so it picks a free port, which getPort reports. Per the
		// assertion below, the 24 shows up as the bitrate and the 50 as the max listeners.
		ShoutcastServer server = new ShoutcastServer(0, audio.toPath(), "Night, live & loud", 24, 50);
		String url = "http://localhost:" + server.getPort() + "/";
		// Two open connections are two current listeners in the server's figures.
		InputStream first = new URL(url).openStream();
		InputStream second = new URL(url).openStream();
		fetchStatus(url);
		ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
		assertEquals(Arrays.asList(2, 1, 2, 50, 1, 24), Arrays.asList(info.currentListeners, info.serverStatus,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Night, live & loud", info.getSongTitle());
		server.stop();
		first.close();
		second.close();
		fetchStatus(url);
		// Once the server is gone, the task reports error -2 with no page and then hands null to
		// onResult.
		assertEquals(Arrays.asList(info, "-2:null", null), calls);
	}

	@Test
	public void aBadPageOrAnErrorStatusGoesToOnErrorWithThePage() throws Exception {
		// The status is held in an array so that the handler lambda reads whatever value the test
		// sets later.
		int[] status = { 200 };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(status[0], 11);
			exchange.getResponseBody().write("Not 7.html!".getBytes());
			exchange.close();
		});
		server.start();
		// The server answers only /7.html, yet its body reaches the listener, so the task reads
		// the status page /7.html of the stream's host.
		String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
		fetchStatus(url);
		status[0] = 404;
		fetchStatus(url);
		server.stop(0);
		// A 200 with a page the task can't parse gives -1, and a 404 gives -3. In both cases the
		// page is passed along and then onResult gets null.
		assertEquals(Arrays.asList("-1:Not 7.html!", null, "-3:Not 7.html!", null), calls);
	}

	@Test
	public void fileInfoTaskReadsTheTagsLeavesMissingOnesNullAndHandsNullForASourceItCannotOpen() throws Exception {
		String tagged = "http://localhost:8736/tagged.mp3";
		String broken = "http://localhost:8736/broken.mp3";
		ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_YEAR, "1999");
		// Opening the broken source throws, so FileInfoTask hands null to its listener.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		run(new FileInfoTask(calls::add).execute(tagged));
		// A source with no registered tags still gives a TrackInfo, with every field left null.
		run(new FileInfoTask(calls::add).execute("http://localhost:8736/untagged.mp3"));
		run(new FileInfoTask(calls::add).execute(broken));
		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals(Arrays.asList("Title", "Artist", "Album", "1999"), Arrays.asList(info.title, info.artist, info.album, info.year));
		info = (TrackInfo) calls.get(1);
		assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(info.title, info.artist, info.album, info.year));
		assertNull(calls.get(2));
	}

	@Test
	public void assetInfoTaskReadsTheTagsAndLeavesMissingOnesNull() throws Exception {
		File file = File.createTempFile("track", ".wav");
		AssetFileDescriptor tagged = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
		// The metadata is keyed by the data source built from this descriptor at offset 0 and
		// length 0.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged.getFileDescriptor(), 0, 0), METADATA_KEY_TITLE, "Title");
		run(new AssetInfoTask(calls::add).execute(tagged));
		// A descriptor opened afresh on the same file does not match that entry, so its title is
		// null.
		run(new AssetInfoTask(calls::add).execute(new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0)));
		assertEquals("Title", ((TrackInfo) calls.get(0)).title);
		assertNull(((TrackInfo) calls.get(1)).title);
	}
}
