/*
 * Runs an Android service that keeps an audio download cache: a map of items keyed by source URI,
 * holding each item's status, paths and downloaded flag. Item reads and writes go to the current
 * map, with a check that the map still exists. Downloads, saving the map and loading the map are
 * handed to separate services started by intent. Their replies come back as broadcasts to three
 * inner receivers registered in onCreate, which update the map and re-broadcast the results under
 * this service's own actions. Switching cache files follows a set order: loadCacheFile saves the
 * current map first, and the new load starts only when that save reports back.
 */
package com.lanvetix.anyar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lanvetix.anyar.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession itself, so a bound client can use the service as the session while the
 * map behind it is replaced by a load.
 */
public class AudioCacheService extends Service implements CacheSession {

    private final Handler handler = new Handler();

    /**
     * The single client listener, set through setListener. The map's status listener calls it
     * after each broadcast; when it is null, only the broadcast goes out.
     */
    private CacheListener listener;

    // AudioCache
    private String cacheFileName = "";
    /**
     * The current map, while cacheFileName starts empty until a load succeeds. A completed load
     * replaces the map as a whole and onDestroy sets it to null, which is why every delegating
     * method below checks it first.
     */
    private CacheSession cacheMap = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the save in flight. saveCache skips a new request for this same name, and the saver
     * receiver acts only on replies that carry it, then resets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, used the same way by loadCache and the loader receiver.
     */
    private String loadingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * File to load once the current save reports back. loadCacheFile sets it, the saver receiver
     * uses it up, and it is cleared when a load of that name starts or finishes.
     */
    private String pendingFileName = "";

    /**
     * On Android 13 and later the receiver is registered as not exported, so only broadcasts from
     * within this app reach it. Older versions have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts the saver service with the whole map and the target name as extras. A null or empty
     * name is ignored, and so is a null map. A repeat request for the name already being saved is
     * also ignored: two calls with "a.dat" before its reply start one save, but once the reply
     * clears savingFileName the same name can be saved again.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.lanvetix.anyar.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
                intent.putExtra("com.lanvetix.anyar.extra.FILENAME", fileName);

                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * Replaces any previous listener; passing null stops client callbacks while the broadcasts go
     * on.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * This and the setters below forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemStatusAt(String uri, int index, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAt(uri, index, status);
        }
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cacheMap != null) {
            cacheMap.setItemPath(uri, path);
        }
    }

    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setItemDownloaded(uri, downloaded);
        }
    }

    /**
     * Answers false when the map is gone.
     */
    @Override
    public final boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    @Override
    public final boolean isItemCached(String uri) {
        return cacheMap != null && cacheMap.isItemCached(uri);
    }

    /**
     * Returns the empty item rather than null when the map is gone.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * Reports NONE when the map is gone.
     */
    @Override
    public final CacheState getItemStatus(String uri) {
        return cacheMap != null ? cacheMap.getItemStatus(uri) : CacheState.NONE;
    }

    /**
     * This and the string getters below fall back to an empty string when there is no map.
     */
    @Override
    public final String getCachePath() {
        return cacheMap != null ? cacheMap.getCachePath() : "";
    }

    @Override
    public final String getItemName(String uri) {
        return cacheMap != null ? cacheMap.getItemName(uri) : "";
    }

    @Override
    public final String getItemPath(String uri) {
        return cacheMap != null ? cacheMap.getItemPath(uri) : "";
    }

    @Override
    public final String getItemTempPath(String uri) {
        return cacheMap != null ? cacheMap.getItemTempPath(uri) : "";
    }

