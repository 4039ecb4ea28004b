package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio290998 screen opened from the launcher's row, on its section's tracks (two assets, a
 * file and the live stream of this machine's servers, and the feed's episodes).
 */
public class Audio290998Test extends ScreenTest<Audio290998> {

	public Audio290998Test() {
		super(Audio290998.class, 6, "http://localhost:8736/290998/track3.wav");
	}

	/**
	 * Long-presses the row and picks Track info, its menu's first entry; the progress dialog shows.
	 */
	@Override
	void askTrackInfo(int index) {
		row(index).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getListView().getItemAtPosition(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/**
	 * The screen knows it shows the info dialog until OK closes it.
	 */
	@Override
	void close(android.support.v7.app.AlertDialog dialog) {
		assertTrue(screen.showingTrackInfo);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertFalse(dialog.isShowing() || screen.showingTrackInfo);
	}

	@Test
	public void listsItsSectionsTracksWithTheFeedsEpisodes() {
		listsItsTracks("Talks", "Track 1", "Track 2", "Track 3", "Live stream", "Episode 1", "Episode 2");
	}

	@Test
	public void aTappedTrackPlays() {
		play(4);
		assertTrue(service.isPlaying());
		assertEquals("Episode 1", service.getCurrentItem().title);
	}

	@Test
	public void trackInfoOfAStreamAnAssetAndAFile() throws Exception {
		assertEquals(STREAM_INFO, trackInfo(3));
		assertEquals(Arrays.asList("Track 2", "A second track that ships with the app"), trackInfo(1));
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks 1");
		assertEquals(Arrays.asList("Track 3", "Talks 1", "A track downloaded from this machine"), trackInfo(2));
	}

	@Test
	public void aFailedLookupToastsAndAStreamFoundBadIsNotAskedAgain() throws Exception {
		item(0).uri = "missing.wav";
		askTrackInfo(0);
		host.idle();
		assertEquals("Unable to get track info", toast());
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
