package com.lanvetix.anyar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate
 * handler thread.
 *
 * Only one playlist is kept in memory at a time. Other components can access the loaded or
 * expanded playlist via the static getCurrentPlaylist() method in this service class.
 *
 * The Service Actions are as follows (all action names are prefixed with
 * com.lanvetix.anyar.Audio291006.PlaylistManager.action; all extras with
 * com.lanvetix.anyar.PlaylistManager.extra):
 *
 * LOAD: Load a stored playlist.
 * Extra parameters:
 * FILENAME: The filename where the playlist will be loaded from. Required.
 * MAX_AGE_MILLISECS: The maximum age allowed of the playlist that was stored. If zero or negative, age check will be skipped.
 * Default: 86400000 (1 day)
 * Result broadcast Intents: PLAYLIST_LOADED (contains FILENAME), PLAYLIST_NOT_LOADED (contains STATUS and FILENAME),
 * ERROR (contains STATUS and FILENAME).
 *
 * EXPAND: Expand the currently loaded playlist. Extra parameters:
 * FILES_RES_ID: The Resource ID of the files string-array.
 * TITLES_RES_ID: The Resource ID of the titles string-array.
 * DESCRIPTIONS_RES_ID: The Resource ID of the descriptions string-array.
 * TRACK_TYPES_RES_ID: The Resource ID of the track types string-array.
 * FILENAME: The filename where the playlist should be saved to when saving after expanding.
 * SAVE_AFTER_EXPANDING: If <code>TRUE</code>, the playlist will be saved after expanding. Default FALSE.
 * Result broadcast Intents: PLAYLIST_EXPANDED (contains PLAYLIST_ID), ERROR (contains STATUS and PLAYLIST_ID).
 *
 * SAVE: Save the currently loaded playlist to a file. Extra parameters:
 * FILENAME: (Required). The filename where the playlist will be saved in.
 * Result broadcast Intents: PLAYLIST_SAVED (contains FILENAME), ERROR (contains STATUS and FILENAME).
 *
 * CANCEL: Cancel the currently running load or expansion and stop the service.
 *
 * Broadcasts are sent under com.lanvetix.anyar.Audio291006.PlaylistManager.broadcast.
 * The last status is kept in shared preferences; see getStatus(ContextWrapper).
 */
