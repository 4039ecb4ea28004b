/*
 * Player-control tests that every player screen shares: each subclass passes its activity type,
 * row count and file URL up to ScreenTest, and JUnit runs each test here against that screen. The
 * tests act through ScreenTest's helpers (tap, choose, play, longPress), which idle the host after
 * each action. They then check that the views and the AudioService agree. host.settle waits on a
 * condition for work that finishes later, such as caching or rebuilding the list.
 */
package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lanvetix.anyar.CacheItem.CacheState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * A player screen (with the music controls) of type T: the tests of the jobs that every player
 * screen does alike, each run against the screen of the subclass.
 */
public abstract class PlayerScreenTest<T extends AndromoActivity> extends ScreenTest<T> {

	PlayerScreenTest(Class<T> type, int rows, String file) {
		super(type, rows, file);
	}

	@Test
	public void playPausePreviousAndNext() {
		tap(R.id.play);
		assertEquals("Track 1", service.getNowPlayingText());
		tap(R.id.pause);
		assertTrue(service.isPaused());
		// After pause, row 0's state label and the play button both show the paused state.
		assertEquals("Paused", text(row(0), R.id.row_state));
		assertTrue(shown(R.id.play));
		tap(R.id.next);
		assertEquals("Track 2", text(R.id.track_title));
		assertTrue(service.isPlaying());
		// Next has moved to track 2 and set it playing; prev must come back to track 1 and keep
		// playing.
		tap(R.id.prev);
		assertEquals("Track 1", service.getCurrentItem().title);
		assertEquals("Playing", text(row(0), R.id.row_state));
	}

	@Test
	public void shuffleAndRepeatAreSetAndRemembered() throws Exception {
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", toast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The menu entries set the modes directly, replacing what the indicator taps just set.
		choose(R.id.shuffle_mode_off);
		choose(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Takes the activity through its full lifecycle, so the relaunched screen must read both
		// modes from what was kept, not from the old screen.
		controller.pause().stop().destroy();
		launch();
		assertTrue(menuItem(R.id.shuffle_mode_off).isChecked() && menuItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
	}

	@Test
	public void stopStopsThePlayer() {
		// Plays row 0 first so that stop has a track to end; afterwards the title is empty and the
		// time reads 0:00.
		play(0);
		choose(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		play(0);
		choose(R.id.goto_current_track);
		assertEquals("No current track", toast());
	}

	@Test
	public void theCacheStatesFollowThePlayer() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		play(2);
		// Row 2 is the section's file track (the file URL). Next moves to row 3, the live stream,
		// so the file must turn STOPPED while STREAM turns STREAMING.
		host.settle(() -> cache.getItemStatus(file) == CacheState.STREAMING);
		tap(R.id.next);
		host.settle(() -> cache.getItemStatus(file) == CacheState.STOPPED && cache.getItemStatus(STREAM) == CacheState.STREAMING);
		tap(R.id.pause);
		host.settle(() -> cache.getItemStatus(STREAM) == CacheState.PAUSED);
	}

	@Test
	public void rotationKeepsTheState() throws Exception {
		play(1);
		longPress(0, R.string.audio_context_menu_track_info);
		// Waits until the info dialog has replaced the progress dialog, so the dialog open during
		// recreate is the info dialog.
		host.settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		// Stands in for a rotation: the activity is destroyed and a new one is built from its
		// saved state.
		controller.recreate();
		host.settle(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows);
		// The controller now holds a new instance, while screen still points to the old one.
		assertTrue(controller.get() != screen);
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("Playing", text(row(1), R.id.row_state));
		assertTrue(shown(R.id.pause));
		Dialog info = ShadowDialog.getLatestDialog();
		// Row 0's info dialog, opened before the recreate, must be showing again with its title.
		assertTrue(info.isShowing() && text(info.getWindow().getDecorView(), R.id.title_text).equals("Track 1"));
	}
}