    /**
     * Returns true when the item is served from disk or a download is queued, and false for an
     * empty URI, a missing map, or a disabled cache with no usable cached copy.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Not overwrite, but it's already in the cache
            if (!overwrite && cacheMap.isItemCached(fromUri)) {
                // Being marked cached is not enough; the file must still exist on disk. If it is
                // missing, the call falls through and downloads the item again.
                String fileLocation = cacheMap.getItemPath(fromUri);
                if (new File(fileLocation).exists()) {
                    // The item is set to READY without downloading. The ALREADY_IN_CACHE broadcast
                    // carries the existing path and the caller's autoplay flag.
                    cacheMap.setItemStatus(fromUri, CacheState.READY);

                    // Broadcast the current cache status
                    Intent intent = new Intent();
                    intent.setAction("com.lanvetix.anyar.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lanvetix.anyar.extra.TO_PATH", fileLocation);
                    intent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", autoplay);

                    // Broadcasts the Intent
                    sendBroadcast(intent);
                    return true;
                }
            }

            // With caching disabled, any item not already served from disk returns false without
            // being queued.
            if (CacheSettings.isCacheEnabled()) {
                // Queue the file
                cacheMap.setItemStatus(fromUri, CacheState.QUEUED);

                // Ensure the path exists
                new File(cacheMap.getCachePath()).mkdirs();

                // Get item's temporary path
                String tempPath = cacheMap.getItemTempPath(fromUri);

                // Set item's path
                cacheMap.setItemPath(fromUri, tempPath);

                // Queue a file download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", fromUri);
                // The downloader writes to the temp path just stored as the item's path. The
                // replies handled in this class later change the downloaded flag and the status,
                // but not this path.
                intent.putExtra("com.lanvetix.anyar.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                intent.putExtra("com.lanvetix.anyar.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", autoplay);
                // Overwrite is sent to the downloader as false even when the caller passed true.
                // The caller's flag only decides whether the cached copy above is skipped.
                intent.putExtra("com.lanvetix.anyar.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lanvetix.anyar.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);
                // True means the download was queued, not that it finished; its progress arrives
                // through FileDownloaderReceiver.
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes the file of a cached item while caching is enabled. It returns true once the request
     * is accepted, even if the recorded path is empty and nothing is done. It returns false for a
     * missing map, an empty URI, a disabled cache or an item that is not cached.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
            CacheSettings.isCacheEnabled() && cacheMap.isItemCached(fromUri)) {
            final String toPath = cacheMap.getItemPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    // The delete runs asynchronously, so the callback may fire after the service
                    // state has changed, or after onDestroy dropped the map, when it does nothing.
                    // The item is only marked not downloaded once the file is really gone.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (cacheMap == null)
                                return;
                            if (result) {
                                cacheMap.setItemDownloaded(fromUri, false);
                                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDelete(fromUri, toPath);
                            } else {
                                // On failure the item keeps its downloaded flag, and an error
                                // whose message names the path is broadcast.
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(new String[] { toPath });
                } else {
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setItemDownloaded(fromUri, false);
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Only an item whose status is DOWNLOADING gets a cancel request sent to the downloader;
     * QUEUED items and all other states are left as they are. The downloader's CANCELLED reply,
     * handled below, then moves the status to CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cacheMap.getItemStatus(fromUri);
            if (status != CacheState.QUEUED) {
                if (status == CacheState.DOWNLOADING) {
                    // The intent names the FileDownloader component as well as the CANCEL action,
                    // so the request goes straight to that service.
                    Intent intent = new Intent("com.lanvetix.anyar.FileDownloader.action.CANCEL", null,
                                               getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    //**********************************************************************************************
    // Broadcaster
    //**********************************************************************************************

    final void broadcastStatusChange(String uri, CacheState status) {
        // The status is sent as the enum constant's name; CacheState.READY goes out as the string
        // "READY".
        Intent intent = new Intent();
        intent.setAction("com.lanvetix.anyar.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvetix.anyar.extra.STATUS", status.name());
        intent.putExtra("com.lanvetix.anyar.extra.FILE", uri);

        // Broadcasts the Intent
        sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; it carries only the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanvetix.anyar.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvetix.anyar.extra.FILENAME", fileName);

        // Broadcasts the Intent
        sendBroadcast(intent);
    }

    final void broadcastError() {
        // A generic error with an empty file and no message extra, because the two-argument form
        // leaves out empty messages.
        broadcastError("", "");
    }

    final void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lanvetix.anyar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvetix.anyar.extra.FILE", file);
        // The message extra is left out when the message is empty, so anything reading the
        // broadcast has to treat it as optional.
        if (errorMessage != null && errorMessage.length() > 0)
            intent.putExtra("com.lanvetix.anyar.extra.ERROR_MESSAGE", errorMessage);

        // Broadcasts the Intent
        sendBroadcast(intent);
    }

    /**
     * Called only after the asynchronous delete has succeeded and the item has been reset.
     */
    private void broadcastDelete(String fromUri, String toPath) {
        // Broadcast the current cache status
        Intent intent = new Intent();
        intent.setAction("com.lanvetix.anyar.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanvetix.anyar.extra.TO_PATH", toPath);

        // Broadcasts the Intent
        sendBroadcast(intent);
    }

    //**********************************************************************************************
    // Audio Cache Loader
    //**********************************************************************************************

