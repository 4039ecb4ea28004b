package com.lanvetix.anyar;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A screen of type T run as a user runs it, opened from its row in the launcher, and the checks of
 * the jobs that several screens do alike, with that screen's values: each screen's own test of
 * such a job runs the check here against its screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<T extends AndromoActivity> {

	static final String STREAM = "http://localhost:8738/", BR = System.getProperty("line.separator");
	/**
	 * Track info of the live stream: its title with the song on air, the status page's figures
	 * and its description.
	 */
	static final List<String> STREAM_INFO = Arrays.asList("Live stream" + BR + BR + LocalServers.STREAM_TITLE, String.join(BR, "Stream is online",
			"0 listeners (0 unique)", "Peak: 0 listeners", "Maximum: 32 listeners", "Bitrate: 64 kbps"), "The live stream of this machine");

	/**
	 * The two sounds besides the ringtone: their menu entries, the storage request's code for each
	 * (its menu group), their RingtoneManager types and their folders.
	 */
	static final int ALARM = 0, NOTIFICATION = 1;
	static final int[] SOUND_ENTRIES = { R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_notification_sound },
			SOUND_REQUEST_CODES = { 3, 2 }, SOUND_TYPES = { TYPE_ALARM, TYPE_NOTIFICATION };
	static final String[] SOUND_FOLDERS = { Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS };

	final Host host = new Host();
	final Class<T> type;
	/**
	 * The rows the screen lists, and the URL of its section's file track.
	 */
	final int rows;
	final String file;
	ActivityController<T> controller;
	T screen;
	AudioService service;

	ScreenTest(Class<T> type, int rows, String file) {
		this.type = type;
		this.rows = rows;
		this.file = file;
	}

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
	 * Taps the screen's row in the launcher and starts what it asks for, once its rows are listed
	 * (a feed's episodes expanded).
	 */
	T launch() throws Exception {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		shadowOf((ListView) launcher.findViewById(R.id.sections)).performItemClick(Arrays.asList(MainActivity.SECTIONS).indexOf(type));
		controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
		host.settle(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows);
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

	AudioItem item(int index) {
		return ((TrackListAdapter) list().getAdapter()).getItem(index);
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

	/**
	 * Long-presses the row and picks Track info; the progress dialog shows.
	 */
	void askTrackInfo(int index) {
		longPress(index, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/**
	 * Track info of the row, as its dialog shows it once the progress dialog is gone: the title,
	 * then each section shown; then the dialog is closed.
	 */
	List<String> trackInfo(int index) throws Exception {
		askTrackInfo(index);
		host.settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> shown = new ArrayList<>();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
			if (dialog.findViewById(id).getVisibility() == View.VISIBLE)
				shown.add(((TextView) dialog.findViewById(id)).getText().toString());
		close((android.support.v7.app.AlertDialog) dialog);
		return shown;
	}

	/**
	 * Closes the info dialog with OK.
	 */
	void close(android.support.v7.app.AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric's showDialog prepares a dialog only when it makes it; Android, at each show.
		screen.removeDialog(2);
	}

	/**
	 * The screen's title and its rows' titles.
	 */
	void listsItsTracks(String title, String... titles) {
		assertEquals(title, screen.getTitle());
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < rows; i++)
			listed.add(text(row(i), R.id.row_title));
		assertEquals(Arrays.asList(titles), listed);
	}

	void aTappedTrackPlays(int index, String title) {
		play(index);
		assertTrue(service.isPlaying());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, text(R.id.track_title));
		assertEquals("Playing", text(row(index), R.id.row_state));
		assertEquals("", text(row(0), R.id.row_state));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
	}

	void theSeekBarSeeksAndShowsTheTimes(int index) {
		play(index);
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

	void shareSendsTheTrackPlaying(int index, String text) {
		play(index);
		choose(R.id.share);
		assertEquals(text, shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Refresh expands the feed again: the episode of that row is a new item of that title.
	 */
	void refreshExpandsTheFeedAgainUnderASpinner(int index, String title) throws Exception {
		AudioItem before = item(index);
		// looked at before idling, which may let the expansion end and the spinner stop
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		assertTrue(menuItem(R.id.refresh).getActionView() instanceof ProgressBar);
		host.settle(() -> menuItem(R.id.refresh).getActionView() == null);
		AudioItem episode = item(index);
		assertTrue(episode != before && episode.title.equals(title));
		assertEquals(title, text(row(index), R.id.row_title));
	}

	/**
	 * Sets row 1 as that sound after the steps of both permissions, then row 0 as ringtone and as
	 * the other sound.
	 */
	void setAsASoundAfterThePermissionSteps(int sound) throws Exception {
		int other = 1 - sound;
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(1, SOUND_ENTRIES[sound]);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// the user allows it there and comes back
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(SOUND_REQUEST_CODES[sound], shadowOf(screen).getLastRequestedPermission().requestCode);
		// and grants the storage permission asked for
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(SOUND_REQUEST_CODES[sound], new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		longPress(0, R.string.audio_context_menu_ringtone);
		longPress(0, SOUND_ENTRIES[other]);
		host.settle(() -> getActualDefaultRingtoneUri(host.app, SOUND_TYPES[other]) != null);
		assertTrue(getActualDefaultRingtoneUri(host.app, SOUND_TYPES[sound]) != null && getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE) != null);
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(SOUND_FOLDERS[sound]), "track2.wav").isFile());
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav").isFile());
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(SOUND_FOLDERS[other]), "track1.wav").isFile());
	}

	/**
	 * The live stream's row, set as that sound, gets that answer.
	 */
	void aLiveStreamIsNoSound(int entry, String answer) {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(3, entry);
		assertEquals(answer, toast());
	}

	void longPressShareSharesThatTrack(int index, String text) {
		longPress(index, R.string.audio_context_menu_share);
		assertEquals(text, shared().getStringExtra(Intent.EXTRA_TEXT));
	}
}
