package com.lanvetix.anyar;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvetix.anyar.CacheItem.CacheState;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio291006 screen run as a user runs it: opened from the launcher's row, on its tracks (two
 * assets, a file and the live stream of this machine's servers, and the episodes of the feed).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio291006Test {

	static final String FILE = "http://localhost:8736/291006/track3.wav", STREAM = "http://localhost:8738/";

	final Host host = new Host();
	ActivityController<Audio291006> controller;
	Audio291006 screen;
	AudioService service;

	@BeforeClass
	public static void startServers() throws Exception {
		LocalServers.start();
	}

	@AfterClass
	public static void stopServers() {
		LocalServers.stop();
	}

	@Before
	public void open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = launch();
		service = host.service(AudioService.class);
	}

	/**
	 * Taps the screen's row in the launcher and starts what it asks for, once its feed is expanded.
	 */
	Audio291006 launch() throws Exception {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		shadowOf((ListView) launcher.findViewById(R.id.sections)).performItemClick(Arrays.asList(MainActivity.SECTIONS).indexOf(Audio291006.class));
		controller = Robolectric.buildActivity(Audio291006.class, shadowOf(launcher).getNextStartedActivity()).setup();
		host.settle(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
		return controller.get();
	}

	RecyclerView list() {
		return (RecyclerView) controller.get().findViewById(R.id.recycler);
	}

	View row(int index) {
		list().scrollToPosition(index);
		host.idle();
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	String text(int id) {
		return text(controller.get().getWindow().getDecorView(), id);
	}

	boolean shown(int id) {
		return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
	}

	void tap(int id) {
		controller.get().findViewById(id).performClick();
		host.idle();
	}

	void choose(int menuItem) {
		shadowOf(controller.get()).clickMenuItem(menuItem);
		host.idle();
	}

	MenuItem menuItem(int id) {
		return ((Toolbar) controller.get().findViewById(R.id.action_bar)).getMenu().findItem(id);
	}

	/**
	 * Long-presses the row and picks the context menu's entry of that label.
	 */
	void longPress(int index, int label) {
		row(index).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().equals(screen.getString(label)))
				shadowOf(menu).clickOnItem(i);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void play(int index) {
		row(index).performClick();
		host.idle();
	}

	Intent shared() {
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent;
	}

	@Test
	public void listsItsTracksWithTheFeedsEpisodes() {
		assertEquals("Podcasts", screen.getTitle());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 6; i++)
			titles.add(text(row(i), R.id.row_title));
		assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Live stream", "Episode 1", "Episode 2"), titles);
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void aTappedTrackPlays() {
		play(4);
		assertTrue(service.isPlaying());
		assertEquals("Episode 1", service.getCurrentItem().title);
		assertEquals("Episode 1", text(R.id.track_title));
		assertEquals("Playing", text(row(4), R.id.row_state));
		assertEquals("", text(row(0), R.id.row_state));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
	}

	@Test
	public void playPausePreviousAndNext() {
		tap(R.id.play);
		assertEquals("Track 1", service.getNowPlayingText());
		tap(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals("Paused", text(row(0), R.id.row_state));
		assertTrue(shown(R.id.play));
		tap(R.id.next);
		assertEquals("Track 2", text(R.id.track_title));
		assertTrue(service.isPlaying());
		tap(R.id.prev);
		assertEquals("Track 1", service.getCurrentItem().title);
		assertEquals("Playing", text(row(0), R.id.row_state));
	}

	@Test
	public void theSeekBarSeeksAndShowsTheTimes() {
		play(1);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(Host.DURATION, seekBar.getMax());
		assertEquals("0:10", text(R.id.time_total));
		// what the seek bar calls as the user drags it
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.idle();
		assertEquals("0:05", TimeFormatter.format(service.getPosition()));
		assertEquals("0:05", text(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// the progress loop moves the bar and the time on as it plays
		assertTrue(seekBar.getProgress() > 6000);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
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
		choose(R.id.shuffle_mode_off);
		choose(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		controller.pause().stop().destroy();
		launch();
		assertTrue(menuItem(R.id.shuffle_mode_off).isChecked() && menuItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
	}

	@Test
	public void shareSendsTheTrackPlaying() {
		play(3);
		choose(R.id.share);
		assertEquals("Listening to Live stream " + STREAM, shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopStopsThePlayer() {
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
	public void refreshExpandsTheFeedAgainUnderASpinner() throws Exception {
		Object before = ((TrackListAdapter) list().getAdapter()).getItem(5);
		choose(R.id.refresh);
		assertTrue(menuItem(R.id.refresh).getActionView() instanceof ProgressBar);
		host.settle(() -> menuItem(R.id.refresh).getActionView() == null);
		AudioItem episode = ((TrackListAdapter) list().getAdapter()).getItem(5);
		assertTrue(episode != before && episode.title.equals("Episode 2"));
		assertEquals("Episode 2", text(row(5), R.id.row_title));
	}

	/**
	 * Track info of the row, as its dialog shows it once the progress dialog is gone: the title,
	 * then each section shown.
	 */
	List<String> trackInfo(int index) throws Exception {
		longPress(index, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> shown = new ArrayList<>();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
			if (dialog.findViewById(id).getVisibility() == View.VISIBLE)
				shown.add(((TextView) dialog.findViewById(id)).getText().toString());
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric's showDialog prepares a dialog only when it makes it; Android, at each show.
		screen.removeDialog(2);
		return shown;
	}

	@Test
	public void trackInfoOfAStreamAnAssetAndAFile() throws Exception {
		String br = System.getProperty("line.separator");
		assertEquals(Arrays.asList("Live stream" + br + br + LocalServers.STREAM_TITLE, String.join(br, "Stream is online",
				"0 listeners (0 unique)", "Peak: 0 listeners", "Maximum: 32 listeners", "Bitrate: 64 kbps"),
				"The live stream of this machine"), trackInfo(3));
		assertEquals(Arrays.asList("Track 2", "A second track that ships with the app"), trackInfo(1));
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Third");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		assertEquals(Arrays.asList("Third", "Songs", "A track downloaded from this machine"), trackInfo(2));
	}

	@Test
	public void setAsASoundAfterThePermissionSteps() throws Exception {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(1, R.string.audio_context_menu_notification_sound);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// the user allows it there and comes back
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		// and grants the storage permission asked for
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		longPress(0, R.string.audio_context_menu_ringtone);
		longPress(0, R.string.audio_context_menu_alarm_sound);
		host.settle(() -> getActualDefaultRingtoneUri(host.app, TYPE_ALARM) != null);
		assertTrue(getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION) != null && getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE) != null);
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track2.wav").isFile());
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav").isFile());
	}

	@Test
	public void aLiveStreamIsNoNotificationSound() {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(3, R.string.audio_context_menu_notification_sound);
		assertEquals("A live stream can't be set as notification sound.", toast());
	}

	@Test
	public void longPressShareSharesThatTrack() {
		longPress(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Track 3 " + FILE, shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theCacheStatesFollowThePlayer() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		play(2);
		host.settle(() -> cache.getItemStatus(FILE) == CacheState.STREAMING);
		tap(R.id.next);
		host.settle(() -> cache.getItemStatus(FILE) == CacheState.STOPPED && cache.getItemStatus(STREAM) == CacheState.STREAMING);
		tap(R.id.pause);
		host.settle(() -> cache.getItemStatus(STREAM) == CacheState.PAUSED);
	}

	@Test
	public void rotationKeepsTheState() throws Exception {
		play(1);
		longPress(0, R.string.audio_context_menu_track_info);
		host.settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		controller.recreate();
		host.settle(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
		assertTrue(controller.get() != screen);
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("Playing", text(row(1), R.id.row_state));
		assertTrue(shown(R.id.pause));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing() && text(info.getWindow().getDecorView(), R.id.title_text).equals("Track 1"));
	}
}
