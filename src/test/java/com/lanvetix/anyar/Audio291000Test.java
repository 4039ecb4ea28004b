package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The Audio291000 screen run as a user runs it: opened from the launcher's row, on its tracks (two
 * assets, a file and the live stream of this machine's servers, and the episodes of the feed).
 */
public class Audio291000Test extends PlayerScreenTest<Audio291000> {

	public Audio291000Test() {
		super(Audio291000.class, 6, "http://localhost:8736/291000/track3.wav");
	}

	@Test
	public void listsItsTracksWithTheFeedsEpisodes() {
		listsItsTracks("Radio", "Track 1", "Track 2", "Track 3", "Live stream", "Episode 1", "Episode 2");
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
		shareSendsTheTrackPlaying(2, "Listening to Track 3 " + file);
	}

	@Test
	public void refreshExpandsTheFeedAgainUnderASpinner() throws Exception {
		refreshExpandsTheFeedAgainUnderASpinner(4, "Episode 1");
	}

	/**
	 * This screen shows a track's own title and description only, whether the track has tags or,
	 * as here, none.
	 */
	@Test
	public void trackInfoOfAStreamAnAssetAndAFile() throws Exception {
		assertEquals(STREAM_INFO, trackInfo(3));
		assertEquals(Arrays.asList("Track 1", "A track that ships with the app"), trackInfo(0));
		assertEquals(Arrays.asList("Track 3", "A track downloaded from this machine"), trackInfo(2));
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
