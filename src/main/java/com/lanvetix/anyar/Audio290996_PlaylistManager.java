/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast. Each step records a PlaylistStatus both in
 * an instance field and in private SharedPreferences, so other components can poll progress
 * through the static getStatus helpers without binding to the service. A loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE intents read, so those need a
 * prior successful LOAD or a setCurrentPlaylist call. A CANCEL intent is acted on in
 * onStartCommand on the main thread, flagging the running loader and expander so the worker
 * reports a cancelled status instead of a result.
 */
package com.lanvetix.anyar;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio290996_PlaylistManager extends IntentService {
	/**
	 * EXTRA_FILENAME is read from incoming intents and echoed on broadcasts; EXTRA_STATUS and
	 * EXTRA_PLAYLIST_ID appear only on outgoing broadcasts, EXTRA_STATUS holding a PlaylistStatus
	 * constant name.
	 */
	public static final String EXTRA_FILENAME = "com.lanvetix.anyar.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.lanvetix.anyar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.lanvetix.anyar.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.lanvetix.anyar.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lanvetix.anyar.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvetix.anyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvetix.anyar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvetix.anyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.lanvetix.anyar.PlaylistManager.extra.STATUS";
	
	/**
	 * ACTION_CANCEL takes effect in onStartCommand; onHandleIntent has no branch for it.
	 */
	public static final String ACTION_LOAD = "com.lanvetix.anyar.Audio290996.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.lanvetix.anyar.Audio290996.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.lanvetix.anyar.Audio290996.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.lanvetix.anyar.Audio290996.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_LOADED = "com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = "com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_EXPANDED = "com.lanvetix.anyar.Audio290996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Last status set by this instance. It is volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PLAYLIST_MANAGER_DATA = "com.lanvetix.anyar.Audio290996.PlaylistManager";
	static final String PLAYLIST_MANAGER_DATA_STATUS = "STATUS";
	
	/**
	 * The storage or expander of the job in progress, replaced by each load, save or expand. They
	 * are volatile so a cancel from the main thread reaches the object the worker is using.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single service instance and is shared with any caller of
	 * getCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by CANCEL and never cleared in this instance, so intents still queued behind a
	 * cancel also report a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_DATA, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_DATA_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_DATA_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = Audio290996_PlaylistManager.getStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = Audio290996_PlaylistManager.getStatus(cw);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = Audio290996_PlaylistManager.getStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio290996_PlaylistManager() {
		super("Audio290996_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not flagged cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent still goes to super, which queues it for onHandleIntent, where it
		// matches no action and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel arriving during the load wins over any result, and
					// CANCELLED_LOADING overwrites whatever status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction(BROADCAST_LOADED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								notifyIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(notifyIntent);
							}
						} else {
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, also when the loader failed without throwing.
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notifyIntent.putExtra(EXTRA_STATUS, status.name());
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notifyIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					Playlist playlist = null;
					String playlistId = current.id;
					// Each resource id must name a string-array resource; 0 is never a valid
					// resource id, so getStringArray throws Resources.NotFoundException if an
					// extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename does not block saving here, because !"".equals(null) is
					// true; savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the current playlist's id and title and
							// copies its description, image, author and category before the tracks
							// are added.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								expander.description = current.description;
								expander.imageUrl = current.imageUrl;
								expander.author = current.author;
								expander.category = current.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build because expander.cancel() can be called from the main
					// thread while addTracks runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(notifyIntent);
						}
						// The save runs after the EXPANDED broadcast, so the final status becomes
						// SAVED or ERROR_SAVING rather than EXPANDED.
						if (save)
							savePlaylist(playlist, filename);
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
			}
		}
	}

	/**
	 * Returns the playlist only when it loads without cancel or failure and is young enough; every
	 * other path returns null and leaves STALE, NOT_FOUND or ERROR_LOADING, or the prior LOADING
	 * status if the loader was only cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				// Taken before load, so age counts from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, with the one-day default, a playlist saved two days earlier has
					// age 172,800,000 > 86,400,000 and is reported STALE without being read; a
					// save time in the future gives a negative age, also STALE.
					long age = now - loader.savedTimeMillis;
					// a non-positive max age accepts a playlist of any age
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; an IOException from save ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean err = false;
		if (playlist != null && filename != null && !"".equals(filename)) { 
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets CANCEL and onDestroy see the storage used for this save.
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent notifyIntent = new Intent();
					notifyIntent.setAction(BROADCAST_SAVED);
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notifyIntent);
				} catch (IOException e) {
					e.printStackTrace();
					err = true;
				}
			}
		} else
			err = true;
		if (err) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is visible to getStatus before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_DATA, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_DATA_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status name so receivers can tell which stage
	 * failed; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(notifyIntent);
	}
}
