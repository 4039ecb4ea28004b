/*
 * Exercises the Audio291006 screen as a user would, through the shared PlayerScreenTest steps, on
 * two shipped assets, a file served on this machine's port 8736, the live stream and the feed's
 * two episodes. Unlike Audio291000, this screen lists its tracks under "Podcasts" and shows a
 * file's tags ahead of its description.
 */
package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The Audio291006 screen run as a user runs it: opened from the launcher's row, on its tracks (two
 * assets, a file and the live stream of this machine's servers, and the episodes of the feed).
 */
public class Audio291006Test extends PlayerScreenTest<Audio291006> {

	public Audio291006Test() {
		// The URL is the track3.wav that this section downloads; the share and track-info checks
		// below compare against it as file.
		super(Audio291006.class, 6, "http://localhost:8736/291006/track3.wav");
	}

	@Test
	public void listsItsTracksWithTheFeedsEpisodes() {
		listsItsTracks("Podcasts", "Track 1", "Track 2", "Track 3", "Live stream", "Episode 1", "Episode 2");
		// Before any tap the title view reads "No track", and only play is shown.
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void aTappedTrackPlays() {
		aTappedTrackPlays(4, "Episode 1");
	}

	@Test
	public void theSeekBarSeeksAndShowsTheTimes() {
		theSeekBarSeeksAndShowsTheTimes(1);
	}

	@Test
	public void shareSendsTheTrackPlaying() {
		// Index 3 is the live stream, so the shared text ends with STREAM rather than a file.
		shareSendsTheTrackPlaying(3, "Listening to Live stream " + STREAM);
	}

	@Test
	public void refreshExpandsTheFeedAgainUnderASpinner() throws Exception {
		refreshExpandsTheFeedAgainUnderASpinner(5, "Episode 2");
	}

	@Test
	public void trackInfoOfAStreamAnAssetAndAFile() throws Exception {
		assertEquals(STREAM_INFO, trackInfo(3));
		assertEquals(Arrays.asList("Track 2", "A second track that ships with the app"), trackInfo(1));
		// Tags registered for file make trackInfo(2) list the tag title "Third" in place of "Track
		// 3", then the album, then the description.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Third");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		assertEquals(Arrays.asList("Third", "Songs", "A track downloaded from this machine"), trackInfo(2));
	}

	@Test
	public void setAsASoundAfterThePermissionSteps() throws Exception {
		// This screen sets a notification sound, where Audio291000 sets an alarm.
		setAsASoundAfterThePermissionSteps(NOTIFICATION);
	}

	@Test
	public void aLiveStreamIsNoNotificationSound() {
		aLiveStreamIsNoSound(R.string.audio_context_menu_notification_sound, "A live stream can't be set as notification sound.");
	}

	@Test
	public void longPressShareSharesThatTrack() {
		longPressShareSharesThatTrack(2, "Listening to Track 3 " + file);
	}
}
