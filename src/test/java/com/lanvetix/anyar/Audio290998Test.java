package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio290998 screen opened from the launcher's row, on its section's tracks (two assets, a
 * file and the live stream of this machine's servers, and the feed's episodes).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio290998Test {

	final Host host = new Host();
	Audio290998 screen;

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
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		shadowOf((ListView) launcher.findViewById(R.id.sections)).performItemClick(Arrays.asList(MainActivity.SECTIONS).indexOf(Audio290998.class));
		screen = Robolectric.buildActivity(Audio290998.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		host.settle(() -> list().getAdapter().getItemCount() == 6);
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	View row(int index) {
		list().scrollToPosition(index);
		host.idle();
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	AudioItem item(int index) {
		return ((TrackListAdapter) list().getAdapter()).getItem(index);
	}

	/**
	 * Long-presses the row and picks Track info; the progress dialog shows.
	 */
	void askTrackInfo(int index) {
		row(index).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getListView().getItemAtPosition(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/**
	 * The info dialog's title and each part it shows, once the progress dialog is gone; then OK.
	 */
	List<String> trackInfo(int index) throws Exception {
		askTrackInfo(index);
		host.settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(screen.showingTrackInfo);
		List<String> shown = new ArrayList<>();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
			if (dialog.findViewById(id).getVisibility() == View.VISIBLE)
				shown.add(((TextView) dialog.findViewById(id)).getText().toString());
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertFalse(dialog.isShowing() || screen.showingTrackInfo);
		return shown;
	}

	@Test
	public void listsItsSectionsTracksWithTheFeedsEpisodes() {
		assertEquals("Talks", screen.getTitle());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 6; i++)
			titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Live stream", "Episode 1", "Episode 2"), titles);
	}

	@Test
	public void aTappedTrackPlays() {
		row(4).performClick();
		host.idle();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Episode 1", service.getCurrentItem().title);
	}

	@Test
	public void trackInfoOfAStreamAnAssetAndAFile() throws Exception {
		String br = System.getProperty("line.separator");
		assertEquals(Arrays.asList("Live stream" + br + br + LocalServers.STREAM_TITLE, String.join(br, "Stream is online",
				"0 listeners (0 unique)", "Peak: 0 listeners", "Maximum: 32 listeners", "Bitrate: 64 kbps"),
				"The live stream of this machine"), trackInfo(3));
		assertEquals(Arrays.asList("Track 2", "A second track that ships with the app"), trackInfo(1));
		String file = "http://localhost:8736/290998/track3.wav";
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks 1");
		assertEquals(Arrays.asList("Track 3", "Talks 1", "A track downloaded from this machine"), trackInfo(2));
	}

	@Test
	public void aFailedLookupToastsAndAStreamFoundBadIsNotAskedAgain() throws Exception {
		item(0).uri = "missing.wav";
		askTrackInfo(0);
		host.idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog forgets the dialog without dismissing it
		assertNull(shadowOf(screen).getDialogById(3));
		// a server that answers no status page
		item(3).uri = "http://localhost:8736/";
		askTrackInfo(3);
		host.settle(() -> ShadowToast.shownToastCount() == 2);
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("", screen.lastBadHtml);
		assertEquals(Arrays.asList("Live stream", "The live stream of this machine"), trackInfo(3));
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
