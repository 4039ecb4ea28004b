/*
 * Drives the Audio290993 screen through the scenarios its PlayerScreenTest base supplies, each
 * test passing the row index and the text expected for this screen's list. Rows count from 0 in
 * list order: rows 0 and 1 are the assets, 2 the file, 3 the live stream and 4 and 5 the feed's
 * episodes.
 */
package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The Audio290993 screen run as a user runs it: opened from the launcher's row, on its tracks (two
 * assets, a file and the live stream of this machine's servers, and the episodes of the feed).
 */
public class Audio290993Test extends PlayerScreenTest<Audio290993> {

	public Audio290993Test() {
		super(Audio290993.class, 6, "http://localhost:8736/290993/track3.wav");
	}

	@Test
	public void listsItsTracksWithTheFeedsEpisodes() {
		// Morning Songs comes before the six row titles; before any tap the track title reads No
		// track and only play is shown.
		listsItsTracks("Morning Songs", "Track 1", "Track 2", "Track 3", "Live stream", "Episode 1", "Episode 2");
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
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
		// Row 2 is the downloaded file, so the share text adds file after the title, unlike an
		// asset's.
		shareSendsTheTrackPlaying(2, "Listening to Track 3 " + file);
	}

	@Test
	public void refreshExpandsTheFeedAgainUnderASpinner() throws Exception {
		// Row 4 is the feed's first episode, which has to be listed again once the refresh expands
		// the feed.
		refreshExpandsTheFeedAgainUnderASpinner(4, "Episode 1");
	}

	@Test
	public void trackInfoOfAStreamAnAssetAndAFile() throws Exception {
		assertEquals(STREAM_INFO, trackInfo(3));
		assertEquals(Arrays.asList("Track 1", "A track that ships with the app"), trackInfo(0));
		// The tags registered for file appear in the info between its title and its description,
		// artist before year here.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		assertEquals(Arrays.asList("Track 3", "Ann", "2001", "A track downloaded from this machine"), trackInfo(2));
	}

	@Test
	public void setAsASoundAfterThePermissionSteps() throws Exception {
		setAsASoundAfterThePermissionSteps(ALARM);
	}

	@Test
	public void aLiveStreamIsNoRingtone() {
		aLiveStreamIsNoSound(R.string.audio_context_menu_ringtone, "A live stream can't be set as ringtone.");
	}

	@Test
	public void longPressShareSharesThatTrack() {
		longPressShareSharesThatTrack(2, "Listening to Track 3 " + file);
	}
}
