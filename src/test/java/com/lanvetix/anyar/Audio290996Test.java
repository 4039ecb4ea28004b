/*
 * Drives the Audio290996 screen through the PlayerScreenTest scenarios, passing the row index and
 * expected text for each. Its fixed list has only four rows: the assets at 0 and 1, the file at 2
 * and the live stream at 3. It has no feed, so it runs no refresh scenario, and one extra test
 * checks that the options menu offers none.
 */
package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The Audio290996 screen run as a user runs it: opened from the launcher's row, on its fixed list
 * (two assets, a file and the live stream of this machine's servers).
 */
public class Audio290996Test extends PlayerScreenTest<Audio290996> {

	public Audio290996Test() {
		super(Audio290996.class, 4, "http://localhost:8736/290996/track3.wav");
	}

	@Test
	public void listsItsTracks() {
		listsItsTracks("Evening Songs", "Track 1", "Track 2", "Track 3", "Live stream");
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void aFixedListHasNoRefresh() {
		// Share stays in the options menu while refresh is absent, which menuItem reports as null.
		assertTrue(menuItem(R.id.share) != null);
		assertNull(menuItem(R.id.refresh));
	}

	@Test
	public void aTappedTrackPlays() {
		aTappedTrackPlays(1, "Track 2");
	}

	@Test
	public void theSeekBarSeeksAndShowsTheTimes() {
		theSeekBarSeeksAndShowsTheTimes(0);
	}

	@Test
	public void shareSendsTheTrackPlaying() {
		shareSendsTheTrackPlaying(2, "Listening to Track 3 " + file);
	}

	@Test
	public void trackInfoOfAStreamAnAssetAndAFile() throws Exception {
		assertEquals(STREAM_INFO, trackInfo(3));
		assertEquals(Arrays.asList("Track 1", "A track that ships with the app"), trackInfo(0));
		// A title tag replaces the list title: Song appears instead of Track 3, and the album
		// appears after it.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nights");
		assertEquals(Arrays.asList("Song", "Nights", "A track downloaded from this machine"), trackInfo(2));
	}

	@Test
	public void setAsASoundAfterThePermissionSteps() throws Exception {
		setAsASoundAfterThePermissionSteps(ALARM);
	}

	@Test
	public void aLiveStreamIsNoAlarm() {
		aLiveStreamIsNoSound(R.string.audio_context_menu_alarm_sound, "A live stream can't be set as alarm sound.");
	}

	@Test
	public void longPressShareSharesThatTrack() {
		// Row 0 is an asset, so its share text is the title alone, with no file address after it.
		longPressShareSharesThatTrack(0, "Listening to Track 1");
	}
}