    final void loadCache(String fileName) {
        // Starts the loader service for the named file; the map itself arrives later in the LOADED
        // reply. A repeat request for the name already loading is ignored.
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lanvetix.anyar.extra.FILENAME", fileName);

                loading = true;
                loadingFileName = fileName;
                startService(intent);

                // Starting the pending file here means the saver receiver finds pendingFileName
                // empty afterwards and does not start the same load a second time.
                if (fileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    //**********************************************************************************************
    // AudioCacheService
    //**********************************************************************************************

    public final void loadCacheFile(String fileName) {
        // Empty names are ignored.
        if (fileName.length() > 0) {
            // No file has been loaded yet, so nothing needs saving first and the load starts at
            // once. The in-memory map is replaced when LOADED arrives.
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(cacheFileName)) {
                // Example: with current file "a.dat" and a request for "b.dat", pendingFileName
                // becomes "b.dat" and "a.dat" is saved. When the saver reports on "a.dat", "b.dat"
                // is loaded, and on LOADED cacheFileName becomes "b.dat".
                pendingFileName = fileName;
                saveCache(cacheFileName);
            } else {
                // The current cache file already the same
                // as the one that needs to be loaded
                pendingFileName = "";
            }
        }
    }

    /**
     * Called when The service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no reply can reach the map after it is cleared
        // below.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName lets the saveCache call below go ahead even if a save of the
            // same file was in flight; that earlier save's reply is no longer received.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Final save of the current map to the file it was loaded from. It does nothing if no load
        // ever succeeded, because cacheFileName is then still empty.
        saveCache(cacheFileName);

        // Detaching the listener and setting the map to null makes the delegating methods return
        // their defaults and makes a pending delete callback return early.
        if (cacheMap != null)
            cacheMap.setListener(null);
        cacheMap = null;
    }

    /**
     * Called after startService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Picks the work by the intent's action; START and SET_ITEM are accepted but do nothing
        // here.
        String action = intent.getAction();
        if (action.equals("com.lanvetix.anyar.AudioCache.action.START")) {
        } else if (action.equals("com.lanvetix.anyar.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lanvetix.anyar.extra.FILENAME");
            // A missing or empty name falls back to the default cache file; the load branch below
            // uses the same default.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.lanvetix.anyar_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.lanvetix.anyar.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lanvetix.anyar.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.lanvetix.anyar_cache.dat";
            loadCache(fileName);
        } else if (action.equals("com.lanvetix.anyar.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lanvetix.anyar.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lanvetix.anyar.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanvetix.anyar.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanvetix.anyar.extra.AUTOPLAY", false);
            downloadItem(fromUri, overwrite, autoplay);
        } else if (action.equals("com.lanvetix.anyar.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lanvetix.anyar.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless start requests are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    /**
     * Return the communication channel to the service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Called when all clients have disconnected from a particular interface published by the service
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to re-bind
        return true;
    }

    /**
     * Called When the service is first created
     */
    @Override
    public void onCreate() {
        // Keeps an existing map unless it is absent or is the shared EMPTY instance; in those two
        // cases a fresh map takes its place.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap();
        // Sets listener to watch status change
        cacheMap.setListener(new CacheSession.CacheListener() {
            @Override
            public void onStatusChange(String uri, CacheState status) {
                // Every status change on the map is first broadcast as STATUS_CHANGE and then
                // passed to the client listener, if one is set.
                broadcastStatusChange(uri, status);
                if (listener != null)
                    listener.onStatusChange(uri, status);
            }
        });

        // Each receiver is registered only if its field is still null. All four of the
        // downloader's result actions go to the one receiver.
        if (downloaderReceiver == null) {
            // Register to receive messages
            IntentFilter filter = new IntentFilter("com.lanvetix.anyar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanvetix.anyar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanvetix.anyar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanvetix.anyar.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Register to receive messages
            IntentFilter filter = new IntentFilter("com.lanvetix.anyar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanvetix.anyar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanvetix.anyar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // Save state starts clear, so the first saveCache call is not skipped as a
                // duplicate.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Register to receive messages
            IntentFilter filter = new IntentFilter("com.lanvetix.anyar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanvetix.anyar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanvetix.anyar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                // Load state starts clear in the same way, for the first loadCache call.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    //**********************************************************************************************
    // Broadcast Receiver
    //**********************************************************************************************

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Replies for URIs the map does not hold are ignored. The map is used without a null
         * check; this receiver is registered from onCreate until onDestroy, which unregisters it
         * before clearing the map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Gets the action from the incoming Intent
            String action = intent.getAction();

            // This check stands outside the if/else chain below, but the actions differ, so at
            // most one branch runs for each broadcast.
            if ("com.lanvetix.anyar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvetix.anyar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.lanvetix.anyar.extra.TO_PATH");
                    // Moves the item to DOWNLOADING, the only state in which cancelDownload sends
                    // a cancel request, then passes the event on under the AudioCache action.
                    cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADING);

                    Intent result = new Intent();
                    result.setAction("com.lanvetix.anyar.AudioCache.broadcast.DOWNLOADING");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.lanvetix.anyar.extra.FROM_URI", fromUri);
                    result.putExtra("com.lanvetix.anyar.extra.TO_PATH", toPath);

                    // Broadcasts the Intent
                    sendBroadcast(result);
                }
            }

            if ("com.lanvetix.anyar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvetix.anyar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.lanvetix.anyar.extra.TO_PATH");
                    // Marks the item downloaded and sets its status to DOWNLOADED, then passes on
                    // the path and the autoplay flag carried by the reply.
                    cacheMap.setItemDownloaded(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.lanvetix.anyar.extra.AUTOPLAY", false);

                    // Broadcast the current cache status
                    Intent result = new Intent();
                    result.setAction("com.lanvetix.anyar.AudioCache.broadcast.DOWNLOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.lanvetix.anyar.extra.FROM_URI", fromUri);
                    result.putExtra("com.lanvetix.anyar.extra.TO_PATH", toPath);
                    result.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", autoplay);

                    // Broadcasts the Intent
                    sendBroadcast(result);
                }
            } else if ("com.lanvetix.anyar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvetix.anyar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    // Only the status changes here; the AudioCache CANCELLED broadcast is used for
                    // save and load replies.
                    cacheMap.setItemStatus(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.lanvetix.anyar.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvetix.anyar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    cacheMap.setItemStatus(fromUri, CacheState.ERROR);
                    String errorMsg = intent.getStringExtra("com.lanvetix.anyar.extra.ERROR_MESSAGE");
                    // The downloader's message is passed on when present; otherwise a generic
                    // error with no file is sent.
                    if (errorMsg != null && errorMsg.length() > 0)
                        broadcastError(fromUri, errorMsg);
                    else broadcastError();
                }
            }
        }
    }

