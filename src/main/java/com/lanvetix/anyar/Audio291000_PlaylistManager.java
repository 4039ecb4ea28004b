/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by the intent action. LOAD reads a stored playlist and checks its age. EXPAND
 * builds a new playlist from the current one plus four string-array resources. SAVE writes the
 * current playlist to a file. LOAD and EXPAND publish their result in the static currentPlaylist,
 * which EXPAND and SAVE then read. Each step records a PlaylistStatus in a field and in shared
 * preferences, results and failures go out as broadcasts, and a CANCEL intent is caught in
 * onStartCommand on the main thread before it reaches the queue.
 */
package com.lanvetix.anyar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio291000_PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the storage object of the latest load or save. onStartCommand or onDestroy may mark it
     * CANCELLED from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistStorage loader;

    /**
     * Holds the expander of the latest EXPAND request and is kept after the request ends. A CANCEL
     * intent or onDestroy cancels it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared in this class. Any later LOAD or EXPAND handled by
     * the same instance is therefore reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance. It passes LOAD and EXPAND results to later
     * EXPAND and SAVE requests and to callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio291000_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio291000_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio291000_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or too old. If the
     * loader is cancelled, the status stays LOADING; if it fails, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxOldAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if (this.loader != null) {
            try {
                // Taken before load runs, so age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long diff = now - loader.savedTimeMillis;
                    // Example: with the default 86,400,000 ms limit, a file saved 25 hours ago
                    // gives a diff of 90,000,000, which is over the limit, so the result is STALE
                    // and null. A save time in the future gives a negative diff and is also STALE.
                    // A limit of zero or less skips the age check.
                    if (maxOldAgeMillisecs <= 0 || (diff >= 0 && diff <= maxOldAgeMillisecs)) {
                        // The playlist is read only after the age check passes, so a stale file is
                        // never parsed.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value persisted by setStatus, so callers without a service reference still see the
     * last recorded state after the service has stopped. It returns UNKNOWN when nothing is
     * stored. The stored string must be the name of a PlaylistStatus constant, since valueOf
     * rejects any other value.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper
                .getSharedPreferences("com.lanvetix.anyar.Audio291000.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio291000_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast, and storage is never touched. On success, SAVED is recorded before PLAYLIST_SAVED
     * is sent, so receivers that query getStatus already see SAVED.
     */
    private void savePlaylist(Playlist playlist, final String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets a CANCEL intent reach this save. onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistStorage(playlist);
            if (this.loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast the fact that playlist has been saved,
                    // and the filename.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.lanvetix.anyar.PlaylistManager.extra.FILENAME",
                            playlistFilename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Updates the field and then the shared preferences. commit writes synchronously, so the new
     * value is stored before the worker takes its next step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.lanvetix.anyar.Audio291000.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so every caller sets its failure status first. The
     * filename and playlist id extras are added only when non-null; expansion errors, for example,
     * pass only the id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.lanvetix.anyar.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra(
                    "com.lanvetix.anyar.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra(
                    "com.lanvetix.anyar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the persisted status, not this instance's field, so they work from any
     * context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is left to finish. Loads and a pending or running expansion are
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanvetix.anyar.Audio291000.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so even a request with no
                // filename passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(
                        "com.lanvetix.anyar.PlaylistManager.extra.FILENAME");
                final long maxOldAgeMillisecs = intent.getLongExtra(
                        "com.lanvetix.anyar.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24L * 60L * 60L * 1000L);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxOldAgeMillisecs);
                    // The global flag and the loader's own state are both checked. A cancelled
                    // loader leaves loadPlaylist with status LOADING, and the status becomes
                    // CANCELLED_LOADING here.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Publish the playlist and broadcast the
                                // filename.
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before sendBroadcast, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                Audio291000_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.lanvetix.anyar.PlaylistManager.extra.FILENAME",
                                        playlistFilename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached for NOT_FOUND, STALE or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.lanvetix.anyar.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra(
                                    "com.lanvetix.anyar.PlaylistManager.extra.FILENAME",
                                    playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.lanvetix.anyar.Audio291000.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever currentPlaylist holds. Without an earlier LOAD or
                // setCurrentPlaylist, the request ends in ERROR_EXPANDING with no extras.
                Playlist playlist = Audio291000_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    // The id is captured up front for the error broadcasts.
                    final String playlistId = playlist.id;
                    // All four ids default to 0, which is not a valid resource id, so the caller
                    // must supply each one.
                    final int filesResId = intent.getIntExtra(
                            "com.lanvetix.anyar.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.lanvetix.anyar.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent
                            .getIntExtra("com.lanvetix.anyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.lanvetix.anyar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra(
                            "com.lanvetix.anyar.PlaylistManager.extra.FILENAME");
                    // An empty filename forces false. A null filename still reads the extra, and
                    // if saving is requested, savePlaylist then rejects the null with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(playlistFilename)) ? false : intent
                            .getBooleanExtra("com.lanvetix.anyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The field is replaced before the build starts, so a CANCEL arriving
                            // while tracks are added reaches this expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Reads the volatile field once and uses that same object for the
                                // whole build.
                                final Playlist.PlaylistExpander currentExpander = expander;
                                // Only the playlist metadata is copied; the tracks come from the
                                // four resource arrays.
                                currentExpander.description = playlist.description;
                                currentExpander.category = playlist.category;
                                currentExpander.author = playlist.author;
                                currentExpander.genre = playlist.genre;
                                expandedPlaylist = currentExpander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after the build. A cancellation overrides the result, so a playlist
                    // built before the cancel took effect is neither published nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Publish the expanded playlist and broadcast
                            // its id.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.lanvetix.anyar.Audio291000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, as in LOAD.
                            Audio291000_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.lanvetix.anyar.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after publishing, so status goes EXPANDED, then SAVING, then SAVED
                        // or ERROR_SAVING, and PLAYLIST_EXPANDED is sent before any save
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lanvetix.anyar.Audio291000.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(
                        "com.lanvetix.anyar.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
                savePlaylist(Audio291000_PlaylistManager.currentPlaylist, playlistFilename);
            } else if ("com.lanvetix.anyar.Audio291000.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the cancel takes effect
            // while the worker is still busy with an earlier request.
            if ("com.lanvetix.anyar.Audio291000.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    // loadPlaylist and onHandleIntent see this through the loader's isCancelled
                    // checks.
                    this.loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the expander again if it is still
                // pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