public class Audio291006_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand runs on the main thread and flips
     * cancellation state while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;

    public static final String ACTION_LOAD
            = "com.lanvetix.anyar.Audio291006.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND
            = "com.lanvetix.anyar.Audio291006.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE
            = "com.lanvetix.anyar.Audio291006.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL
            = "com.lanvetix.anyar.Audio291006.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.lanvetix.anyar." +
            "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvetix.anyar." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.lanvetix.anyar.Audio291006" +
            ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanvetix.anyar.Audio291006" +
            ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanvetix.anyar.Audio291006" +
            ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.lanvetix.anyar.Audio291006" +
            ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.lanvetix.anyar.Audio291006" +
            ".PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILES_RES_ID = "com.lanvetix.anyar.PlaylistManager" +
            ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lanvetix.anyar.PlaylistManager" +
            ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvetix.anyar.PlaylistManager" +
            ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvetix.anyar.PlaylistManager" +
            ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvetix.anyar.PlaylistManager" +
            ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.lanvetix.anyar.PlaylistManager" +
            ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.lanvetix.anyar.PlaylistManager" +
            ".extra.STATUS";
    public static final String PREFS_PLAYLIST_MANAGER = "com.lanvetix.anyar.Audio291006" +
            ".PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    public Audio291006_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio291006_PlaylistManager");
    }

    /**
     * Loads a stored playlist and rebuilds it.
     *
     * This method will block until it's loaded or otherwise cancelled.
     *
     * @param sourceFilename The filename where the playlist is loaded from.
     * @param maxPlaylistAge The maximum age in milliseconds; zero or negative skips the age check.
     * @return The reconstituted playlist, or <code>null</code> if the playlist failed to be loaded.
     */
    private Playlist loadPlaylist(String sourceFilename, long maxPlaylistAge) {
        Playlist result = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                long timeStamp = System.currentTimeMillis();
                storage.load(this, sourceFilename);
                // A cancelled load leaves the status unchanged, so it is still LOADING as set by
                // onHandleIntent; a failed one is ERROR_LOADING. Either way the result stays null.
                if (storage.isCancelled() || storage.isFailed()) {
                    // storage was cancelled or failed during the load call
                    if (storage.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long diff = timeStamp - storage.savedTimeMillis;
                    // The playlist is fresh only when the age check is off or the save time lies
                    // between now and maxPlaylistAge ago. For example, with a one-day limit, a
                    // save 1000 ms old gives diff 1000 and counts as fresh, while a save two days
                    // old gives diff 172800000 and counts as stale. A save time later than the
                    // current time gives a negative diff and counts as stale.
                    if ((maxPlaylistAge <= 0) || ((diff >= 0) && (diff <= maxPlaylistAge))) {
                        result = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }
        return result;
    }
    
    /**
     * There is one static playlist shared by all components. It outlives any service instance and
     * is replaced by successful loads and expansions.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * These checks read the persisted status, so they reflect the last operation even after the
     * service or app has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the status of the PlaylistManager. This can be used if you had accidentally closed the app
     * without waiting for PlaylistManager to finish an operation, thus probably there are no broadcast receivers
     * receiving the updates to the status of PlaylistManager.
     *
     * Returns {@link PlaylistStatus#UNKNOWN} if no status has been stored yet.
     *
     * @param contextWrapper The Context or Activity whose preferences will be read from.
     * @return The status of PlaylistManager service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException for a name that is not a constant.
                // Renaming or removing a PlaylistStatus constant therefore breaks reading a value
                // stored earlier.
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
                        .name()));
            }
        }
        return result;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status is persisted before any broadcast
                // that follows. A receiver that calls getStatus will see it.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work so that isLoadingOrExpanding reports it
                // while the load blocks.
                setStatus(PlaylistStatus.LOADING);
                final String sourceFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (sourceFilename != null && !"".equals(sourceFilename)) {
                    final Playlist playlist = loadPlaylist(sourceFilename, maxPlaylistAge);
                    // Cancellation is checked after the load returns and takes precedence, so a
                    // playlist that loaded completely is still discarded when a cancel arrived.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander !=
                            null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceFilename, null);
                    } else if (playlist == null) {
                        Intent responseBroadcast = new Intent();
                        responseBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                        responseBroadcast.putExtra(EXTRA_STATUS, status.name());
                        responseBroadcast.putExtra(EXTRA_FILENAME, sourceFilename);
                        sendBroadcast(responseBroadcast);
                    } else {
                        if (playlist != null) {
                            Intent responseBroadcast = new Intent();
                            responseBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful load, and the
                            // status remains FRESH.
                            currentPlaylist = playlist;
                            responseBroadcast.putExtra(EXTRA_FILENAME, sourceFilename);
                            sendBroadcast(responseBroadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // The ID is taken from the source playlist so that error broadcasts can name it
                // even when expansion produces nothing.
                String playlistID = playlist != null ? playlist.id : null;
                Playlist resultPlaylist = null;
                // A missing resource ID defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean doSave = false;
                // A missing filename is null, which passes this test. doSave can then be true, and
                // savePlaylist reports ERROR_SAVING for the null name.
                if (!"".equals(filename)) {
                    doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                } else {
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            resultPlaylist = null;
                        } else {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist
                                    .title);
                            if (expander == null) {
                                resultPlaylist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = playlist.description;
                                expander.repeatMode = playlist.repeatMode;
                                expander.sortOrder = playlist.sortOrder;
                                expander.shuffleMode = playlist.shuffleMode;
                                resultPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // a request cancelled above reaches these checks but is not reported again
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (resultPlaylist != null) {
                            Intent responseBroadcast = new Intent();
                            responseBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so later SAVE
                            // requests write the expanded version.
                            currentPlaylist = resultPlaylist;
                            responseBroadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist
                                    .id);
                            sendBroadcast(responseBroadcast);
                        }
                        if (doSave) {
                            // Saving happens after the expanded broadcast. The status then moves
                            // from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING, with its
                            // own broadcast.
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever playlist is current when the request is handled, not when it
                // was sent.
                savePlaylist(currentPlaylist, targetFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write can complete. Only a load in progress is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This flag is never reset, so any later request handled by this instance is
                // reported as cancelled.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist p, String fileName) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (p != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // storage now holds the save, so onDestroy recognises the SAVING status and leaves it
            // running.
            storage = new Playlist.PlaylistStorage(p);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent responseBroadcast = new Intent();
                responseBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                responseBroadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(responseBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent responseBroadcast = new Intent();
        responseBroadcast.setAction(BROADCAST_ERROR);
        responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the last one set, so callers must call setStatus before
        // broadcastError.
        responseBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            responseBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(responseBroadcast);
    }
}
