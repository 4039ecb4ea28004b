/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through broadcasts. Progress is kept as a PlaylistStatus in a
 * field and in private SharedPreferences, so other components can poll it through getStatus and
 * the isLoading, isSaving and isExpanding helpers. A loaded or expanded playlist goes into a
 * static field that callers read with getCurrentPlaylist once the success broadcast arrives. An
 * expand works on that current playlist, so a load or setCurrentPlaylist must come first. Cancel
 * intents are caught on the main thread in onStartCommand, which flags the running storage and
 * expander.
 */
package com.lanvetix.anyar;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio290998_PlaylistManager extends IntentService {

    // Shared Preferences
    private static final String PREFS_NAME = "com.lanvetix.anyar.Audio290998.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name; getStatus returns UNKNOWN while it is
     * absent.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    // Intent Actions
    public static final String ACTION_LOAD = "com.lanvetix.anyar.Audio290998.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.lanvetix.anyar.Audio290998.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.lanvetix.anyar.Audio290998.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.lanvetix.anyar.Audio290998.PlaylistManager.action.CANCEL";

    // Intent Extras
    public static final String EXTRA_FILENAME = "com.lanvetix.anyar.PlaylistManager.extra.FILENAME";
    /**
     * Long extra; zero or negative turns off the age check in loadPlaylist, and when it is absent
     * ACTION_LOAD uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvetix.anyar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvetix.anyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of string arrays; each defaults to 0 when its extra is missing.
     */
    public static final String EXTRA_FILES_RES_ID = "com.lanvetix.anyar.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lanvetix.anyar.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvetix.anyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvetix.anyar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.lanvetix.anyar.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.lanvetix.anyar.PlaylistManager.extra.PLAYLIST_ID";


    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.lanvetix.anyar.Audio290998.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanvetix.anyar.Audio290998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.lanvetix.anyar.Audio290998.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanvetix.anyar.Audio290998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.lanvetix.anyar.Audio290998.PlaylistManager.broadcast.ERROR";


    /**
     * Static, so it outlives each service instance and is shared with callers; it is replaced only
     * after a successful load or expand, just before the success broadcast.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistStorage playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives every later load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;


    /**
     * The name given to the superclass names the IntentService worker thread.
     */
    public Audio290998_PlaylistManager() {
        super("Audio290998_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns the stored playlist only when it opened fully and is young enough; age is measured
     * from a clock reading taken before the open, so slow I/O does not count against it. With the
     * 86,400,000 ms default, a file saved 2 hours ago has age 7,200,000 and is read as FRESH,
     * while one saved 25 hours ago is STALE and null comes back. A save time later than now gives
     * a negative age and is STALE too.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist ret = null;
        // Stored in the field before loading so onStartCommand can mark this same object CANCELLED
        // while the load runs.
        playlistFile = new Playlist.PlaylistStorage();
        if (playlistFile != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the open was cancelled without an exception, status is left as the caller set
                // it; if it failed, status is ERROR_LOADING. Null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long age = now - playlistFile.savedTimeMillis;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        ret = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file gets its own
                // status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }


    /**
     * Writes the playlist through a new PlaylistStorage and announces PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException all end as
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field like a load; onDestroy leaves it alone while status is SAVING.
            playlistFile = new Playlist.PlaylistStorage(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * receiver that calls getStatus after a broadcast sent right after this sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Carries the current status name, so setStatus must come first for the receiver to see the
     * reason; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }


    /**
     * Works from any context and without the service running, so it reports the last persisted
     * state even after the service has stopped.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }


    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING counts here too, since an expand can end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A running load or save is marked CANCELLED unless status is SAVING, so a save in
        // progress is not cut off when the service is destroyed; a running or pending expander is
        // always cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 * 60 * 60 * 1000 = 86,400,000 ms; this fits in an int, so the int
                // product does not overflow before widening to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // dropped when a cancel arrived meanwhile.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sendBroadcast so receivers can fetch it with
                            // getCurrentPlaylist as soon as they hear of it.
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH if read gave null.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist the expand goes straight to ERROR_EXPANDING with
                // neither filename nor id.
                final Playlist inPlaylist = getCurrentPlaylist();
                String playlistId;
                Playlist outPlaylist = null;
                if (inPlaylist != null) {
                    playlistId = inPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than empty; savePlaylist also
                    // rejects a null filename, which ends as ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                    } else if (inPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                // Metadata comes from the input playlist so the built playlist
                                // keeps author, image, description and date.
                                playlistExpander.author = inPlaylist.author;
                                playlistExpander.imageUrl = inPlaylist.imageUrl;
                                playlistExpander.description = inPlaylist.description;
                                playlistExpander.date = inPlaylist.date;
                                outPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel that reached the expander during
                    // addTracks overrides a playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (outPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(outPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                            sendBroadcast(i);
                        }
                        // The save follows the EXPANDED broadcast, so status then moves on to
                        // SAVING and to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(outPlaylist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so the
                // cancel reaches the job running now instead of waiting behind it.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
