/*
 * Runs an Android screen that lists the tracks of one playlist and controls playback through a
 * bound AudioService. A bound AudioCacheService tracks download state. The list itself either
 * comes from resource arrays or is loaded, expanded and saved by Audio291000_PlaylistManager,
 * which reports back through broadcasts. Service state reaches the screen in two ways: direct
 * calls on the bound service objects, and broadcasts handled by inner receivers that update the
 * seek bar, title and play/pause buttons. Context menu actions can set a track as ringtone,
 * notification or alarm sound through SetRingtoneService, but only after a write-settings approval
 * and then a storage permission, with the pending choice held in fields between callbacks.
 */
package com.lanvetix.anyar;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar and as both row listeners of
 * TrackListAdapter. refreshPlaylistView passes this object three times to the adapter constructor,
 * so row taps arrive in onTrackClick and row long-presses arrive in onCreateTrackContextMenu.
 */
public class Audio291000 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
	/**
	 * The current playlist shown by this activity. The audio service keeps its own copy of the
	 * playlist it is playing.
	 */
	private Playlist playlist;
	/**
	 * A value of -1 means the theme color is not resolved yet. onCreate fills it once from
	 * ColorUtils, and the share paths use it to look up the app name for their fallback text.
	 */
	int themeColor = -1;

	/**
	 * The trackInfo* strings and the scroll offset hold the contents of the track-info dialog.
	 * onSaveInstanceState writes them out and onCreate reads them back, so an open dialog shows
	 * the same text after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the track whose details are being fetched; it is non-null only while the progress
	 * dialog is waiting. When it is saved and then restored, onCreate treats the screen as waiting
	 * for track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * Holds the running fetch task so that cancelling the progress dialog, or destroying the
	 * activity, can cancel it. Each listener clears this field when its result arrives.
	 */
	InfoLoaderTask trackInfoTask;
	/**
	 * isNewHtml compares a live-stream uri against this value, and the value is kept across
	 * recreation under its own saved-state key. It is volatile because the result listeners may
	 * touch this object off the main thread.
	 */
	volatile String lastHtml;

	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds the last text passed to setTrackTitle, even if no title view existed at the time. The
	 * Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Set true just before the info dialog is shown, and set false by its OK button or by
	 * cancelling it. onPrepareDialog fills the dialog only while this is true.
	 */
	boolean showingTrackInfo;

	/**
	 * The pending sound type is 1 for ringtone, 2 for notification and 3 for alarm, and -1 means
	 * nothing is pending. The same number is sent as the permission request code, which lets
	 * onRequestPermissionsResult recover the type from the code.
	 */
	private int pendingSoundType = -1;
	private int pendingPosition = -1;

	/**
	 * True when the track resources need the playlist manager to expand them. In that case the
	 * list is loaded, expanded and saved through the manager rather than built directly in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Remembers a refresh-animation request made before the refresh menu item existed.
	 * onCreateOptionsMenu checks it and starts the animation once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * While this is set, refreshPlaylistView and onServiceConnected start track 0 and then clear
	 * it. onCreate resets it to false.
	 */
	private boolean awaitingService;
	/**
	 * Decides whether the options menu keeps the refresh item. It is saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	private boolean retained;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private CacheSession cacheSession;
	private CacheStateUpdater cacheTask;

	private Toast toast = null;
	/**
	 * Both colors start at the same default. applyColors replaces them: primary tints the main
	 * controls and text, and secondary tints the inactive shuffle and repeat icons.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarSwatch;

	/**
	 * These flags gate the matching context menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound turns true in onServiceConnected. connectPending is true from the moment
	 * bindService is called until onStop unbinds. Together they stop onStart from binding a second
	 * time.
	 */
	private boolean serviceBound = false;
	private boolean connectPending = false;
	private boolean cacheBound;

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The blink helper alternates the current-time view between visible and invisible while
	 * playback is paused, and blinkState holds which visibility comes next.
	 */
	private boolean blinkState = false;
	private BlinkHelper blinkController;
	private MenuItem refreshMenuItem;

	/**
	 * This checker is static, so every instance of the activity shares it. isParentReachable asks
	 * it about the parent screens.
	 */
	private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

	/**
	 * The Handler is created when the activity object is constructed, so it posts to that thread's
	 * looper. The fetch listeners use it to move dialog work onto the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Built in the instance initializer at the end of the class, and first scheduled by
	 * updateSeekBar.
	 */
	private Runnable progressUpdater;

	/**
	 * Filled in onCreate from the default display. It stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	private static boolean logEnabled = true;

	/**
	 * Builds the "listening to" text for the specified track.
	 */
	@SuppressWarnings("StringBufferReplaceableByString")
	private String buildNowPlayingText(AudioItem item) {
		// The text is built as the title first, then the non-empty artist, album and year in
		// parentheses joined by ", ", and then the uri if the item can be shared. For example,
		// title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". A track
		// without a title falls back to its uri alone, and a null item leaves the text empty. In
		// every case the result is wrapped in the listening_to format string.
		String sourceText = "";
		if (item != null) {
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				sourceText = trackTitle;

				if (hasArtist || hasAlbum || hasYear) {
					sourceText = sourceText + " (";
					if (hasArtist) {
						sourceText = sourceText + artist;
						if (hasAlbum) {
							sourceText = sourceText + ", " + album;
						}
						if (hasYear) {
							sourceText = sourceText + ", " + year;
						}
					} else if (hasAlbum) {
						sourceText = sourceText + album;
						if (hasYear) {
							sourceText = sourceText + ", " + year;
						}
					} else if (hasYear) {
						sourceText = sourceText + year;
					}

					sourceText = sourceText + ")";
				}

				if (item.hasShareableUri()) {
					if (sourceText.length() > 0) {
						sourceText = sourceText + " ";
					}

					sourceText = sourceText + item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					sourceText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, sourceText);
	}

	/**
	 * Defer the actual sound-setting operation until storage permissions have been granted.
	 */
	private void requestStorageForSound(int soundType, int position) {
		// The choice is stored before any branch runs, because the dialog and permission callbacks
		// run later and read these fields rather than the arguments.
		pendingSoundType = soundType;
		pendingPosition = position;

		// There are three paths. If the permission is missing and a rationale is due, an
		// explanation dialog comes first. If the permission is missing with no rationale, the
		// system prompt is shown directly. If the permission is already granted, the sound is set
		// right away.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int buttonIndex) {
								switch (buttonIndex) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is the pending sound type (1 to 3),
										// which onRequestPermissionsResult maps back to a
										// RingtoneManager type.
										ActivityCompat.requestPermissions(
												Audio291000.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType
										);

										break;
									}
									// Declining, or pressing any button other than OK, drops the
									// pending operation. Any later permission result then has no
									// position to act on.
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingSoundType = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				// No explanation is needed here, so the system permission prompt opens directly.
				// The answer arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType
				);
			}
		} else {
			//noinspection SwitchStatementWithoutDefaultBranch
			switch (soundType) {
				// Types 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
				// TYPE_ALARM. Any other value does nothing.
				case 1: {
					setSoundFromMenu(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setSoundFromMenu(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setSoundFromMenu(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// The sound was handled synchronously, so the pending state is cleared right away.
			pendingSoundType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist; the PlaylistManagerReceiver handles the
	 * response.
	 */
	private void loadPlaylist(long expireTimeMS) {
		// The load runs in the playlist manager service. PlaylistManagerReceiver receives
		// PLAYLIST_LOADED on success, or PLAYLIST_NOT_LOADED, which triggers a fresh expansion.
		// The maximum age goes to the manager in milliseconds, for example 86,400,000 for one day.
		Intent loadIntent = new Intent("com.lanvetix.anyar.Audio291000.PlaylistManager.action.LOAD", null, this, Audio291000_PlaylistManager.class);
		loadIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", "Audio291000_playlist.json");
		loadIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTimeMS);
		startService(loadIntent);
	}

	/**
	 * The fetch listeners call this method and may do so off the UI thread. The fields are cleared
	 * at once, and all dialog work is posted to uiHandler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog before showing the track info.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Uses the platform line separator, so the blank line between the track title
					// and the stream song title matches the system.
					String br = System.getProperty("line.separator");

					// Show basic track info and no stream info if there is no stream metadata.
					if ((metadata == null) || (metadata == ShoutcastInfo.empty())) {
						// With no stream metadata, the title stands alone and the stream section
						// is left empty, so onPrepareDialog hides it. The comparison with
						// ShoutcastInfo.empty() is by reference.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (metadata.getSongTitle().length() > 0) {
							// The result is the item title, a blank line, and then the song title
							// the stream reports. For example, "Radio X" and "Tune" become "Radio
							// X", an empty line, and "Tune".
							trackInfoTitle = (item.title + br + br + metadata.getSongTitle());
						} else {
							trackInfoTitle = item.title;
						}

						String online;
						// A non-zero serverStatus counts as online, and zero counts as offline.
						if (metadata.serverStatus != 0) {
							online = getString(R.string.metadata_status_online);
						} else {
							online = getString(R.string.metadata_status_offline);
						}
						// The stream section has five lines: status, current and unique listeners,
						// peak listeners, maximum listeners, and bitrate.
						trackInfoShoutcast = (online + br +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
								getString(R.string.metadata_bitrate, metadata.bitrate));
					}

					// Artist, album and year are set to empty strings in this method, so
					// onPrepareDialog hides those three sections. Only the title, stream and
					// description sections can appear.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// The scroll offset goes back to the top for a new dialog. showDialog then
					// leads to onPrepareDialog, which copies these fields into the views.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Sets the Shuffle mode for the current content list (if any) and audio service (if any). If a
	 * toast message is provided, it will be displayed for the user; otherwise no message will be
	 * shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// The activity's own list is updated first, and turning shuffle on reshuffles it at once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle(); // Randomize the current list.
			}
		}

		// onServiceConnected can make the activity's list and the service's list the same object.
		// The hasSameTracks check skips a second shuffle of a list holding the same tracks. When
		// the activity has no list, the service list is shuffled whenever the mode is SHUFFLE.
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !serviceList.hasSameTracks(playlist) : true)) {
				serviceList.shuffle(); // Randomize the service's list if it is not the same as this activity's
			}
		}

		updateShuffleIcon(mode);

		// The mode is stored under PLAYLIST_MODE, which loadShuffleMode, the shuffle toggle and
		// onPrepareOptionsMenu read back. Because commit() writes synchronously, the next toggle
		// sees the new value.
		SharedPreferences sp = getSharedPreferences("com.lanvetix.anyar.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("PLAYLIST_MODE", mode.name());
				spe.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the Repeat mode for the current content list (if any) and audio service (if any). If a
	 * toast message is provided, it will be displayed for the user; otherwise no message will be
	 * shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// The service receives the mode through its setter, while the activity's list has its
		// field set directly. The choice is then stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences sp = getSharedPreferences("com.lanvetix.anyar.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("REPEAT_MODE", mode.name());
				spe.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Shows a dialog asking the user to approve a permission request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share the same click listener, which tells them apart by button index. The
		// cancel listener covers the dialog being dismissed without pressing a button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Hides either the Play button or the Pause button, according to which function is currently
	 * available. If the button for the other function currently exists, it will be shown.
	 */
	private void updatePlayPauseButtons(boolean serviceActive) {
		// Pause shows only when the caller reports the service as active and the service plays
		// from this screen's list. In every other case Play shows. Callers pass the service's
		// isPlaying() or a fixed true or false.
		boolean useThisContentListAsPlaylist = (serviceActive && isCurrentPlaylistPlaying());

		// The button is looked up once and then reused. The lookup repeats while the view is still
		// missing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (useThisContentListAsPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (useThisContentListAsPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * An AsyncTask that updates the cache state for tracks in the content list in the background,
	 * according to the current state of the audio service and the cache service. It also checks
	 * whether tracks marked as downloaded still exist in the cache.
	 */
	final class CacheStateUpdater extends AsyncTask {
		/**
		 * The caller must set this field before execute(), because doInBackground reads the
		 * playlist and both services through it. The loop calls service methods from the
		 * background thread.
		 */
		Audio291000 activity;

		/**
		 * The override is empty, so a cancelled run ends without touching the list. onPostExecute
		 * also checks isCancelled().
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needUIUpdate;
			// Without a list or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean checkFiles = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The cache state of each row is compared against the service's current item,
					// but only when the service plays this same source. Otherwise an empty
					// placeholder item stands in for it.
					boolean serviceShowingThisContent = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
					AudioItem serviceItem = (serviceShowingThisContent ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int listCount = activity.playlist.size();
					needUIUpdate = false;
					// The loop checks isCancelled() on each pass, so onStop's cancel ends the scan
					// early.
					for (int i = 0; (i < listCount) && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;
							boolean thisItemIsPlaying = listItem.isSameTrack(serviceItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								// When CacheSettings.isCacheEnabled() is false, every downloaded item in
								// this list is unmarked. When it is true, only items whose cache
								// file no longer exists are unmarked.
								if (item.downloaded && !(checkFiles && activity.isCached(uri))) {
									// Item was not found in the cache.
									activity.cacheService.setItemDownloaded(uri, false);
									needUIUpdate = true;
								}

								CacheItem.CacheState cacheState = item.state;
								// Queued downloads are resumed only when
								// CacheSettings.isAutoDownloadEnabled() is set, and only for cacheable
								// tracks that are not live streams.
								if (resumeQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
										activity.cacheService.downloadItem(listItem.uri, false, false);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!serviceShowingThisContent || !thisItemIsPlaying)) {
									// Item is marked as playing in the cache but is not playing now.
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needUIUpdate = true;
								}
							}

							// The row of the service's current track is set to STREAMING, PLAYING
							// or PAUSED on every run, and each such write requests a redraw even
							// if the state has not changed.
							if (serviceShowingThisContent && thisItemIsPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										needUIUpdate = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										needUIUpdate = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needUIUpdate = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the check that downloaded files still
					// exist is done.
					int listCount = activity.playlist.size();
					needUIUpdate = false;
					for (int i = 0; (i < listCount) && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(checkFiles && activity.isCached(uri))) {
								// Item was not found in the cache.
								activity.cacheService.setItemDownloaded(uri, false);
								needUIUpdate = true;
							}
						}
					}
				}
			} else {
				needUIUpdate = false;
			}

			return new Boolean(needUIUpdate);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUIUpdate = (Boolean) result;
			// The list is redrawn only if the task was not cancelled, some state changed, and the
			// list view still exists.
			if (!isCancelled() && needUIUpdate && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * In SHUFFLE mode only the tint changes, and the current drawable stays. In sequential mode
	 * the plain shuffle drawable is restored and given the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode currentShuffleMode) {
		ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			if (currentShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			} else {
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS shows the repeat drawable, both
	 * tinted with the primary color. OFF and any other value show the repeat drawable in the
	 * secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode currentRepeatMode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (currentRepeatMode) {
				case OFF: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This is the return from the system write-settings screen. The result code is ignored,
		// and the permission is checked again. If it was granted, the storage step follows for the
		// pending choice; if not, the choice is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingSoundType != -1) && (pendingPosition != -1)) {
					requestStorageForSound(pendingSoundType, pendingPosition);
				}
			} else {
				pendingSoundType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's list to the service and resets its error count. It then
			// starts playback at the list's current index, or index 0 when there is no list.
			// Nothing happens until the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.lanvetix.anyar.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.lanvetix.anyar.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, the service moves to the previous track.
				// Otherwise only the activity's cursor moves, and the rows are redrawn to show the
				// new current track.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
						if (rvAdapter != null) {
							rvAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Next follows the same rule as Previous: the service advances if it plays this
				// list, and otherwise only the local cursor moves, with reason MANUAL.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
						if (rvAdapter != null) {
							rvAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle the Shuffle mode in the activity and the service.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each press moves the repeat mode one step through the cycle OFF, then ONE_TRACK,
				// then ALL_TRACKS, then back to OFF, and shows a toast for each.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				//noinspection SwitchStatementWithoutDefaultBranch
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The findViewById calls below assume the layout is already in place once the superclass's
		// onCreate returns.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio291000_activity_title);

		// The control bar is inflated from the stub. With NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			View bottomBar = viewStub.inflate();
			if (bottomBar == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The same click listener goes on Play, Pause, Previous, Next, Shuffle and Repeat. onClick
		// tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton v = (ImageButton) findViewById(R.id.prev);
		if (v != null) {
			v.setOnClickListener(this);
		}

		v = (ImageButton) findViewById(R.id.next);
		if (v != null) {
			v.setOnClickListener(this);
		}

		v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setOnClickListener(this);
		}

		v = (ImageButton) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setOnClickListener(this);
		}

		// The layout must contain the recycler view, because the calls that follow do not check
		// for null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ColorUtils.getThemeColor(this);
		}

		boolean waitingForTrackInfo = false;
		// Restoring these fields lets a track-info dialog or a pending refresh animation carry
		// across recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null item means a fetch was running when the state was saved. This also sets
			// waitingForTrackInfo, which changes the playlist age limit below to zero.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				waitingForTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title goes straight back into the control bar.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		awaitingService = false;

		// Nothing here runs if the manager is already loading or expanding, because its broadcast
		// will deliver the list. A threshold of 0 replaces the one-day limit while the info dialog
		// is shown or awaited.
		if (!Audio291000_PlaylistManager.isLoadingOrExpanding(this)) {
			// A saved playlist is reused only if it is less than one day old.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio291000_track_types, R.array.Audio291000_track_files);
			if (playlistExpandable) {
				needRefreshAction = true; // Always allow re-expanding the list on demand.
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long threshold = ((showingTrackInfo || waitingForTrackInfo) ? 0 : (24L * 60 * 60 * 1000));
				loadPlaylist(threshold);
			} else {
				// A list that needs no expansion is built synchronously from the four resource
				// arrays, using the stored shuffle and repeat modes, with no round trip through
				// the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio291000/playlist_773901_647135_291000";
				expander = expander.fromResources(this, R.array.Audio291000_track_files, R.array.Audio291000_track_titles, R.array.Audio291000_track_descriptions, R.array.Audio291000_track_types);
				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is computed here, because
			// there is no saved state to supply it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio291000_track_types, R.array.Audio291000_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already in progress shows the refresh spinner. If the menu does not
			// exist yet, the request is deferred.
			if (Audio291000_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyColors to take the colors from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Both managed dialogs are created once for each id. onPrepareDialog then fills or
		// restarts them each time they are shown.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
				.create();

				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the fetch and drops the waiting item. removeDialog
						// discards the managed instance, so the next request builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share entry always appears in the action bar with its share
		// icon. Otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					//noinspection deprecation
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept and remembered only when refreshing is allowed. A spinner
		// requested earlier starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// An unfinished fetch is cancelled so that its listener does not post dialog work for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Only the reference is dropped here; the service is unbound in onStop.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		// This entry only shows a toast.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			result = true;
		} else if (id == R.id.refresh) {
			// The list position and playback state are saved before a fresh expansion replaces the
			// list.
			savePlaybackState();
			expandPlaylist();

			result = true;
		} else if (id == R.id.shuffle_mode_off) {
			// The shuffle entries leave result false, so the superclass also receives these items.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			// The repeat entries take effect, and count as handled, only when a list exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.share) {
			String sourceText = "";
			// Sharing prefers the service's now-playing text once the service is prepared,
			// skipping it when it equals the no_track text, and then appends the current track's
			// shareable uri.
			if ((audioService != null) && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				//noinspection deprecation
				if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
					sourceText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem track = audioService.getCurrentItem();
				if ((track != null) && track.hasShareableUri()) {
					if (sourceText.length() > 0) {
						sourceText = sourceText + " ";
					}

					sourceText = sourceText + track.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				sourceText = buildNowPlayingText(playlist.getCurrentItem());
			}

			//noinspection ConstantConditions
			if (sourceText.length() == 0) {
				// Nothing to describe, so fall back to the default text.
				sourceText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
			}

			// The text goes out through a plain-text ACTION_SEND, with no chooser.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, sourceText);
			startActivity(sendIntent);

			result = true;
		} else if (id == R.id.stop) {
			// Stop is sent only when the service is bound, but the item counts as handled either
			// way.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
		}

		return (result || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pausing saves the list position and playback state, which refreshPlaylistView reads back
		// later.
		savePlaybackState();

		retained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Each of the five sections, artist, album, year, stream and description, is shown with
		// its heading and divider only when its text is non-empty, and hidden otherwise. The title
		// falls back to track_has_no_title.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The dialog is filled only while it is meant to be visible and its view exists.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						t.setText(trackInfoTitle);
					} else {
						t.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View headingLine = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				headingLine = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				headingLine = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				headingLine = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after the new text has been laid
						// out. Scrolling earlier could be clamped to the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the fetch for the stored item. A missing item
			// closes the dialog right away.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// For live streams whose uri differs from lastHtml, a ShoutcastInfoTask fetches
				// stream metadata. A null result only closes the progress dialog and shows no info
				// dialog.
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
							@Override
							public void onResult(ShoutcastInfo metadata) {
								trackInfoTask = null;
								trackInfoItem = null;

								if (metadata == null) {
									if (uiHandler != null) {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}
										});
									}
								} else {
									showTrackInfo(item, metadata);
								}
							}
						};

						ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(listener);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					} else {
						// A uri equal to lastHtml skips the fetch and shows the dialog at once
						// with empty stream metadata.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// For other tracks, the listener only checks whether the metadata is null. A
					// non-null result shows the dialog from the item's own title and description.
					trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (metadata == null) {
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							} else {
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						}
					};
					// Asset tracks are opened from the list's folder. For example, folder "F" and
					// uri "a.mp3" give the asset path "F/a.mp3", and an empty or null folder uses
					// the uri alone.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist.folder;
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Other tracks are read from their uri by a FileInfoTask.
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The shuffle and repeat submenus check the item that matches the stored modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int modeId = R.id.repeat_mode_off;
				//noinspection SwitchStatementWithoutDefaultBranch
				switch (mode) {
					case OFF: {
						modeId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						modeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						modeId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem subItem = subMenu.findItem(modeId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound types sent by requestStorageForSound. Each acts on
		// pendingPosition only when the first result is a grant; any other code goes to the
		// superclass.
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromMenu(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromMenu(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromMenu(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Abandon any pending operation once the request is answered.
		pendingSoundType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable list is refreshed on restart. EXPANDED runs a new expansion, SAVED
		// reloads the saved list with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio291000_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained across a configuration change.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The dialog's scroll offset is read live from the view, so it reflects where the user
		// left it.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Both services are bound once for each start. connectPending stays true until onStop
		// unbinds them, so a second onStart does not bind again.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !connectPending) {
			connectPending = true;
			Intent intent = new Intent("com.lanvetix.anyar.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lanvetix.anyar.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates each service if needed. Their references arrive later in
			// the two onServiceConnected callbacks.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.lanvetix.anyar.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered at most once, with a null field meaning it is unregistered.
		// onStop unregisters all three and clears the fields.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvetix.anyar.broadcast.STATE_CHANGED");
			filter.addAction("com.lanvetix.anyar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanvetix.anyar.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanvetix.anyar.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanvetix.anyar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvetix.anyar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanvetix.anyar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is not connected yet, this disables the seek bar. onServiceConnected
		// calls it again once the service is connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is already saving or expanding, to avoid two writes
		// overlapping.
		if (playlistExpandable && !Audio291000_PlaylistManager.isSavingOrExpanding(this)) {
			// Only expandable playlists are saved.
			savePlaylist();
		}

		// The cache scan is cancelled because the services it uses are about to be unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding depends on connectPending, which is set with each bind and cleared here.
		if (connectPending) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			connectPending = false;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are cleared so that the next start finds them again. A null title view
		// also makes updateSeekBar set the title again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	/**
	 * Builds the context menu for the specified position in the track list. The position is stored
	 * in the itemId field of each menu item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each menu entry's group id selects the action (6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share), and its item id carries the row index. The ringtone entry also requires
		// telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);

				menu.add(6, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;

		// The item id carries the track index, which onCreateTrackContextMenu stores there, and the
		// group id selects the action. An index of -1 goes to the superclass unhandled.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneEnabled) {
						// Setting a sound needs two approvals in order: first the system
						// write-settings permission, and then the storage permission in
						// requestStorageForSound.
						if (canWriteSettings()) {
							requestStorageForSound(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageForSound(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageForSound(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent i = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String sourceText = buildNowPlayingText(track);

								//noinspection ConstantConditions
								if (sourceText.length() == 0) {
									// Nothing to describe, so fall back to the default text.
									sourceText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
								}

								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, sourceText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (i != null) {
							startActivity(i);
						}
					}
					break;
				}
				// Storing the item before showDialog is needed, because onPrepareDialog reads it
				// to start the fetch.
				case 6: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							trackInfoItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				// Group 11 downloads and then plays the track, and group 12 only downloads it.
				// Live streams and tracks that are not cacheable are skipped. Without a bound
				// cache service, the request goes by intent instead.
				case 11: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if ((track != null) && track.isCacheable() && !track.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(track.uri, false, true);
							} else {
								Intent intent = new Intent("com.lanvetix.anyar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", track.uri);
								intent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if ((track != null) && track.isCacheable() && !track.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(track.uri, false, false);
							} else {
								Intent intent = new Intent("com.lanvetix.anyar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", track.uri);
								intent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				case 14: {
					// Groups 14 and 15 both start the chosen track.
					playTrack(index);

					break;
				}
				case 15: {
					playTrack(index);

					break;
				}
				case 16: {
					// Pause (16) and stop (17) act only on the row that is current in the list the
					// service is playing. They also turn off auto-resume and reset the error
					// count.
					if ((audioService != null) && (playlist != null)
							&& playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					if ((audioService != null) && (playlist != null)
							&& playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean updates;
						// For the playing track, restart seeks the service to 0 and resets its
						// cache progress. For any other track, only the cache progress is reset,
						// and only if the cache service is bound.
						if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}
							updates = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							updates = true;
						} else {
							updates = false;
						}

						if (updates) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Group 19 deletes the cached copy, directly through the cache service if it is
				// bound, or otherwise through a DELETE intent.
				case 19: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteItem(track.uri);
							} else {
								Intent intent = new Intent("com.lanvetix.anyar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// Unknown groups go to the superclass and return directly, skipping result = true.
				default: {
					return super.onContextItemSelected(item);
				}
			}

			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return DETAIL_ACTIVITY;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return TOOLBAR_ENABLED;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio291000_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return HANDLE_CUSTOM_WINDOW_COLOR;
	}

	@Override
	protected boolean isParentReachable() {
		// The check uses the shared static checker with the "material" argument.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int windowSwatch) {
		// A swatch of -1 leaves the control bar background unchanged. The window swatch is always
		// passed on to applyColors.
		if (toolbarSwatch != -1) {
			this.toolbarSwatch = toolbarSwatch;
			LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(this.toolbarSwatch);
			}
		}

		applyColors(windowSwatch);
	}


	//<editor-fold desc="Android permission code">

	private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Ask the user to allow us to write settings. If the user approves, the system settings screen
	 * is shown, and the pending sound operation proceeds in onActivityResult() once the permission
	 * is granted.
	 */
	private void requestWriteSettings(int soundType, int position) {
		// The choice is stored because the answer comes back later, in onActivityResult.
		pendingSoundType = soundType;
		pendingPosition = position;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int buttonIndex) {
						switch (buttonIndex) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The system screen opens for this package, and its return is
								// matched by WRITE_SETTINGS_REQUEST_CODE.
								Intent editPrefs = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								editPrefs.setData(Uri.parse("package:com.lanvetix.anyar"));

								startActivityForResult(editPrefs, WRITE_SETTINGS_REQUEST_CODE);

								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// If user denies the permission then abandon any possible pending operations.
								pendingSoundType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	/**
	 * Check the system settings permission on Android 6.0+ (API level 23). If we don't have
	 * permission, we will need to send the user a system settings screen to allow the permission.
	 */
	private boolean canWriteSettings() {
		// Before API 23 no separate approval exists, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	//</editor-fold>


	//<editor-fold desc="Misc. helper methods">

	private void applyColors(int primaryColor) {
		// With -1, the primary color comes from the toolbar theme. If that theme attribute
		// resolves to 0, the default 0xDFFFFFFF stays. The secondary color is derived from the
		// primary through the same theme.
		if (primaryColor == -1) {
			int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, res));
			}
		} else {
			this.primaryColor = primaryColor;
		}
		secondaryColor = this.primaryColor;
		int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, res), this.primaryColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(this.primaryColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(this.primaryColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v  = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the secondary tint. updateShuffleIcon and updateRepeatIcon
		// later switch the active ones to primary.
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Asks the SetRingtoneService to use the track at the given index as a ringtone, notification
	 * sound or alarm sound.
	 */
	@SuppressWarnings("deprecation")
	private void setSoundFromMenu(int index, int ringtoneType) {
		// The checks run in order: external storage mounted, a list present, a valid index, not a
		// live stream, and telephony when the type is ringtone. Only then is the track, with its
		// folder and type, sent to SetRingtoneService. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (track != null) {
					if (track.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lanvetix.anyar.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.lanvetix.anyar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lanvetix.anyar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * The item is taken from the adapter, not the list, and playback needs both the item and a
	 * bound service. If the service is not bound yet, the same play intent is also used to bind;
	 * otherwise the seek bar is refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter rvAdapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem track = (rvAdapter != null ? rvAdapter.getItem(index) : null);
		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lanvetix.anyar.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view forces updateSeekBar to set the title again from the service's
			// now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				connectPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Only the three RingtoneManager types have names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		//noinspection SwitchStatementWithoutDefaultBranch
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private void setTrackTitle(String titleText) {
		statusText = titleText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * A single Toast is reused, so repeated toggles replace the text shown instead of queueing new
	 * toasts.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A null uri counts as not new.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null) && !uri.equals(lastHtml);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only a phone type of PHONE_TYPE_NONE
	 * means no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * A file counts as cached only if the cache service is bound, the uri is non-empty, and the
	 * file at the service's path for that uri exists.
	 */
	private boolean isCached(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getItemPath(uri)).exists();
	}

	//</editor-fold>


	//<editor-fold desc="Playlist method">

	private void startRefreshAnimation() {
		// If the refresh item does not exist yet, the request is deferred through
		// startProgressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Requests a fresh expansion of the playlist from the track resources. The result arrives as a
	 * PlaylistManager broadcast.
	 */
	void expandPlaylist() {
		// Only an empty shell list with the folder and modes is built here. It is handed to the
		// manager through its static setter, and the resource ids travel as extras. The manager
		// saves the result after expanding and broadcasts PLAYLIST_EXPANDED.
		Intent expandIntent = new Intent("com.lanvetix.anyar.Audio291000.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291000_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio291000/playlist_773901_647135_291000";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio291000_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291000_track_files);
		expandIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291000_track_titles);
		expandIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291000_track_descriptions);
		expandIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291000_track_types);
		expandIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", "Audio291000_playlist.json");
		expandIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Show the refresh progress until the playlist manager responds.
		startRefreshAnimation();
	}

	/**
	 * The list reaches the manager through its static setter, not the intent, and is written under
	 * the given file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.lanvetix.anyar.Audio291000.PlaylistManager.action.SAVE", null, this, Audio291000_PlaylistManager.class);
		saveIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", "Audio291000_playlist.json");
		Audio291000_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track selected in
	 * the new list where possible.
	 */
	private void syncServicePlaylist(Playlist newList) {
		// If the service's list is not the same as the activity's and comes from another source,
		// the method returns and the service keeps its list. Otherwise the service's current track
		// is kept in the new list: its index is reused if it still matches, or else the track is
		// found by item and then by uri. For example, a track moved from index 3 to index 5
		// becomes current at 5.
		if ((audioService != null) && (newList != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.syncState();
				if (!serviceList.isSameAs( playlist)) {
					if (!serviceList.hasSameSource(newList)) {
						return;
					}
					int currentServiceTrack = serviceList.getCurrentIndex();
					if ((currentServiceTrack == -1) || !AudioItem.isSameTrack(serviceList.getItem(currentServiceTrack), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							currentServiceTrack = newList.indexOf(track);
							if (currentServiceTrack == -1) {
								currentServiceTrack = newList.indexOfUri(track.uri);
							}
						} else {
							currentServiceTrack = -1;
						}
					}
					if (newList.isValidIndex(currentServiceTrack)) {
						newList.setCurrentIndex(currentServiceTrack);
					}
				}
				// The service's playback state is copied onto the new list before the service
				// receives it.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.errorCount = 0;
		}
	}

	/**
	 * The adapter is created once. Later calls only swap in the new list.
	 */
	void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291000));
			} else {
				TrackListAdapter rvAdapter = (TrackListAdapter) recyclerView.getAdapter();
				if (rvAdapter != null) {
					rvAdapter.setPlaylist(playlist);
				}
			}

			// Restores the top row that savePlaybackState stored under "listIndex", defaulting to
			// row 0.
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			// A pending auto-start plays track 0 unless the service is paused on a track from this
			// same source.
			if (awaitingService && (playlist != null) && (audioService != null)) {
				boolean thisIsBoundService = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisIsBoundService)) {
					// Start playback unless the service is paused on a track from this list.
					playTrack(0);
				}

				awaitingService = false;
			}
		}
	}

	/**
	 * The stored name defaults to OFF. An unknown stored name makes valueOf throw
	 * IllegalArgumentException. The fallback chain runs only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.lanvetix.anyar.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String s = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences("com.lanvetix.anyar.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String s = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the list position and the playback status into the activity's preferences.
	 */
	private void savePlaybackState() {
		// If no row is fully visible, row 0 is stored. With a list present, its playback state
		// name and current index are saved as well.
		if (layoutManager != null) {
			int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topRow == RecyclerView.NO_POSITION) {
				topRow = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topRow);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && playlist.hasSameSource(audioService.getPlaylist()));
	}

	//</editor-fold>


	//<editor-fold desc="Seekbar method, runner, and listener">

	private void updateSeekBar() {
		// The seek bar is looked up again on each call. It is enabled only when the service plays
		// this list; otherwise it is disabled and left alone.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The duration becomes the seek bar's maximum, so progress is in milliseconds.
					// A position of -1 means the service is still preparing and shows as 0:00.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int positionMS = audioService.getPosition();
					if (positionMS != -1) {
						seekBar.setProgress(positionMS);
						setCurrentTime(TimeFormatter.format(positionMS));
					} else {
						// The audioService is preparing for playback and doesn't show a position yet.
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int durationMS = audioService.getDuration();
					if (durationMS != -1) {
						setTotalTime(TimeFormatter.format(durationMS));
					} else {
						setTotalTime("0:00");
					}

					// The one-second progress loop starts only while audio is playing, and it
					// stops itself once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. Only drags by the user seek, and only
				// while the service still plays this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if ((audioService != null)) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	//</editor-fold>


	//<editor-fold desc="Service connection">

	/**
	 * A connection for the local audio service. We keep track of whether this is currently bound so
	 * that we can disconnect when the activity stops; see onStop().
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder must be a ServiceBinder holding the service; any other binder fails the cast.
		// The seek bar is refreshed first, and a paused service starts the blinking clock.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose serviceReference holds the AudioService; any
			// other binder fails this cast.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				// If the service already plays a list from the same source, the activity adopts
				// that exact object. From then on, changes made through either reference affect
				// both.
				if ((serviceList != null) && (serviceList.size() != 0)) {
					// The service already has a list; use it if it is the same as ours.
					if (playlist.hasSameSource(serviceList)) {
						playlist = serviceList;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						TrackListAdapter rvAdapter = (TrackListAdapter) recyclerView.getAdapter();
						if (rvAdapter != null) {
							rvAdapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The audio service has no track list yet, so give it this activity's list.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}

				if (awaitingService) {
					playTrack(0);
					awaitingService = false;
				}
			}

			// Set icon state according to currently chosen modes.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the stale service reference stays in place.
			serviceBound = false;
		}
	};

	/**
	 * A connection for the local cache service that handles downloads of remote media.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache file must be loaded before the state scan runs, because the scan reads
			// items from it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Once bound, the cache service is asked to load this activity's cache file,
			// "Audio291000_cache.dat".
			cacheService.loadCacheFile("Audio291000_cache.dat");
			cacheTask = new CacheStateUpdater();
			cacheTask.activity = Audio291000.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Only the bound flag and cacheSession are cleared.
			cacheSession = null;
		}
	};

	//</editor-fold>


	// Receivers for broadcasts from the services.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing from this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react when the service is playing from this activity's content list.
			if (isCurrentPlaylistPlaying()) {
				if ("com.lanvetix.anyar.broadcast.STATE_CHANGED".equals(action)) {
					String extraStateName = intent.getStringExtra("com.lanvetix.anyar.extra.STATE");
					// The STATE extra must hold a PlaybackState constant name; valueOf rejects any
					// other value.
					switch (AudioService.PlaybackState.valueOf(extraStateName)) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinkController != null) {
								if (currentTimeView != null) {
									// Leaving the paused state stops the blinking and makes the
									// time visible again, so it does not stay hidden.
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							break;
						}
						case Stopped: {
							// Stopped resets the bar and time, shows Play, and blanks the title
							// unless it already reads as no_track.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							if (blinkController != null) {
								if (currentTimeView != null) {
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (statusText != null) {
								//noinspection deprecation
								String noTrack = getString(R.string.no_track);
								if (!statusText.equals(noTrack)) {
									setTrackTitle("");
								}
							}

							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkController != null) {
								if (currentTimeView != null) {
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);

							if (blinkController != null) {
								blinkController.start();
							}
							break;
						}
						default: {
							break;
						}
					}

					// Every state change redraws the rows and starts a fresh cache scan, so the
					// download and playing marks follow the service.
					RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
					if (rvAdapter != null) {
						rvAdapter.notifyDataSetChanged();
					}
					cacheTask = new CacheStateUpdater();
					cacheTask.activity = Audio291000.this;
					cacheTask.execute();
				} else if ("com.lanvetix.anyar.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when it is absent.
						int position = intent.getIntExtra("com.lanvetix.anyar.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.lanvetix.anyar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.lanvetix.anyar.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. While the service is stopped, any new text is
					// blanked unless the title currently shows no_track.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						//noinspection deprecation
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);

				} else if (!"com.lanvetix.anyar.broadcast.TRACK_CHANGED".equals(action)
						&& "com.lanvetix.anyar.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED causes no action here. ERROR puts its message, if it has one,
					// in the title line.
					String errorMessage = intent.getStringExtra("com.lanvetix.anyar.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Receives the result of a SetRingtoneService request.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanvetix.anyar.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lanvetix.anyar.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of playlist load, expand and save requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag turns false when no service is bound, or when the service holds a list from
			// another source. A true value therefore implies a bound service.
			boolean listWasActive = true;
			String action = intent.getAction();
			if ("com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameSource(playlist))) {
					listWasActive = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The loaded list receives the stored modes, keeps the service's current track
				// through syncServicePlaylist, and is saved again.
				Playlist newList = Audio291000_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					savePlaylist();

					if (listWasActive) {
						// The service was using the previous list, so give it the new one.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateSeekBar();

					if ((audioService != null) && isCurrentPlaylistPlaying()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a full expansion.
				expandPlaylist();
			} else if ("com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameSource(playlist))) {
					listWasActive = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newList = Audio291000_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (listWasActive) {
						// The service was using the previous list, so give it the new one.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// Expansion ends the spinner whether or not a list was delivered.
				stopRefreshAnimation();
			} else if (!"com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED is ignored. For ERROR, only ERROR_EXPANDING stops the spinner.
				String statusName = intent.getStringExtra("com.lanvetix.anyar.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}


	//<editor-fold desc="Static final fields / Keys">

	private static final boolean DETAIL_ACTIVITY = false;

	private static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;

	private static final boolean TOOLBAR_ENABLED = true;

    /**
     * These ids are passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

	//</editor-fold>

	{

		// The updater reposts itself every 1000 ms while the service reports playing. Reading the
		// position from the service directly keeps the bar current between POSITION_CHANGED
		// broadcasts.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							// The audioService is preparing for playback and doesn't show a position yet.
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};

		// Each run flips the current-time view between visible and invisible. BlinkHelper decides
		// when runs happen, between start() and stop().
		blinkController = new BlinkHelper(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkState) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkState = !blinkState;
				}
			}
		});
	}
}
