/*
 * Shows one fixed set of tracks as a list with play, pause, previous, next, shuffle, repeat and a
 * seek bar, while AudioService does the playing and AudioCacheService tracks downloads. onCreate
 * builds the playlist from resource arrays at once, or asks Audio291006_PlaylistManager to load or
 * expand it. Those results come back as broadcasts to PlaylistManagerReceiver, which installs the
 * list, reconciles it with the service's list and refreshes the rows. onStart binds both services
 * and registers three receivers, and onStop saves, unbinds and unregisters them, so service
 * broadcasts only affect the screen while it is started. Shuffle and repeat modes live in shared
 * preferences and are re-read whenever a control or menu needs them.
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
import android.text.format.DateUtils;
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
 * Receives clicks from the player controls (onClick) and taps and long presses from
 * TrackListAdapter rows. The row's list index travels as the context menu item id, so
 * onContextItemSelected can act on the right track.
 */
public class Audio291006 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
                TrackListAdapter.TrackContextMenuListener {

	/**
	 * Groups 1 to 3 double as permission request codes: handleStoragePermission passes them to
	 * requestPermissions and onRequestPermissionsResult switches on them. Each must therefore map
	 * to exactly one RingtoneManager type and stay distinct from codes that fall through to super.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	/**
	 * The cache, play, pause, stop, reset and delete groups are dispatched in
	 * onContextItemSelected by group id, with the item id carrying the list index.
	 */
	private static final int CACHE_DOWNLOAD_MENU_GROUP = 11;
	private static final int CACHE_QUEUE_MENU_GROUP = 12;
	private static final int CACHE_CANCEL_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_RANDOM_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int RESET_ITEM_MENU_GROUP = 18;
	private static final int CACHE_DELETE_MENU_GROUP = 19;
	/**
	 * Managed dialog ids. DIALOG_LOADING shows a spinner while onPrepareDialog starts an info
	 * fetch; when the fetch ends the spinner is removed and DIALOG_TRACK_INFO is shown with the
	 * collected text fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING = 3;
	/**
	 * The same file name is passed on load, expand and save, so the PlaylistManager reads back
	 * what it last wrote for this activity.
	 */
	private static final String PLAYLIST_FILENAME = "Audio291006_playlist.json";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound action.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	private static boolean firstLaunch = true;
	/**
	 * Static, so it is shared by every instance of this activity; here only isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.AndromoHelper parentHelper = new AndromoActivity.AndromoHelper();

	private int swatchColor;
	/**
	 * Last text given to setTitleText. It is kept even when the title view is missing, so
	 * onSaveInstanceState can store it and onCreate can restore it; the receivers compare it with
	 * the no-track string.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Nearly every caller null-checks it
	 * because clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Latest cache sync task started by checkCache; onStop cancels it.
	 */
	private CacheStatusTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved across recreation and reset to 0 whenever fresh
	 * info is shown.
	 */
	int infoScrollY;
	/**
	 * Text sections of the info dialog; a null or empty value hides that whole section in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null from the context menu pick until the result
	 * arrives, and it is saved in the instance state so a recreated activity restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	InfoLoaderTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch came back empty, so opening that stream's info
	 * again skips the fetch; it is written from the fetch listener.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list that the PlaylistManager must expand. It gates
	 * the refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, playback starts at track 0 once both the list and the service are ready. onCreate
	 * always resets it to false, and refreshList or onServiceConnected clear it after acting.
	 */
	private boolean refreshPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null when the menu is not built yet or has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu applies
	 * it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; onCreate sets it for expandable lists
	 * and the instance state carries it across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog is meant to be on screen; its OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from ColorUtils, and the share paths use it to
	 * name the app.
	 */
	int themeResId = -1;
	/**
	 * -1 in both fields means no sound action waits for a permission; every end of the permission
	 * flow resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for enabled controls; inactiveColor tints shuffle and repeat when off. applyThemeColors
	 * replaces both in onCreate and again once the toolbar swatch is known.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested stops
	 * onStart from binding twice and tells onStop there is something to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Current blink phase of the paused time display, flipped on every blink tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so results that fetch listeners post to it
	 * update dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Receives the AudioService binding and reconciles the service's playlist with this activity's
	 * list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Keep track of the service so we can retrieve data from it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Runs only after audioService is set, since updateSeekBar reads duration, position
			// and playing state from it.
			updateSeekBar();

			// After a rebind, a paused service is shown again by blinking the current time.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service playlist that has tracks wins when it comes from the same source, so
				// the rows show the service's current index and state. A service list from another
				// source is left alone, and this activity's list stays separate from it.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.hasSameSource(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service does not have a playlist yet, so give it this one.
					audioService.setPlaylist(playlist);
					// As in the same-source branch, handing a list to the service resets its error
					// count and turns auto-resume off.
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}

				// If we were supposed to start playing our playlist, then do it.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// The indicators come from the saved preferences, not from the service's list.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, this asks the cache Service to load the activity's cache file. On disconnect, the
	 * cacheSession reference is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Keep track of the service so we can retrieve data from it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// cacheService is read by checkCache, isCachedFile and the cache menu actions. Without
			// it they either start AudioCacheService by intent or do nothing.
			cacheBound = true;

			// The cache file is loaded before checkCache so that the sync task sees this
			// activity's entries.
			cacheService.loadCacheFile("Audio291006_cache.dat");
			checkCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Starts a CacheStatusTask, which brings the cache entries in line with the audio service, once
	 * the cache service is bound.
	 */
	private void checkCache() {
		// Each call starts a new task and replaces the field, so onStop can only cancel the latest
		// one. Nothing runs while the cache service is unbound.
		if (cacheService != null) {
			cacheSyncTask = new CacheStatusTask();
			// The task reads the playlist, both services and the list view through this reference,
			// so it must be set before execute.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	// Toggles the visibility of the current time while playback is paused.
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Flipping after each toggle makes successive ticks alternate between visible and
				// invisible.
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second. Each run re-posts itself on the seek bar only
	 * while the service is playing, so the chain ends at the first run after playback pauses or
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Get the current position.
					int position = audioService.getPosition();

					// A position of -1 means none is known, and the label then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Update the seekBar after a second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title, then a bracket with whichever of artist,
	 * album and year exist, then the uri if it is shareable. For example, title Song, artist Band,
	 * no album and year 1999 give Song (Band, 1999). An empty title falls back to the bare uri,
	 * with no bracket. The result always passes through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		final String NO_TRACK = "";
		String text = NO_TRACK;

		if (audioItem != null) {
			text = audioItem.title;

			// If the title is empty, use the URI instead.
			if ((text == null) || (text.length() <= 0)) {
				String uri = audioItem.uri;

				if ((uri != null) && (uri.length() > 0)) {
					text = audioItem.uri;
				} else {
					text = NO_TRACK;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					text += " (";

					// Commas only separate parts that exist: album and year alone give (Album,
					// 1999), and a year alone gives (1999).
					if (hasArtist) {
						text += artist;

						if (hasAlbum) {
							text += ", " + album;
						}

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					text += ")";
				}

				// The uri follows after a single space, so a stream titled Radio gives Radio, a
				// space, then its uri.
				if (audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The request code and list index are kept in pendingRequestCode and pendingTrackIndex until
	 * the permission flow ends, because the grant arrives later in onRequestPermissionsResult().
	 * If the permission is already granted, the action runs at once and the pending values are
	 * reset.
	 */
	private void handleStoragePermission(int permission_request, int listIndex) {
		pendingRequestCode = permission_request;
		pendingTrackIndex = listIndex;

		// Check whether we have external storage write permission so we can save the ringtone file.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the explanation dialog comes first, and its
			// OK button makes the real request using the stored pendingRequestCode. Cancel, any
			// other button and dismissal all clear the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Reset pending status.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio291006.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							// Reset pending status.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Reset pending status.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission_request);
			}
		} else {
			// The permission is already held, so the group code maps straight to its
			// RingtoneManager type. Any other code does nothing but still clears the pending
			// values.
			switch (permission_request) {
				case RINGTONE_MENU_GROUP:
					setAsRingtoneOrSound(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_MENU_GROUP:
					setAsRingtoneOrSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_MENU_GROUP:
					setAsRingtoneOrSound(listIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Reset pending status.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Audio291006_PlaylistManager to load the saved playlist file, passing maxAge in
	 * milliseconds; callers pass 0 or one day (86,400,000). The answer arrives as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lanvetix.anyar.Audio291006.PlaylistManager.action.LOAD", null, this,
				Audio291006_PlaylistManager.class);
		intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info dialog fields for a live stream. Null or the shared empty info gives only the
	 * item title and no stats. Otherwise the title gets two line breaks plus the current song
	 * title when there is one, and the stats block lists status, current and unique listeners,
	 * peak, maximum and bitrate on separate lines.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String newline = System.getProperty("line.separator");

			// Attach the station name, if any, to the title.
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A serverStatus of 0 reads as offline, and any other value reads as online.
			trackInfoShoutcast = new StringBuilder()
					.append(info.serverStatus != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared so that values from an earlier file lookup never show
		// for a stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch bookkeeping at once, so onSaveInstanceState stops saving the item. It then
	 * posts the dialog swap to the main thread. The spinner is removed, so the next loading dialog
	 * is rebuilt and prepared again. The fields are then filled and the info dialog is shown from
	 * the top.
	 */
	void showShoutcastTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING);
					setTrackInfo(item, info);

					// Reset some variables before showing the Dialog.
					infoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and use the off tint; SHUFFLE keeps the current
	 * icon and uses the on tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to this activity's list and to the service's list, then stores it under
	 * PLAYLIST_MODE in the shared AudioActivity preferences, where loadShuffleMode reads it back.
	 * The service's list is shuffled again only when this side has no list or the two lists hold
	 * different tracks. A toast appears only for non-empty text; the options menu paths pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;

		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !currentPlaylist.hasSameTracks(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getSharedPreferences("com.lanvetix.anyar.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and unknown modes show the plain icon with the off tint. ONE_TRACK shows the repeat-one
	 * icon and ALL_TRACKS the plain icon, and both use the on tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on this list, stores it under REPEAT_MODE for
	 * loadRepeatMode, updates the indicator and shows an optional toast, as setShuffleMode does.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.lanvetix.anyar.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back presses
	 * and outside taps reach the cancel listener instead.
	 */
	private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(title)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * display_pause needs both the playing flag and the service holding this list's source, so a
	 * service playing another list shows Play here. Exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Display the Pause button if we are currently playing, or the Play button otherwise.
		boolean display_pause = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (display_pause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (display_pause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and the file at the path
	 * the service gives for that uri exists on disk.
	 */
	private boolean isCachedFile(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * True for any non-null uri other than lastBadHtml; null gives false. For example, after the
	 * stream with uri A came back empty, A gives false and its fetch is skipped, while uri B gives
	 * true.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean result = false;

		if ((uri != null) && !uri.equals(lastBadHtml)) {
			result = true;
		}

		return result;
	}

	/**
	 * Stores the pending action, explains the need, and on OK opens the system screen for
	 * modifying system settings for this package. The return lands in onActivityResult under
	 * WRITE_SETTINGS_PERMISSION, which continues to the storage permission step.
	 */
	private void requestWriteSettingsPermission(int permission_request, int listIndex) {
		pendingRequestCode = permission_request;
		pendingTrackIndex = listIndex;
		// Open the Settings screen for this app so that the user can grant the
		// "modify system settings" permission.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					// Reset pending status.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.lanvetix.anyar"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
					break;
				default:
					// Reset pending status.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Reset pending status.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Takes over the current track and playback state from the playlist in the Service, then hands the new playlist to it.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.syncState();

				// When the service's list differs from this activity's list, a new list from
				// another source is refused. The method returns without handing it over, so the
				// service keeps playing its own list.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.hasSameSource(newPlaylist)) {
						return;
					}

					// The service index is trusted only while it still points at the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// as an item and then by uri, and the index is -1 when there is no current
					// item.
					int serviceIndex = servicePlaylist.getCurrentIndex();

					if ((serviceIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							serviceIndex = newPlaylist.indexOf(currentItem);

							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}

					// An invalid index, such as -1 when the item is not found, leaves the new
					// list's own current index in place.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}

				// Copy the playback state from the Service so we know if it was paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// This is also reached when the service has no playlist yet, which simply installs the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * One Toast is reused and its text replaced, so quick repeated actions update the message on
	 * screen instead of queueing several toasts.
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
	 * An accentColor of -1 takes the active tint from the toolbar theme's primary text color, and
	 * keeps the previous value when that theme attribute is missing; any other value is used
	 * directly. The inactive tint is the toolbar theme's secondary text color derived from the
	 * active one, or the active tint itself when there is no toolbar theme.
	 */
	private void applyThemeColors(int accentColor) {
		int toolbarTheme;

		// Set the theme or colors.
		if (accentColor == -1) {
			toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = accentColor;
		}

		inactiveColor = activeColor;

		toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imageView;
		TextView textView;

		// Re-apply theme-dependent color filters.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateModeIndicators later tints them
		// again according to each mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and telephony for ringtones. Each failure shows its own long toast. Only then
	 * is SetRingtoneService started with the item, the playlist folder and the RingtoneManager
	 * type, and its answer is broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int listIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get the list item that the user selected.
                AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Use a service to set the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanvetix.anyar.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanvetix.anyar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanvetix.anyar.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * The view is looked up on first use and then cached; onStop does not clear this one.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the index, then reads the item through the adapter, so nothing plays before
	 * refreshList has created one. The service gets this list and a play intent carrying the
	 * index. titleView is dropped so that updateSeekBar reads the now-playing title again. If the
	 * service is not bound yet, the same intent is used to bind, and onServiceConnected then
	 * updates the controls.
	 */
	private void playTrackAt(int index) {
        // Select the new item as our current track.
        if (playlist != null) playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if ((audioItem != null) && (audioService != null)) {
			// Add our playlist to the Service, then start playing.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Pass the index of the selected item.
			intent.putExtra("com.lanvetix.anyar.extra.TRACK_INDEX", index);
			startService(intent);
			// Reset titleView to track the current song.
			titleView = null;

			// Bind to the Service so its status will be rebroadcast to our BroadcastReceiver.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * titleView is looked up again after playTrackAt or onStop has set it to null.
	 */
	private void setTitleText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Starts a full rebuild. A Playlist carrying the folder, AUTOMATIC type, stored modes and this
	 * class name is published as the manager's current playlist. The intent names the four track
	 * resource arrays and asks for a save afterwards. The manager answers with PLAYLIST_EXPANDED,
	 * or with an ERROR carrying ERROR_EXPANDING, and the refresh spinner shows until then.
	 */
	void expandPlaylist() {
		Intent intent = new Intent("com.lanvetix.anyar.Audio291006.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio291006_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio291006/playlist_773901_647135_291006";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio291006_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291006_track_files);
		intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291006_track_titles);
		intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291006_track_descriptions);
		intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291006_track_types);
		intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Send the Intent to the Service.
		startService(intent);

		// Notify the user that we are expanding the list.
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter around the current playlist, and later calls swap the
	 * playlist into it; the list then scrolls back to the row savePlaylistPosition stored. A
	 * pending start plays track 0 only when the service is stopped, or is paused on another list,
	 * so a session of this list is not restarted.
	 */
	void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291006));
		} else {
			// Get the adapter and replace its Playlist.
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Get the last used list position.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			// Scroll to the previous list position.
			final int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If we're supposed to start playing our Playlist, but our playlist is not the same
		// one that's currently playing, then start playing.
		if (refreshPending && (playlist != null) && (audioService != null)) {
			boolean isSameAsService = playlist.hasSameSource(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && (!isSameAsService))) {
				playTrackAt(0);
			}

			refreshPending = false;
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared AudioActivity preferences, with OFF as the default. The
	 * stored name must be a RepeatMode constant, because valueOf throws IllegalArgumentException
	 * otherwise. The playlist, then the service, is consulted only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.lanvetix.anyar.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Works like loadRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default; an unknown
	 * stored name also throws from valueOf.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.lanvetix.anyar.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Stores the first fully visible row plus the playback state name and current index of the
	 * playlist. It writes them to this activity's private preferences from getPreferences, apart
	 * from the shared mode file; refreshList scrolls back using listIndex.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition() returns -1 if there are no Views.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				// Save the current list position.
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist from the same source as this one, whether it is
	 * playing, paused or stopped. Most control updates and every AudioServiceReceiver action
	 * depend on it.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && (playlist != null && (playlist.hasSameSource(audioService.getPlaylist()))));
	}

	/**
	 * Before Build.VERSION_CODES.M there is no separate write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Also forces the time visible, since blinking can stop during its hidden phase.
	 */
	private void stopBlinking() {
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null
	 * manager counts as telephony.
	 */
	private boolean hasTelephony() {
		boolean retval = false;
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Devices without a telephony service return null or PHONE_TYPE_NONE.
		if ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			retval = true;
		}

		return retval;
	}

	/**
	 * If the menu is not built yet, the request is remembered in progressWhenReady and
	 * onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request too, so a later menu build does not start a spinner for
	 * work that has finished.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressWhenReady = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the seek bar on each call, since onStop clears the field. It is disabled unless the
	 * service holds this list. When the service is prepared, the maximum becomes the duration, in
	 * the same units as getPosition, and both time labels are set, with -1 shown as 0:00. A
	 * playing service then starts the one-second progressUpdater chain.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				// Check if there's a track to seek to.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position == -1) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

					int duration = audioService.getDuration();

					if (duration == -1) {
						setTotalTimeText("0:00");
					} else {
						setTotalTimeText(TimeFormatter.format(duration));
					}

					// Update the seekBar after a second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags act. They seek the service when this list is loaded there, and
				// the time label follows the thumb either way. Calls to setProgress from code pass
				// fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static current-playlist slot before sending
	 * SAVE, so the service saves exactly this object; the receiver ignores the PLAYLIST_SAVED
	 * reply.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lanvetix.anyar.Audio291006.PlaylistManager.action.SAVE", null, this,
				Audio291006_PlaylistManager.class);
		intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Share the currently-loaded playlist with the PlaylistManager service.
		Audio291006_PlaylistManager.setCurrentPlaylist(playlist);
		// Send the Intent to the Service.
		startService(intent);
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Reads both modes from preferences, so the indicators match what the menu and the next toggle
	 * will use.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	/**
	 * The group id names the action and the item id carries the list index, which
	 * onContextItemSelected reads back. The info entry appears only for a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_MENU_GROUP, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(RINGTONE_MENU_GROUP, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(NOTIFICATION_MENU_GROUP, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(ALARM_MENU_GROUP, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(SHARE_MENU_GROUP, index, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio291006_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static helper with the material style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the system settings screen, if writing is now allowed and an action is
	 * pending, the flow continues into the storage permission step with the same group and index.
	 * Otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Reset pending status.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the music control buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int clicked_id = view.getId();

		// Play restarts the service at this list's current index, or at 0 without a playlist, and
		// always sends a player type of 0.
		if (clicked_id == R.id.play) {
			// Add our playlist to the Service, then start playing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Pass the index of the selected item.
				intent.putExtra("com.lanvetix.anyar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				// Pass the type of player we are to use.
				intent.putExtra("com.lanvetix.anyar.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (clicked_id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (clicked_id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (clicked_id == R.id.prev) {
			// If we're playing, have the service go to the previous track. Otherwise,
			// just select the previous track in our playlist without starting to play.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (clicked_id == R.id.next) {
			// If we're playing, have the service go to the next track. Otherwise,
			// just select the next track in our playlist without starting to play.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (clicked_id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes, going by the stored value rather than by the
			// indicator.
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (clicked_id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode repeatMode = loadRepeatMode();

			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the list index set by onCreateTrackContextMenu, and an id of -1 goes straight
	 * to super. Handled groups return true, and unknown groups also go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		// Only handle items that carry a valid list index.
		if (index != -1) {
			switch (item.getGroupId()) {
			// Sound actions first need the write-settings grant, then storage permission through
			// handleStoragePermission, which finally calls setAsRingtoneOrSound.
			case RINGTONE_MENU_GROUP:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(RINGTONE_MENU_GROUP, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_MENU_GROUP, index);
					}
				}
				break;
			case NOTIFICATION_MENU_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(NOTIFICATION_MENU_GROUP, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, index);
					}
				}
				break;
			case ALARM_MENU_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(ALARM_MENU_GROUP, index);
					} else {
						requestWriteSettingsPermission(ALARM_MENU_GROUP, index);
					}
				}
				break;
			case SHARE_MENU_GROUP:
				if (shareEnabled) {
					Intent intent;

					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null) {
							// The item's own text is shared through a plain-text ACTION_SEND
							// intent; a missing item or playlist shows an error toast and sends
							// nothing.
							String text = buildNowPlayingText(track);
							String textToShare = text.length() == 0
									? getString(R.string.listening_to, ColorUtils.getAppName(this, themeResId)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, textToShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case TRACK_INFO_MENU_GROUP:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						// Only the item is recorded here. Showing DIALOG_LOADING runs
						// onPrepareDialog, which starts the matching fetch task.
						pendingTrackInfoItem = track;
						showDialog(DIALOG_LOADING);
					}
				}
				break;
			case CACHE_DOWNLOAD_MENU_GROUP:
				// Start the download and autoplay.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					// Only cacheable, non-live items download. A bound cache service is called
					// directly; otherwise AudioCacheService is started with a DOWNLOAD intent.
					// Autoplay is true here, and the queue group below passes false.
					if ((track != null) && track.isCacheable() && !track.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(track.uri, false, true);
						} else {
							Intent intent = new Intent("com.lanvetix.anyar.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", track.uri);
							intent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case CACHE_QUEUE_MENU_GROUP:
				// Start the download but don't autoplay.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if ((track != null) && track.isCacheable() && !track.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(track.uri, false, false);
						} else {
							Intent intent = new Intent("com.lanvetix.anyar.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", track.uri);
							intent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancel needs a bound cache service; without one nothing happens.
			case CACHE_CANCEL_MENU_GROUP:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Both play groups start the chosen index through playTrackAt.
			case PLAY_MENU_GROUP:
				{
					playTrackAt(index);
				}
				break;
			case PLAY_RANDOM_MENU_GROUP:
				{
					playTrackAt(index);
				}
				break;
			case PAUSE_MENU_GROUP:
				{
					// Pause and stop act only when the service holds this list and the index is
					// its current track, so picking another row leaves playback alone.
					if ((audioService != null) && (playlist != null)) {
						boolean currentlyPlaying = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

						if (currentlyPlaying) {
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case STOP_MENU_GROUP:
				{
					if ((audioService != null) && (playlist != null)) {
						boolean currentlyPlaying = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

						if (currentlyPlaying) {
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case RESET_ITEM_MENU_GROUP:
				if ((audioService != null) && (playlist != null)) {
					boolean notify;
					// Reset rewinds a current track in the service and clears its saved progress.
					// For other rows only the saved progress is cleared, which needs the cache
					// service. The rows are redrawn whenever something changed.
					boolean currentlyPlaying = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					if (currentlyPlaying) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						// Reset the position of the current service item.
						audioService.seekTo(0);

						// Reset the persisted position of this item.
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}

						notify = true;
					} else if (cacheService != null) {
						// Only reset the persisted position of this item.
						cacheService.setItemProgress(playlist.getUri(index), 0);
						notify = true;
					} else {
						notify = false;
					}

					if (notify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CACHE_DELETE_MENU_GROUP:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						if (cacheService != null) {
							// Delete goes to the bound cache service or, when it is unbound, to
							// AudioCacheService through a DELETE intent.
							cacheService.deleteItem(track.uri);
						} else {
							Intent intent = new Intent("com.lanvetix.anyar.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the activity is first created. This method is passed a Bundle object containing the activity's previous state, if that state was captured. Otherwise it is null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio291006_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// The controls are inflated from a stub. With NO_ID as the inflated id, the inflated root
		// keeps the id from its own layout file.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause, previous, next, shuffle and repeat all route to onClick; missing views are
		// skipped.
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

		ImageButton button;

		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// recyclerView is used without a null check here, in playTrackAt and in onClick, so the
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Changes in content do not change the layout size of the RecyclerView.
		recyclerView.setHasFixedSize(true);

		// Use a LinearLayoutManager.
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (themeResId == -1) {
			themeResId = ColorUtils.getThemeColor(this);
		}

		boolean needNewTrackInfo;

		// Restores the info dialog state, the last failed stream, the title and the refresh flags.
		// needNewTrackInfo is true when a fetch was pending or the dialog was open.
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needNewTrackInfo = (pendingTrackInfoItem != null) ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			needNewTrackInfo = false;
		}

		refreshPending = false;

        // If our playlist is already being loaded or expanded by Audio291006_PlaylistManager, then just let it finish.
        if (!Audio291006_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, expandability is computed again from the track type and
			// file arrays.
			playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio291006_track_types, R.array.Audio291006_track_files);

			// A maximum age of a day is used unless track info was showing or being fetched.
			if (playlistExpandable) {
				// The refresh action is kept for expandable lists.
				needRefresh = true;
                // refreshList will be called when the PlaylistManager reports the Playlist as loaded.
				loadPlaylist((!showingTrackInfo && !needNewTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
                // Construct a Playlist from the track resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable list is built in place from the four resource arrays with the
				// stored modes, and shown at once without waiting for any service.
				expander.folder = "Audio291006/playlist_773901_647135_291006";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio291006_track_files,
						R.array.Audio291006_track_titles, R.array.Audio291006_track_descriptions,
						R.array.Audio291006_track_types);
				tracksExpander.type = Playlist.PlaylistType.AUTOMATIC;
				tracksExpander.shuffleMode = loadShuffleMode();
				tracksExpander.repeatMode = loadRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();

				playlist = tracksExpander.build();

				refreshList();
			}
		} else {
			// While the manager is busy, a fresh start still computes the flags, whereas a
			// recreated activity keeps the restored ones. The spinner is shown again if expansion
			// is under way.
			if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio291006_track_types, R.array.Audio291006_track_files);
			}
			if (Audio291006_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Make the hardware volume buttons just work for this Activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// Initially use the theme hue, but update when we know the toolbar swatch hue.
		applyThemeColors(-1);
	}

	/**
	 * Builds each managed dialog once. removeDialog elsewhere discards a dialog, so the next
	 * showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
		.setView(trackInfoView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showingTrackInfo = false;
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showingTrackInfo = false;
			}
		});

			dialog = builder.create();

			break;
		case DIALOG_LOADING: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner aborts the running fetch and discards the dialog, so a
				// later request starts from a fresh dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// If the track info task is currently running, cancel it.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_LOADING);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Builds the menu from audio_list_options_menu. Share is pinned to the action bar with its
	 * icon, or removed. Refresh is kept only when needRefresh is set, and then a spinner request
	 * recorded by showRefreshAction is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the Share action in the Action Bar, or remove it.
		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show/hide the Refresh action if our list is/is not expandable.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running info fetch and drops the pending item and the service reference held by
	 * the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel the running track info task.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

        pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Picks the share text in this order: the service's now-playing text when it is prepared,
	 * unless that is the no-track string, plus a shareable uri. Next comes the playlist's current
	 * item through buildNowPlayingText, and last a message naming the app.
	 */
	private void shareNowPlayingText() {
		String textToShare = "";

		// Use a status-like "Listening to..." message.
		if ((audioService != null) && audioService.isPrepared()) {
			// audioService.getNowPlayingText() returns the uri if the track has no title.
			String title = audioService.getNowPlayingText();

			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
				textToShare = getString(R.string.listening_to, title);
			}

			// Append the live stream URL, if any.
			AudioItem audioItem = audioService.getCurrentItem();

			if ((audioItem != null) && audioItem.hasShareableUri()) {
				if (textToShare.length() > 0) {
					textToShare += " ";
				}

				textToShare += audioItem.uri;
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			textToShare = buildNowPlayingText(playlist.getCurrentItem());
		}

		// Use an application-based default message if needed.
		if (textToShare.length() == 0) {
			textToShare = getString(R.string.listening_to, ColorUtils.getAppName(this, themeResId));
		}

		// Create an Intent that can be used to share text.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);

		startActivity(intent);
	}

	/**
	 * Refresh saves the list position before expanding, so the rows return there afterwards. The
	 * repeat choices need a playlist, and stop sends the stop action when the service is bound.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Handle item selection.
		switch (item.getItemId()) {
		// This entry only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();

				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.share:
			shareNowPlayingText();
			result = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			// Stop if playing.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			result = true;
			break;
		default:
			break;
		}

		return (result || super.onOptionsItemSelected(item));
	}

	/**
	 * The position is saved on every pause, so refreshList can scroll back after recreation or a
	 * refresh.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Store the list position so we know where to return to.
		savePlaylistPosition();

		configChanging = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills five sections, hiding
	 * the heading, divider and text of any section whose value is empty. For the loading dialog it
	 * starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && (trackInfoView != null)) {
				// An empty title shows the track_has_no_title text instead of hiding the section.
				TextView trackInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleTextView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						trackInfoTitleTextView.setText(trackInfoTitle);
					} else {
						trackInfoTitleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistTextView != null) {
						trackInfoArtistTextView.setText(trackInfoArtist);
						trackInfoArtistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (trackInfoArtistTextView != null) {
						trackInfoArtistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumTextView != null) {
						trackInfoAlbumTextView.setText(trackInfoAlbum);
						trackInfoAlbumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (trackInfoAlbumTextView != null) {
						trackInfoAlbumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearTextView != null) {
						trackInfoYearTextView.setText(trackInfoYear);
						trackInfoYearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (trackInfoYearTextView != null) {
						trackInfoYearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastTextView != null) {
						trackInfoShoutcastTextView.setText(trackInfoShoutcast);
						trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastTextView != null) {
						trackInfoShoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionTextView != null) {
						trackInfoDescriptionTextView.setText(trackInfoDescription);
						trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after layout, when the scroll view
						// knows its content height; infoScrollY holds the restored value or 0.
						final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionTextView != null) {
						trackInfoDescriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_LOADING: {
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				// A live stream is fetched by uri unless that uri already came back empty, in
				// which case the empty info is shown at once.
				if (item.trackType.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;

						ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								// Remember a stream without Shoutcast info so it is not fetched again.
								if ((info == null) || (info == ShoutcastInfo.empty())) {
									lastBadHtml = item.uri;
								}

								showShoutcastTrackInfo(item, info);
							}
						});

						// Stored so that cancelling the spinner or onDestroy can cancel the task.
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						// This stream is already known to have no Shoutcast info.
						showShoutcastTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Files and assets read their tags through this listener. The result is posted
					// to the main thread, and when info is null each tag falls back to the item
					// title or an empty string.
					pendingTrackInfoItem = item;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// Lastly, display the Track Info.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_LOADING);

										trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0))
												? info.title : item.title;
										trackInfoArtist = (info != null) ? info.artist : "";
										trackInfoAlbum = (info != null) ? info.album : "";
										trackInfoYear = (info != null) ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										// Reset some variables before showing the Dialog.
										infoScrollY = 0;
										showingTrackInfo = true;

										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					// For local assets, read the file through a file descriptor.
					if (item.isAsset()) {
						// Asset items are opened from the app assets under the playlist folder.
						// Folder f and uri a.mp3 give f/a.mp3; a null or empty folder gives a.mp3.
						AssetInfoTask fetchTask = new AssetInfoTask(listener);
						trackInfoTask = fetchTask;

						try {
							String folder = playlist.folder;
							String relativePathTofile =
									folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;

							fetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePathTofile)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// Show the basic info that's available from the item.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_LOADING);
										setTrackInfo(item, ShoutcastInfo.empty());

										infoScrollY = 0;
										showingTrackInfo = true;

										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Other items pass their uri to FileInfoTask.
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item, the spinner is removed at once.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_LOADING);
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
	 * repeat modes; an unknown repeat mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle and repeat modes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int destinationItem;

				switch (repeatMode) {
				case OFF:
					destinationItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					destinationItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					destinationItem = R.id.repeat_mode_all;
					break;
				default:
					destinationItem = R.id.repeat_mode_off;
					break;
				}

				MenuItem checkedItem = subMenu.findItem(destinationItem);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * grantResults can be empty when the request is interrupted, so the length is checked first.
	 * The pending values are reset for every request code, including codes passed
	 * to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_MENU_GROUP:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The index comes from pendingTrackIndex, which was stored before the request.
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_MENU_GROUP:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_MENU_GROUP:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reset pending status.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
        super.onRestart();

		// For expandable lists, a manager whose last status was EXPANDED is asked to expand again,
		// and SAVED reloads the file with a one-day maximum age. Other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio291006_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror the reads in onCreate. The info dialog's scroll offset is read from the live
	 * view only while the dialog shows; otherwise it is not stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds both services once per start, with START as the player intent's action and player
		// type 0. bindRequested is set first, so a repeated onStart before the connection arrives
		// does not bind again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Bind to the Audio Service.
			Intent intent = new Intent("com.lanvetix.anyar.audio.action.START", null, this, AudioService.class);
			// Pass the type of player we are to use.
			intent.putExtra("com.lanvetix.anyar.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.lanvetix.anyar.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register our BroadcastReceivers for status info.
		if (audioReceiver == null) {
			// Each receiver is registered only while its field is null, and onStop unregisters it
			// and sets the field back to null, so every start registers it exactly once.
			IntentFilter intentFilter = new IntentFilter("com.lanvetix.anyar.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanvetix.anyar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanvetix.anyar.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanvetix.anyar.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanvetix.anyar.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanvetix.anyar.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lanvetix.anyar.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// The seek bar state is refreshed now; if the service is not connected yet,
		// onServiceConnected does it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save only when the PlaylistManager is not already saving or expanding.
		if (playlistExpandable && !Audio291006_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancels the cache sync so that it stops touching the rows once the activity leaves the
		// screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the Audio Service.
		if (bindRequested) {
			// Both connections are unbound together, because onStart binds them together under the
			// same flag.
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release resources.
		titleView = null;
		// Dropping these views makes updateSeekBar and setTitleText look them up again on the next
		// start, and hideRefreshAction also clears any deferred spinner request.
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// A swatch of -1 leaves the controls' background unchanged, but the text color still goes
		// to applyThemeColors, where -1 selects the theme default.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.lanvetix.anyar.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lanvetix.anyar.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Reacts to PlaylistManager results while the activity is started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the Service only if the Service has no other playlist.
				boolean updateService = true;

				// This is decided before the new list replaces the field. The service is skipped
				// when it is absent, or when it holds a list from a source other than this
				// activity's previous list.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameSource(playlist))) {
					updateService = false;
				}

				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				// The manager hands the result over through its static current playlist, and the
				// stored modes override whatever modes the loaded list carried.
				Playlist loadedPlaylist = Audio291006_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Resave the playlist.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateSeekBar();

					// Blinking resumes when the service is paused on this list.
					if ((audioService != null) && isPlaylistPlaying()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a full expansion.
				expandPlaylist();
			} else if ("com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion results are applied like a load but without a resave, since the expand
				// intent already asked the manager to save after expanding.
				boolean updateService = true;

				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameSource(playlist))) {
					updateService = false;
				}

				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio291006_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// Stop displaying the Refresh action since expanding has finished.
				hideRefreshAction();
			} else if (!"com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach here, and SAVED is ignored. The STATUS extra must
				// name a PlaylistStatus constant, and only ERROR_EXPANDING ends the spinner.
				String statusValue = intent.getStringExtra("com.lanvetix.anyar.PlaylistManager.extra.STATUS");

				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status) {
					case ERROR_EXPANDING:
						// Stop displaying the Refresh action since expanding has finished.
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Mirrors AudioService broadcasts into the controls; every action is ignored unless the
	 * service holds this list's source.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlaylistPlaying()) {
				if ("com.lanvetix.anyar.broadcast.STATE_CHANGED".equals(action)) {
					String stateValue = intent.getStringExtra("com.lanvetix.anyar.extra.STATE");

					switch (AudioService.PlaybackState.valueOf(stateValue)) {
					// Preparing shows the new title and the Pause button, and rewinds the time
					// display before the track starts.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Stopped resets the seek bar, shows Play and ends any blinking.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear the title unless it already shows "No Track".
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						// Playing runs updateSeekBar again, which sets the duration and restarts
						// the once-a-second updater.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}

					// After any state change the rows are redrawn and the cache sync runs again,
					// so the cache marks follow playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					checkCache();
				} else if ("com.lanvetix.anyar.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are ignored while seekBar is null, as between onStop and
					// the next updateSeekBar.
					if (seekBar != null) {
						// Update the SeekBar position.
						int position = intent.getIntExtra("com.lanvetix.anyar.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.lanvetix.anyar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.lanvetix.anyar.extra.NOW_PLAYING_TEXT");

					// Empty text means "No Track"; while stopped the title is cleared instead.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}

					setTitleText(nowPlayingText);
				} else if (!"com.lanvetix.anyar.broadcast.TRACK_CHANGED".equals(action)
						&& "com.lanvetix.anyar.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED is ignored, and an ERROR shows its message as the title when
					// one is present.
					String errorMessage = intent.getStringExtra("com.lanvetix.anyar.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and with playback on a background thread, then
	 * redraws the rows on the main thread when any entry changed. It makes a full pass when the
	 * audio service is known and a lighter check of downloaded files otherwise, and each loop
	 * stops early once cancelled.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		Audio291006 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean listChanged = false;

			// Make sure we still have a playlist and a Cache service.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// The settings are read once per run, so every item in the pass uses the same
				// values.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();

				// See if the playlist is loaded by the Service.
				if (activity.audioService != null) {
					boolean matchesPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
					// When the Service holds another playlist, AudioItem.empty() stands in for the
					// current track, so isSameTrack() below finds no current track in this list.
					final AudioItem currentTrack = (matchesPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {
									// Keep a downloaded item only while caching is enabled and its file exists.
									if ((!cacheEnabled) || !activity.isCachedFile(uri)) {
										// A downloaded entry keeps its mark only while
										// caching is enabled and the cached file still exists on
										// disk.
										activity.cacheService.setItemDownloaded(uri, false);
										listChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Resume queued downloads.
								if (queueingEnabled && (state == CacheItem.CacheState.QUEUED)) {
									// When auto-download is on, queued entries are submitted again
									// without autoplay, and only for cacheable, non-live items.
									if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
										activity.cacheService.downloadItem(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// An item marked as playing or streaming that is not the current track is stopped.
									if (!matchesPlaylist || !isCurrentTrack) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

										listChanged = true;
									}
								}
							}

							// Mark the current track as playing, streaming or paused.
							if (matchesPlaylist && isCurrentTrack) {
								// The current track's mark is written on every pass while the
								// service plays or pauses this list, and it always sets
								// listChanged, so each such run redraws the rows.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);

										listChanged = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

										listChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

									listChanged = true;
								}
							}
						}
					}
				} else {
					// The service is not running, so only check whether cached items are gone.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							// Without a Service, the scan only clears downloaded entries whose file
							// is gone or whose caching is disabled.
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.isCachedFile(uri))) {
								activity.cacheService.setItemDownloaded(uri, false);
								listChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(listChanged);
		}

		@Override
		protected void onPostExecute(Boolean listChanged) {
			// No redraw happens after cancellation or once the list view is gone.
			if (!isCancelled() && listChanged.booleanValue() && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
