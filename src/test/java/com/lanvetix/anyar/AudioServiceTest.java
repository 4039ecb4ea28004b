/*
 * Tests AudioService bound and driven by intents, as the screens drive it, on tracks of section
 * 290993's asset folder and on URLs of a local server. A receiver records each broadcast as one
 * line, for example "STATE_CHANGED Playing track2". Each test follows the same pattern: list
 * installs a playlist, send delivers a control intent and idles, and play advances the main looper
 * clock so that ShadowMediaPlayer moves the position and completes tracks. states() returns, and
 * then forgets, the state and error lines heard since its last call.
 */
package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio service bound and sent intents as the screens do, on section 290993's shipped tracks and
 * files served on this machine's port 8736.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * FOLDER is the asset folder that track names without "http" are resolved against.
	 */
	static final String FOLDER = "Audio290993/playlist_773901_647135_290993", SERVER = "http://localhost:8736/";
	static final String BROADCAST = "com.lanvetix.anyar.broadcast.", EXTRA = "com.lanvetix.anyar.extra.";

	final Host host = new Host();
	final List<String> heard = new ArrayList<>();
	HttpServer server;
	AudioService service;

	@Before
	public void bind() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 8736), 0);
		server.createContext("/", exchange -> {
			// A -1 length means headers only. Host.mediaInfo accepts any 2xx answer as a playable
			// 10 s track and gives no media info for the 404, so setDataSource fails.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, -1);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(BROADCAST + name);
		// The default category is added to the filter, which the service's broadcasts are assumed
		// to carry.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String line = intent.getAction().replace(BROADCAST, "");
				AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
				// Extras are appended in a fixed order (state, item title, now-playing text,
				// error, seek position), and only those present appear.
				for (Object value : new Object[] { intent.getStringExtra(EXTRA + "STATE"), item != null ? item.title : null,
						intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"), intent.getStringExtra(EXTRA + "ERROR_MESSAGE"),
						intent.hasExtra(EXTRA + "SEEK_POSITION") ? intent.getIntExtra(EXTRA + "SEEK_POSITION", -1) : null })
					if (value != null)
						line += " " + value;
				heard.add(line);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		Intent intent = new Intent("com.lanvetix.anyar.audio.action.START", null, host.app, AudioService.class);
		// PLAYER_TYPE 0 is passed on the bind. Host answers the bind with the service's own
		// binder, which onServiceConnected unwraps.
		host.app.bindService(intent.putExtra(EXTRA + "PLAYER_TYPE", 0), new android.content.ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling delivers the bind, so service is set before any test runs.
		host.idle();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Hands the service a list of these tracks (file names in FOLDER or URLs), titled by name.
	 */
	Playlist list(String... files) {
		String[] titles = new String[files.length], types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = files[i].replaceAll(".*/|\\.wav", "");
			// URLs are typed as files, everything else as assets in FOLDER.
			types[i] = files[i].startsWith("http") ? "file" : "asset";
		}
		Playlist playlist = new Playlist.PlaylistExpander(FOLDER, "Morning").addTracks(files, titles, titles, types).build();
		service.setPlaylist(playlist);
		return playlist;
	}

	/**
	 * An action sent as the screens send it, after their resets; TRACK_INDEX for play.
	 */
	void send(String action, int index) {
		// The error count and auto-resume are reset before every command, as the screens reset
		// them, so earlier failures or focus pauses don't carry over.
		service.errorCount = 0;
		service.setAutoResume(false);
		host.app.startService(new Intent(action, null, host.app, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", index));
		host.idle();
	}

	void play(int millisecs) {
		// Advancing the looper's clock is what lets ShadowMediaPlayer move the position and
		// complete a track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
	}

	/**
	 * The state changes and errors heard since the last call.
	 */
	List<String> states() {
		List<String> states = heard.stream().filter(line -> line.startsWith("STATE") || line.startsWith("ERROR")).collect(Collectors.toList());
		heard.clear();
		return states;
	}

	@Test
	public void playsPausesResumesMovesSeeksAndStops() {
		list("track1.wav", "track2.wav", SERVER + "track3.wav");
		send(service.getPlayAction(), 1);
		// The first play is heard in this order: preparing, the track change, the now-playing
		// text, and then playing.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing track2", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED track2",
				"STATE_CHANGED Playing track2"), heard);
		heard.clear();
		assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
		assertEquals("track2", service.getNowPlayingText());
		assertEquals(Host.DURATION, service.getDuration());
		play(3000);
		// After 3000 ms of looper time the position reads 3000, starting from 0.
		assertEquals(3000, service.getPosition());
		service.seekTo(5000);
		host.idle();
		// A seek is reported as POSITION_CHANGED with the new position, here 5000.
		assertEquals("POSITION_CHANGED 5000", heard.get(heard.size() - 1));

		// The interstitial helper keeps the item that was playing when the pause came.
		InterstitialHelperBase.registerAudioReceiver(host.app);
		InterstitialHelperBase.awaitingCurrentItem = true;
		send(service.getPauseAction(), 0);
		InterstitialHelperBase.unregisterAudioReceiver(host.app);
		assertEquals("track2", InterstitialHelperBase.currentItem.title);
		play(1000);
		// While paused the clock advances but the position stays at the 5000 ms seek point.
		assertTrue(service.isPaused() && service.getPosition() == 5000);
		send(service.getPlayAction(), 1);
		play(1000);
		// Resumed from 5000 ms, one more second gives 6000.
		assertEquals(6000, service.getPosition());

		send(service.getNextAction(), 0);
		// Next moves to track3, the server URL, which counts as streaming.
		assertTrue(service.isStreaming());
		send(service.getPreviousAction(), 0);
		send(service.getStopAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Paused track2", "STATE_CHANGED Playing track2", "STATE_CHANGED Preparing track3",
				"STATE_CHANGED Playing track3", "STATE_CHANGED Preparing track2", "STATE_CHANGED Playing track2",
				"STATE_CHANGED Stopped track2"), states());
		// Stopping releases the player, so it is no longer prepared and the position reads -1.
		assertTrue(service.isStopped() && !service.isPrepared() && service.getPosition() == -1);
	}

	@Test
	public void eachRepeatModeEndsTheListItsWayOnceTheTrackCompletes() {
		Playlist playlist = list("track1.wav", "track2.wav");
		send(service.getPlayAction(), 0);
		// Each play(Host.DURATION) runs one 10 s track to completion. With repeat OFF, track2 ends
		// the list with Stopped.
		play(Host.DURATION);
		play(Host.DURATION);
		assertEquals(Arrays.asList("STATE_CHANGED Preparing track1", "STATE_CHANGED Playing track1",
				"STATE_CHANGED Preparing track2", "STATE_CHANGED Playing track2", "STATE_CHANGED Stopped track2"), states());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);

		// ONE_TRACK prepares track2 again after it completes. After the switch to ALL_TRACKS, the
		// last track wraps round to track1.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		play(Host.DURATION);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(Host.DURATION);
		assertEquals(Arrays.asList("STATE_CHANGED Preparing track2", "STATE_CHANGED Playing track2",
				"STATE_CHANGED Preparing track2", "STATE_CHANGED Playing track2",
				"STATE_CHANGED Preparing track1", "STATE_CHANGED Playing track1"), states());

		// Shuffled, the track played first leads the order: track 2, then track 1, then the end.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		send(service.getPlayAction(), 1);
		play(Host.DURATION);
		play(Host.DURATION);
		assertEquals(Arrays.asList("STATE_CHANGED Preparing track2", "STATE_CHANGED Playing track2",
				"STATE_CHANGED Preparing track1", "STATE_CHANGED Playing track1", "STATE_CHANGED Stopped track1"), states());
	}

	@Test
	public void aTrackThatFailsGivesErrorAndTheNextPlaysUntilAllHaveFailed() {
		// This source prepares and plays, then fails with an I/O error 1000 ms in.
		ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
		breaks.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "breaks.wav"), breaks);
		// none.wav is not in FOLDER and missing.wav answers 404, so neither gets media info.
		// ALL_TRACKS sends playback round the list again after breaks fails.
		list("none.wav", SERVER + "missing.wav", SERVER + "breaks.wav").repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(service.getPlayAction(), 0);
		assertEquals(0, service.errorCount);
		play(1000);
		assertEquals(3, service.errorCount);
		// The service moves from each failed track to the next. On the second round it stops at
		// missing and reports that track's error.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing none", "ERROR Unable to play none.", "STATE_CHANGED Preparing missing",
				"ERROR Unable to play missing.", "STATE_CHANGED Preparing breaks", "STATE_CHANGED Playing breaks",
				"ERROR Unable to play breaks.", "STATE_CHANGED Preparing none", "ERROR Unable to play none.",
				"STATE_CHANGED Preparing missing", "STATE_CHANGED Stopped missing", "ERROR Unable to play missing."), states());
	}

	@Test
	public void aPauseForAnotherAppResumesUnlessTheUserGaveACommand() {
		list("track1.wav", "track2.wav");
		send(service.getPlayAction(), 0);
		// The listener is taken from the last focus request, so a test can send focus changes as
		// the system would.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		// A transient loss pauses playback, and the later gain resumes it because auto-resume is
		// still on.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// Turning auto-resume off, as a user's command does, leaves the track paused when focus
		// comes back.
		service.setAutoResume(false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(service.isPlaying());
	}
}
