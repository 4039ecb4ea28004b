package com.lanvetix.anyar;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one track at a time, with Android's MediaPlayer: an asset
 * (the playlist's folder + "/" + uri), or a file or URL, live streams included. The screens bind
 * it (action START) and send it the play, pause, stop, previous and next actions; play takes
 * TRACK_INDEX. It tells them of every change by broadcast, category DEFAULT: STATE_CHANGED (STATE,
 * PLAYER_TYPE, CURRENT_ITEM), TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT),
 * POSITION_CHANGED (SEEK_POSITION, after a seek) and ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.lanvetix.anyar.audio.action.";
	private static final String EXTRA = "com.lanvetix.anyar.extra.";

	/**
	 * The tracks that failed since a screen last gave a command (the screens set it to 0). A track
	 * that fails is skipped like one that ended, until as many tracks as the list holds have failed
	 * in a row; one that plays sets it back to 0.
	 */
	public int errorCount;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private MediaPlayer player;
	private boolean prepared;
	private boolean autoResume;
	/**
	 * The PLAYER_TYPE the screens send (a PlayerType's ordinal), given back in STATE_CHANGED.
	 */
	private int playerType;

	public String getPlayAction() {

		return ACTION + "PLAY";
	}

	public String getPauseAction() {

		return ACTION + "PAUSE";
	}

	public String getStopAction() {

		return ACTION + "STOP";
	}

	public String getPreviousAction() {

		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {

		return ACTION + "NEXT";
	}

	public Playlist getPlaylist() {

		return playlist;
	}

	/**
	 * A list from another source stops the track playing, which is not one of its tracks.
	 */
	public void setPlaylist(Playlist playlist) {

		if (this.playlist != null && !this.playlist.hasSameSource(playlist))
			stop();
		this.playlist = playlist;
	}

	/**
	 * The track played last; null before the first.
	 */
	public AudioItem getCurrentItem() {

		return currentItem;
	}

	public PlaybackState getPlaybackState() {

		return playbackState;
	}

	public boolean isPlaying() {

		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {

		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {

		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * The current track comes over the network.
	 */
	public boolean isStreaming() {

		return currentItem != null && currentItem.hasShareableUri();
	}

	/**
	 * A track is ready: playing or paused, so that its position and duration are known.
	 */
	public boolean isPrepared() {

		return prepared;
	}

	/**
	 * The current track's title, or its uri when it has none; "" before the first.
	 */
	public String getNowPlayingText() {

		if (currentItem == null)
			return "";
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * In milliseconds; -1 when no track is prepared.
	 */
	public int getPosition() {

		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; -1 when no track is prepared or for a live stream.
	 */
	public int getDuration() {

		return prepared ? player.getDuration() : -1;
	}

	/**
	 * POSITION_CHANGED follows once the player is there.
	 */
	public void seekTo(int millisecs) {

		if (prepared)
			player.seekTo(millisecs);
	}

	public Playlist.RepeatMode getRepeatMode() {

		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {

		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {

		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Whether a track paused because another app took the audio for a while plays on when the audio
	 * comes back. The screens turn it off with each command the user gives.
	 */
	public void setAutoResume(boolean autoResume) {

		this.autoResume = autoResume;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null)
			return START_NOT_STICKY;
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		String action = intent.getAction();
		if (getPlayAction().equals(action))
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
		else if (getPauseAction().equals(action))
			pause();
		else if (getStopAction().equals(action))
			stop();
		else if (getPreviousAction().equals(action) && playlist != null && playlist.moveToPrevious())
			playCurrent();
		else if (getNextAction().equals(action) && playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
			playCurrent();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy() {

		release();
		super.onDestroy();
	}

	/**
	 * The track at index (the first for a bad index). The track already prepared plays on from where
	 * it was paused.
	 */
	private void play(int index) {

		if (playlist == null || playlist.size() == 0)
			return;
		if (!playlist.isValidIndex(index))
			index = 0;
		if (prepared && playlist.getItem(index).isSameTrack(currentItem)) {
			start();
			return;
		}
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	/**
	 * Starts preparing the playlist's current track; it plays once prepared.
	 */
	private void playCurrent() {

		release();
		currentItem = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		setState(PlaybackState.Preparing);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			}
			else
				player.setDataSource(currentItem.uri);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			fail();
		}
	}

	private void start() {

		if (playbackState == PlaybackState.Playing)
			return;
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {

		if (playbackState == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {

		release();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		if (playbackState != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
	}

	private void release() {

		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * The current track could not be played: ERROR, and on to the next track unless every track has
	 * failed or the list is at its end. The state goes to Stopped before the ERROR, so that the
	 * screens keep showing the message.
	 */
	private void fail() {

		String message = getString(R.string.unable_to_play_track, getNowPlayingText());
		errorCount++;
		release();
		boolean next = errorCount < playlist.size() && playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
		if (!next)
			stop();
		sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
		if (next)
			playCurrent();
	}

	private void setState(PlaybackState state) {

		playbackState = state;
		if (playlist != null)
			playlist.playbackState = state;
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
	}

	private static Intent broadcast(String name) {

		return new Intent("com.lanvetix.anyar.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {

		prepared = true;
		errorCount = 0;
		start();
	}

	/**
	 * On to the next track as the repeat and shuffle modes have it, or stop at the list's end.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {

		if (playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED))
			playCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {

		sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mediaPlayer.getCurrentPosition()));
	}

	/**
	 * Another app takes the audio: the track pauses, and when the loss is only for a while it plays
	 * on once the audio comes back, unless the user has given a command meanwhile.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {

		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && playbackState == PlaybackState.Paused)
				start();
			autoResume = false;
		}
		else if (playbackState == PlaybackState.Playing) {
			pause();
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}
}
