/*
 * Drives an audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView,
 * binds to AudioService and AudioCacheService, and relays play, pause, seek, shuffle and repeat
 * choices to the audio service. Loading, expanding and saving go through intents to
 * Audio290996_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * that is synced with the service and redrawn. AudioServiceReceiver turns service broadcasts into
 * seek bar, title and button updates, then starts a CacheSyncTask that aligns per-track cache
 * states. Shuffle and repeat modes persist in shared preferences and are read back through
 * getShuffleMode and getRepeatMode, while row context menus lead to sound setting behind
 * permission prompts, sharing and a track info dialog filled by background lookups.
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
 * Audio screen that lists the tracks of its playlist and controls the audio service.
 */
public class Audio290996 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    private static boolean sHandlesPlaylistMode = true;

    /**
     * One helper shared by every instance of the class; isParentReachable delegates to it with the
     * "material" argument.
     */
    private static AndromoActivity.AndromoHelper parentHelper = new AndromoActivity.AndromoHelper();

    /**
     * Background color from the last toolbar swatch whose background was not -1;
     * onToolbarSwatchReady paints the music controls strip with it.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and the
     * Stopped and now-playing handlers compare it with the no_track string to decide whether the
     * title should be blanked.
     */
    private String statusText;

    /**
     * Set only by audioServiceConnection and cleared in onDestroy, so it stays null until the bind
     * completes; clicks, menus and receivers check it for null because they can run before that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection connects; the download and delete actions in the context
     * menu send intents to AudioCacheService instead while it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Latest CacheSyncTask started by syncCache; onStop cancels it so a sync does not keep working
     * on the activity after it stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track info dialog, inflated by onCreateDialog for id 2; onPrepareDialog fills
     * its views and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * restored in onCreate and reapplied by a posted scrollTo in onPrepareDialog; every new lookup
     * result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of dialog 2. Null or empty sections are hidden by onPrepareDialog. All
     * of them are written to the saved state, so a recreated activity can show the same dialog
     * again without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while progress dialog 3 is up. Context menu group 6 sets
     * it, onPrepareDialog reads it to start the lookup, and a result, a failure or a cancel clears
     * it. It is parcelled into the saved state, and a non-null value there makes onCreate pass a
     * max age of 0 to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup task currently running for dialog 3, or null; it is cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    InfoLoaderTask trackInfoTask;
    /**
     * URI of the last live stream whose ShoutcastInfoTask returned null. onPrepareDialog skips the
     * query when that same URI is asked for again and shows the dialog with empty stream info
     * instead.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's track arrays. When true the playlist comes
     * from Audio290996_PlaylistManager through load, expand and save; when false onCreate builds
     * it straight from the resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts playback at track 0 and
     * then clears it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean stoppedByRetain;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item found in onCreateOptionsMenu when needRefreshAction is set, otherwise
     * null; startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
     * the animation later; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
     * and restores it from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be visible; its OK button and cancel
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Local playlist. It may be replaced by the service's own object on connection when the
     * sources match, or by the playlist the manager publishes after a load or expansion, so code
     * reads the field each time instead of keeping a copy.
     */
    private Playlist playlist;

    private CacheSession cacheSession;

    /**
     * Views looked up lazily. onStop nulls seekBar and trackTitleView so they are found again on
     * the next start, and playTrack nulls trackTitleView so updateSeekBar refreshes the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Play and pause buttons, looked up once; updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from ColorUtils.getThemeColor; the share actions pass it when
     * asking for the app name.
     */
    int themeColor = -1;

    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It
     * doubles as the permission request code, which lets onRequestPermissionsResult map the answer
     * back to a RingtoneManager type.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist row waiting for the same permission flow, -1 when none; it is reset together with
     * pendingSoundType on every outcome.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast instead of
     * queueing another one.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and text, kept at this initial value until applyThemeColors sets it
     * from the toolbar theme or a swatch.
     */
    private int textColor = -0x20000001;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from textColor.
     */
    private int iconColor = -0x20000001;

    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is asked for until onStop. It keeps onStart from binding twice
     * and tells onStop to call unbindService even when the connection never completed.
     */
    private boolean serviceBinding = false;

    /**
     * Switches for the row menu entries and the share action; the row entries are checked both
     * when building the menu and when handling a selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blink: true means the next blink step makes the current time visible.
     */
    private boolean blinkVisible = false;

    /**
     * Created along with the activity, so posted work runs on the main thread; lookup results go
     * through it before any dialog is touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it decides which playlist object the screen and the
     * service share, then refreshes the seek bar and both mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service in serviceReference; the cast expects the bound
            // service to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update UI
            updateSeekBar();
            // A service already paused when the screen attaches gets the blinking time display at
            // once, without waiting for the next Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Three outcomes: a service playlist with the same source is adopted so both sides
            // hold one object; a missing or empty service playlist is replaced by ours; a
            // non-empty playlist from another source is left alone and the two stay separate.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameSource(servicePlaylist)) {
                        // Use the same playlist object as the running service
                        playlist = servicePlaylist;
                        // Every hand-off to the service in this class clears its error count, and
                        // most also turn auto resume off.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // A refresh that arrived before the bind plays its first track now that the
                // service is available.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are drawn from the saved preferences, not from the service, so they
            // match what getShuffleMode and getRepeatMode report elsewhere.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it loads this screen's cache index file and
     * starts a cache sync so row states match the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // loadCache runs before syncCache, so the sync reads the states stored in this file.
            audioCacheService.loadCache("Audio290996_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The session is dropped with the connection, while audioCacheService keeps its
            // reference.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Starts a CacheSyncTask, which brings the cache states in line with the audio service, once
     * the cache service is bound.
     */
    private void syncCache() {
        if (audioCacheService != null) {
            // An AsyncTask instance runs once, so each sync needs a new task; the task reads the
            // activity through its activity field, which must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Blinks the current time while playback is paused
    private BlinkHelper blinkHelper = new BlinkHelper(
        new Runnable() {
            // BlinkHelper drives this runnable; each run flips currentTimeView between visible and
            // invisible. The Preparing, Stopped and Playing handlers stop the blink and force the
            // view back to visible.
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // Invert visible status
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Ticks the seek bar and current time once a second. It reposts itself only while the service
     * reports playing, so the ticking ends by itself after a pause or stop, and updateSeekBar
     * starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known, so the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Re-run every second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then a bracket with whichever of artist, album
     * and year are non-empty joined by ", ", then the URI if the item allows sharing it. Title
     * "Intro" with artist "Band" and album "Live" gives "Intro (Band, Live)"; with only album
     * "Live" it gives "Intro (Live)". Without a title only the URI is used, and a null item or one
     * without URI gives an empty part. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description;
        if (item != null) {
            description = item.title;
            if (description != null
                    && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist
                        || hasAlbum
                        || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // The URI follows after a space only when hasShareableUri allows it, e.g. "Intro
                // (Band)" then a space and the URI.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null
                        && url.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Storage permission step of setting a sound; callers pass type 1, 2 or 3 and a row. If the
     * permission is missing, either a rationale dialog runs first or the system request goes out
     * at once, with the type as request code so onRequestPermissionsResult can resume. If it is
     * already granted, setAsSound runs now and the pending pair is cleared.
     */
    private void requestSoundPermission(int type, int trackIndex) {
        // Stored first so both the dialog listener and the permission callback can recover the
        // request later.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        // See if the storage permission is already available
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result will be received in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio290996.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, drops the pending request so a
                                // later permission result cannot act on it.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button is handled like declining.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // The numbering matches the context menu groups: 1 ringtone, 2 notification, 3
                // alarm; any other value does nothing but clear the pending pair.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio290996_PlaylistManager to load the playlist saved in Audio290996_playlist.json,
     * passing the oldest acceptable age in milliseconds. The outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver; callers pass 0 or 86,400,000,
     * which is one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lanvetix.anyar.Audio290996.PlaylistManager.action.LOAD", null,
                this,
                Audio290996_PlaylistManager.class);
        intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", "Audio290996_playlist.json");
        intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Stream info, when present, puts the current song
     * below the item title after a blank line and builds a five-line block: online or offline,
     * current and unique listeners, peak, maximum and bitrate. Without it only the item title and
     * description remain, and artist, album and year are blanked in both cases.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The comparison with ShoutcastInfo.empty() is by reference; onPrepareDialog passes that
        // call's value when it skips a lookup.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A serverStatus of 0 shows offline, any other value online.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.serverStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a live stream lookup. The task and pending item are cleared at once, then the
     * dialog work is posted to handler so callers on any thread can use it: progress dialog 3 is
     * removed, the fields filled, the scroll reset and dialog 2 shown, which makes onPrepareDialog
     * lay out the text.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Shuffle on tints the indicator with textColor, while sequential and any other value set the
     * shuffle icon and tint it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
     * indicator, saves the mode under PLAYLIST_MODE and shows the optional message. Turning
     * shuffle on reorders the local playlist right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when there is no local playlist or
            // hasSameTracks reports different tracks, so tracks the local step already reordered
            // are not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The same preferences file and keys are read by getShuffleMode and getRepeatMode; commit
        // writes synchronously so a following read sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.lanvetix.anyar.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in iconColor, ONE_TRACK swaps in the repeat-one icon, and
     * ALL_TRACKS keeps the plain icon; both active modes end up in textColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, redraws the indicator and saves
     * it under REPEAT_MODE. Options menu choices pass a null message, so no toast appears for
     * them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.lanvetix.anyar.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissal with back or outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is reported and the service is on this playlist; a
     * service playing another playlist leaves the play button visible here. Both buttons are
     * looked up on first use.
     */
    private void updatePlayPauseButtons(boolean currentlyPlaying) {
        // Play-pause buttons show/hide
        boolean setPlaying = false;
        if (currentlyPlaying && isServicePlayingPlaylist()) {
            setPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the cache service maps it to; CacheSyncTask uses it to clear stale downloaded flags.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null
                && url != null
                && url.length() > 0
                && new File(audioCacheService.getItemPath(url)).exists();
    }

    /**
     * A null URL counts as not different, so onPrepareDialog skips the lookup for it.
     */
    private boolean isDifferentHtml(String url) {
        return (url != null
                && !url.equals(lastBadHtml));
    }

    /**
     * Write-settings step of setting a sound, used when the app may not write system settings. It
     * stores the request, asks for confirmation, and on OK opens the system write-settings screen
     * for this package with request code 50; onActivityResult then resumes with
     * requestSoundPermission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Show Android's Manage Write Settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanvetix.anyar"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Aligns a newly arrived playlist with the service before handing it over. When the service
     * holds a different object from the same source, the new playlist's current index is moved to
     * the service's track; from another source the method returns without touching the service.
     * Otherwise the playback state is copied and the playlist given to the service.
     */
    private void syncPlaylist(Playlist playlistArg) {
        if (audioService != null
                && playlistArg != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // The check is against the playlist field; PlaylistManagerReceiver passes that
                // same field as playlistArg.
                if (!servicePlaylist.isSameAs( playlist)) {
                    if (!servicePlaylist.hasSameSource(playlistArg)) {
                        return;
                    }

                    // Find the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there matches
                    // getCurrentItem. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by URI: if the service plays the track
                    // that sits at row 5 of the new list, index becomes 5. The result is applied
                    // only when isValidIndex accepts it.
                    if (index == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlistArg.indexOf(currentItem);
                            if (index == -1) {
                                index = playlistArg.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlistArg.isValidIndex(index)) {
                        playlistArg.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, such as playing or
                // paused.
                playlistArg.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, shares this object or shares this source;
            // the error count is reset for the new list.
            audioService.setPlaylist(playlistArg);
            audioService.errorCount = 0;
        }
    }

    /**
     * Ignores null or empty messages; the first call creates the Toast with empty text and later
     * calls reuse it.
     */
    private void showToast(String message) {
        if (message != null
                && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the foreground colors and tints the controls. A color of -1 means none was given:
     * textColor then comes from the toolbar theme's primary text color, or keeps its value when
     * the theme attribute is missing. iconColor starts as textColor and becomes the theme's
     * secondary text color, computed from textColor, when a toolbar theme exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resIdToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resIdToolbarTheme != 0) {
                this.textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resIdToolbarTheme));
            }
        } else {
            this.textColor = color;
        }

        this.iconColor = this.textColor;

        int resIdToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resIdToolbarTheme != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resIdToolbarTheme), this.textColor);
        }

        // Transport buttons, title and both times use textColor; shuffle and repeat get iconColor
        // here, and updateShuffleIndicator and updateRepeatIndicator later retint active modes
        // with textColor.
        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * Final step of setting a sound, run once permissions are granted. Checks run in order:
     * external storage mounted, playlist present, row valid with an item, not a live stream, and a
     * phone radio for ringtones. Passing all, the item, folder and RingtoneManager type go to
     * SetRingtoneService; each failing check shows a long toast instead.
     */
    private void setAsSound(int trackIndex, int type) {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // getSoundTypeName supplies the name of the sound kind for the message; it
                        // throws for other types, and setAsSound is only called with the three
                        // RingtoneManager types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanvetix.anyar.SetRingtoneService.AUDIO_ITEM", audioItem);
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
     * Looks up time_total on first use and keeps the reference.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Plays one row. The local current index is set first, even when nothing plays. Playback needs
     * a row in the adapter at that index and a connected service: the playlist goes to the
     * service, which gets a play intent carrying the index. If the bind has not completed the same
     * intent is used to bind and onServiceConnected updates the UI later; otherwise updateSeekBar
     * runs now.
     */
    private void playTrack(int index) {
        // Update playlist internals
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            // Start the player
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.lanvetix.anyar.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar call setTrackTitle with
            // the service's now playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for time_current; the blink runnable reads this same
     * field.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type raises
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Besides the view, the text is kept in statusText so it survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the screen's resource arrays. The expander settings (folder,
     * automatic type, current modes, owner class) are published through the static
     * setCurrentPlaylist, and the intent carries the ids of the file, title, description and type
     * arrays and asks for a save to Audio290996_playlist.json after expanding. The
     * PLAYLIST_EXPANDED handler stops the refresh animation started here.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.lanvetix.anyar.Audio290996.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio290996_PlaylistManager.class);

        // Set up playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio290996/playlist_773901_647135_290996";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio290996_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio290996_track_files);
        intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio290996_track_titles);
        intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio290996_track_descriptions);
        intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio290996_track_types);

        intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", "Audio290996_playlist.json");
        intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and afterwards only
     * receives the new playlist. The list then scrolls to the row saved as listIndex by
     * savePlaybackState, or to 0 when none was saved.
     */
    void refreshList() {
        if (recyclerView != null) {
            // Set the adapter
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio290996));
            } else {
                TrackListAdapter itemAdapter = (TrackListAdapter) recyclerView.getAdapter();
                if (itemAdapter != null) {
                    itemAdapter.setPlaylist(playlist);
                }
            }

            // Use last location
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist; a service playing or paused on this playlist is left alone, and
            // the flag is cleared in all these cases.
            if (pendingRefresh && playlist != null && audioService != null) {
                // Start playing now that the fresh list is available
                boolean playlistMatches = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * The saved REPEAT_MODE wins, with OFF as the default when nothing is saved. Enum.valueOf does
     * not return null, so the playlist, service and OFF fallbacks apply only when
     * getSharedPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lanvetix.anyar.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lanvetix.anyar.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves, in this activity's own preferences, the first fully visible row as listIndex, with
     * NO_POSITION turned into 0, plus the playlist's playback state name and current index.
     * Nothing is saved while the layout manager is null.
     */
    private void savePlaybackState() {
        // Save current RecyclerView scroll position
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist from the same source as ours, whatever its
     * playback state; the seek bar, play and pause buttons, prev and next, and broadcast handling
     * are gated on it so another screen's playback does not show here.
     */
    private boolean isServicePlayingPlaylist() {
        // Service is playing a track from this playlist
        return (audioService != null
                && playlist != null
                && playlist.hasSameSource(audioService.getPlaylist()));
    }

    /**
     * Before API 23 apps need no runtime grant to write settings, so it reports true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * returns false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The refresh action shows refresh_progress as its action view while the playlist is
     * expanding. Before the menu exists, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh action and drops any deferred start.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebinds the seek bar to the service's state, looking the bar up again since onStop drops it.
     * It is enabled only while the service is on this playlist; once the player is prepared the
     * max becomes the duration, position and times are shown, and the one-second updater starts if
     * playing. A new change listener is attached on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update title
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the slider position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Update the slider every second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the calls to setProgress made by the updater and
                        // broadcasts; only drags seek the service, and only while it is on this
                        // playlist.
                        if (fromUser
                                && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is passed through the static setCurrentPlaylist before the SAVE intent starts
     * the manager; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanvetix.anyar.Audio290996.PlaylistManager.action.SAVE", null,
                this,
                Audio290996_PlaylistManager.class);
        intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", "Audio290996_playlist.json");
        Audio290996_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Long-press menu for a row. Each entry's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and its item id carries the row position,
     * which onContextItemSelected decodes. The ringtone entry also needs a phone radio, and rows
     * outside the playlist get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Called when a RecyclerView item is long clicked
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio290996_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. With write access now granted,
     * the stored request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1
                        && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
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
     * Routes taps from the transport buttons and indicators. Play hands the playlist to the
     * service and plays its current row, or row 0 without a playlist; pause and stop go straight
     * to the service. Prev and next drive the service when it is on this playlist, and otherwise
     * only move the local selection and redraw the rows without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanvetix.anyar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanvetix.anyar.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a
                // toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // toast.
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
    }

    /**
     * After context menu selection from long click in the RecyclerView
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles a row menu choice, with the item id as the row and the group id as the action.
        // An item id of -1 means no row and goes to the superclass, as do unknown groups. Every
        // handled group returns true, even when nothing could be done.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
            {
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs two grants in turn: write settings first, through
                    // requestWriteSettingsPermission and onActivityResult, then storage through
                    // requestSoundPermission.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemIndex);
                    } else {
                        // Handle WRITE_SETTINGS first, then go to WRITE_EXTERNAL_STORAGE.
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            }
            case 2:
            {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemIndex);
                    } else {
                        // Handle WRITE_SETTINGS first, then go to WRITE_EXTERNAL_STORAGE.
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            }
            case 3:
            {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemIndex);
                    } else {
                        // Handle WRITE_SETTINGS first, then go to WRITE_EXTERNAL_STORAGE.
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            }

            case 4:
            {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Share text comes from describeTrack, with the app name used when it
                            // is empty, and goes out as a plain text ACTION_SEND.
                            String trackText = describeTrack(audioItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;
            }

            case 6:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // The progress dialog's onPrepareDialog starts the lookup for this item,
                        // and its result replaces dialog 3 with dialog 2.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            // Groups 11 and 12 download a cacheable, non-live item with autoplay on and off
            // respectively; without a bound cache service the same request goes out as a DOWNLOAD
            // intent.
            case 11:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.lanvetix.anyar.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.lanvetix.anyar.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                }

                return true;
            }

            case 12:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.lanvetix.anyar.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.lanvetix.anyar.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                return true;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent route for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }

            // Groups 14 and 15 both call playTrack for the row.
            case 14:
                // Play
            {
                playTrack(itemIndex);
                return true;
            }

            case 15:
                // Stream
            {
                playTrack(itemIndex);
                return true;
            }

            case 16:
                // Pause
            {
                boolean pause = false;

                if (audioService != null
                        && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The pause is sent only when the service is on this playlist and the row is
                    // its current track. Otherwise the command is dropped but still consumed.
                    if (playlist.hasSameSource(servicePlaylist)
                            && playlist.isCurrentIndex(itemIndex)) {
                        pause = true;
                    }
                }

                if (pause) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }

                return true;
            }

            case 17:
                // Stop
            {
                boolean stop = false;

                if (audioService != null
                        && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Same rule as pause: the stop is sent only for this playlist and its current
                    // row.
                    if (playlist.hasSameSource(servicePlaylist)
                            && playlist.isCurrentIndex(itemIndex)) {
                        stop = true;
                    }
                }

                if (stop) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                return true;
            }

            // Resets a row to its start. If it is the current row of the service's playlist the
            // service also seeks to 0; any row gets its cached progress set to 0 when the cache
            // service is bound, and the rows are redrawn when something changed.
            case 18:
                // Set to beginning
            {
                if (audioService != null
                        && playlist != null) {
                    boolean needRefresh = false;

                    boolean setLocation = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.hasSameSource(servicePlaylist)
                            && playlist.isCurrentIndex(itemIndex)) {
                        setLocation = true;
                    }

                    if (setLocation) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.lanvetix.anyar.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.lanvetix.anyar.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen. The music controls are inflated before the button lookups, then listeners
     * and the list are set up and saved state restored. The playlist is loaded or built unless the
     * manager is already busy for this screen, in which case its broadcast delivers it later.
     * Finally the volume stream is chosen, ads loaded and theme colors applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio290996_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The music controls must be inflated before looking up the buttons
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Linear list of items
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(
                layoutManager = new LinearLayoutManager(this));

        if (themeColor == -1) {
            themeColor = ColorUtils.getThemeColor(this);
        }

        boolean showingTrackInfoRestored;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as showing track info, so loadPlaylist gets a max age of
            // 0 in either case.
            showingTrackInfoRestored = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoRestored = false;
        }

        pendingRefresh = false;

        // A load or build starts only when the manager is not already loading or expanding this
        // playlist.
        if (!Audio290996_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio290996_track_types, R.array.Audio290996_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old is reused unless track info is being shown
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !showingTrackInfoRestored) {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int before
                    // widening to long.
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio290996/playlist_773901_647135_290996";
                builder = builder.fromResources(this,
                        R.array.Audio290996_track_files,
                        R.array.Audio290996_track_titles,
                        R.array.Audio290996_track_descriptions,
                        R.array.Audio290996_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // The manager is busy; on a fresh start the expandable flags are computed here because
            // there is no saved state, and the playlist arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio290996_track_types, R.array.Audio290996_track_files);
            }
            if (Audio290996_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Creates the two dialogs managed by id: 2 shows the track info fields and 3 is an
     * indeterminate progress dialog during a lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a task is running; the task is cancelled and
                        // the dialog removed so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar or removed, per shareActionEnabled. The refresh item
     * is kept only when needRefreshAction is set, and an animation requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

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

    /**
     * Cancels any running info lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Options menu actions. Refresh saves the list position and re-expands the playlist, the
     * repeat items need a playlist, and stop sends the stop action when the service is bound.
     * Items left unconsumed go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                consumed = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.share:
            {
                // The service's current track is preferred: its title, unless it is the no_track
                // placeholder, plus the URL when the item shows it. Without a loaded track the
                // playlist's current row is described. An empty result falls back to the app's
                // name.
                String trackText = "";
                if (audioService != null
                        && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null
                            && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    trackText = describeTrack(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);

                consumed = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }

            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        stoppedByRetain = false;
    }

    /**
     * For dialog 2 it fills the title, or track_has_no_title when empty, then shows each of
     * artist, album, year, stream and description with its heading and divider only when it has
     * text. For dialog 3 it starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View iconView;
                View dividerView;
                TextView contentTextView;

                // Artist
                iconView = trackInfoView.findViewById(R.id.artist_heading);
                dividerView = trackInfoView.findViewById(R.id.artist_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoArtist);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                iconView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoAlbum);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                iconView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoYear);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                // Live stream information
                iconView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoShoutcast);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                iconView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoDescription);
                        contentTextView.setVisibility(View.VISIBLE);

                        // Scroll to last position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The lookup depends on the item: live streams query ShoutcastInfoTask by URI unless
            // that URI failed last time, assets are read through an AssetFileDescriptor, and other
            // items go to FileInfoTask by URI.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Skip the lookup if this stream already failed to return info
                    if (isDifferentHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // A null result marks this URI so the next request for it skips
                                // the query; showTrackInfo then shows only the title and
                                // description.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // A missing or empty tag title falls back to the item's
                                        // title; null info leaves artist, album and year null,
                                        // which hides those sections.
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : null;
                                        trackInfoArtist = info != null ? info.artist : null;
                                        trackInfoYear = info != null ? info.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder plus the URI: folder "songs"
                            // and URI "a.mp3" give "songs/a.mp3", while a null or empty folder
                            // leaves just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item the progress dialog is removed again through a posted
                // call.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before the menu
     * shows; an unknown repeat value checks the Off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound types 1 to 3 set by requestSoundPermission; an empty
     * grantResults means the request was cancelled. The pending request is cleared afterwards for
     * every code, the superclass ones included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset permission holders
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen an expandable playlist is brought up to date: ads are reset, then an
     * EXPANDED status re-expands from resources and a SAVED status reloads a file up to one day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio290996_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        stoppedByRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info dialog and refresh state under the keys onCreate reads back. The
     * dialog's scroll is written only while it is showing; otherwise no value is stored and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when set, so onCreate reads null otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start, guarded by serviceBinding, registers the
     * three receivers that are not yet registered and refreshes the seek bar. BIND_AUTO_CREATE
     * creates a service when it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent svc = new Intent("com.lanvetix.anyar.audio.action.START", null,
                    this,
                    AudioService.class);
            svc.putExtra("com.lanvetix.anyar.extra.PLAYER_TYPE", 0);
            bindService(svc,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            // The cache service bind shares the audio bind's guard, and onStop undoes both
            // together.
            bindService(new Intent("com.lanvetix.anyar.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These actions match the ones AudioServiceReceiver tests; TRACK_CHANGED is received
            // but does not lead to any action.
            IntentFilter iFilter = new IntentFilter("com.lanvetix.anyar.broadcast.STATE_CHANGED");
            iFilter.addAction("com.lanvetix.anyar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.lanvetix.anyar.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.lanvetix.anyar.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.lanvetix.anyar.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.lanvetix.anyar.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.lanvetix.anyar.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart. The playlist is saved if expandable and the manager is not already saving
     * or expanding, the cache sync is cancelled, both services unbound, the receivers
     * unregistered, cached views dropped and the refresh animation stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio290996_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was asked for, connected or not, and resets both flags.
        if (serviceBinding) {
            // Both unbinds run together because onStart made both binds under the same guard.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called with swatch colors, where -1 means none. A background color paints the music
     * controls; the foreground color, -1 included, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies Audio290996_PlaylistManager results. LOADED and EXPANDED swap in the manager's
     * playlist with the saved modes, sync it with the service and redraw; NOT_LOADED rebuilds from
     * resources; an ERROR whose status is ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Service has no playlist or is on this one
                boolean playlistMatched = false;
                // The match is tested against the old local playlist, before the swap below, so a
                // service on another source keeps its own playlist.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.hasSameSource(playlist)) {
                        playlistMatched = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tmpPlaylist = Audio290996_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    // Update local playlist
                    playlist = tmpPlaylist;
                    // The modes come from preferences, so the last user choice overrides what the
                    // stored playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The synced playlist is written back through savePlaylist, and a service that
                    // had no playlist or this source receives it.
                    savePlaylist();
                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources and PLAYLIST_EXPANDED
                // follows.
                expandPlaylist();
            } else if ("com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED but without savePlaylist, since expandPlaylist already
                // asked for a save after expanding, and without the seek bar refresh and blink
                // start.
                boolean playlistMatched = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.hasSameSource(playlist)) {
                        playlistMatched = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tmpPlaylist = Audio290996_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; PLAYLIST_SAVED and other actions end here with no
                // effect.
                String statusName = intent.getStringExtra("com.lanvetix.anyar.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Relays AudioService broadcasts to the controls, but only while the service is on this
     * playlist, so another screen's playback leaves this one unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.lanvetix.anyar.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.lanvetix.anyar.extra.STATE");
                    // The state travels as an enum name, and valueOf turns it back into a
                    // PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, stops any blink and
                        // resets the bar and time to 0:00.
                        case Preparing:
                        {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the bar and time, shows play, stops the blink and blanks
                        // the title unless it already reads no_track.
                        case Stopped:
                        {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear status
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing calls updateSeekBar, which sets the max and restarts the
                        // one-second updater.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows play and starts blinking the time; the updater stops by
                        // itself because the service no longer reports playing.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Notify list so that it can update the rows
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                    // Each state change is followed by a cache sync, so row states such as playing
                    // or paused follow the service.
                    syncCache();

                } else if ("com.lanvetix.anyar.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra, 0 when absent, moves the bar and the time text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lanvetix.anyar.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.lanvetix.anyar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Text that arrives while the service is stopped
                    // blanks the title instead, unless the title already reads no_track.
                    String trackText = intent.getStringExtra("com.lanvetix.anyar.extra.NOW_PLAYING_TEXT");
                    if (trackText == null
                            || trackText.length() == 0) {
                        trackText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                    setTrackTitle(trackText);

                } else if (!"com.lanvetix.anyar.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lanvetix.anyar.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text.
                    String error = intent.getStringExtra("com.lanvetix.anyar.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Aligns the cache service's per-item states with the files on disk and the service's
     * playback, on a background thread. It reads the activity's fields through activity, which
     * syncCache sets before execute, and onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio290996 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaying = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty(); the checks below also test servicePlaying, so no row is
                    // handled as the current one then.
                    AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so a cancel from onStop ends a long
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String URL = item.uri;
                            boolean currentItemSelected = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(URL)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(URL);
                                // Downloaded flag is cleared when the file is gone or caching is off
                                if (cacheItem.downloaded
                                        && !(keepCachedFiles && activity.isCachedFileAvailable(URL))) {
                                    // A downloaded flag survives only when caching is enabled and
                                    // the file exists; with caching disabled every downloaded item
                                    // is reset.
                                    activity.audioCacheService.setItemDownloaded(URL, false);
                                    changed = true;
                                }

                                // Queued items start downloading when auto download is on;
                                // otherwise a row marked playing or streaming is set back to
                                // STOPPED when it is not the service's current track or the
                                // service is on another playlist.
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto download covers only cacheable, non-live items, and starts
                                // them without autoplay.
                                if (autoDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri,
                                                false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaying || !currentItemSelected)) {
                                    // Shown as playing, but the item is not really playing
                                    activity.audioCacheService.setItemStatus(URL, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // on every pass, which counts as a change and causes a redraw even if
                            // the state was already set.
                            if (servicePlaying && currentItemSelected) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(URL, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(URL, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(URL, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service isn't available
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String URL = item.uri;
                            // Without the audio service only the downloaded flags are checked.
                            if (activity.audioCacheService.hasItem(URL)
                                    && activity.audioCacheService.getItem(URL).downloaded
                                    && !(keepCachedFiles && activity.isCachedFileAvailable(URL))) {
                                activity.audioCacheService.setItemDownloaded(URL, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the redraw is skipped when the task was cancelled, nothing
         * changed or the list is gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