    /**
     * Handles replies from the saver; a reply whose file name differs from savingFileName, such as
     * one from an older save, is ignored. All three outcomes clear the save state and start any
     * pending load, so a save that fails or is cancelled still lets the switch to the next file go
     * ahead.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Gets the action from the incoming Intent
            String action = intent.getAction();

            if ("com.lanvetix.anyar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvetix.anyar.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent result = new Intent();
                    result.setAction("com.lanvetix.anyar.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.lanvetix.anyar.extra.FILENAME", fileName);

                    // Broadcasts the Intent
                    sendBroadcast(result);

                    saving = false;
                    savingFileName = "";
                    // A load queued by loadCacheFile starts only after the save that preceded it
                    // has finished.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.lanvetix.anyar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvetix.anyar.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.lanvetix.anyar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvetix.anyar.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The saver's error reply is not read for detail; a generic error is
                    // broadcast.
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the loader, matched against loadingFileName. Only LOADED changes the
     * cache; after CANCELLED or ERROR the previous map and cacheFileName stay in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Gets the action from the incoming Intent
            String action = intent.getAction();

            if ("com.lanvetix.anyar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvetix.anyar.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Save loaded cacheFileName
                    cacheFileName = fileName;
                    // Save loaded cacheMap
                    AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.lanvetix.anyar.extra.AUDIO_CACHE");
                    // The whole map is swapped for the one parcelled in the reply. From here on,
                    // the delegating methods and the other receivers work on the new map.
                    cacheMap = cache;

                    // Reset pending cacheFileName
                    if (fileName.equals(pendingFileName)) pendingFileName = "";

                    // Sets listener to watch status change
                    cache.setListener(new CacheSession.CacheListener() {
                        @Override
                        public void onStatusChange(String uri, CacheState status) {
                            // Gives the newly loaded map the same forwarding listener that
                            // onCreate sets on the first map.
                            broadcastStatusChange(uri, status);
                            if (listener != null)
                                listener.onStatusChange(uri, status);
                        }
                    });

                    Intent result = new Intent();
                    result.setAction("com.lanvetix.anyar.AudioCache.broadcast.LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.lanvetix.anyar.extra.FILENAME", fileName);

                    // Broadcasts the Intent
                    sendBroadcast(result);

                    // Load state is cleared only after the map has been swapped and the LOADED
                    // broadcast sent.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.lanvetix.anyar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvetix.anyar.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.lanvetix.anyar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvetix.anyar.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

}
