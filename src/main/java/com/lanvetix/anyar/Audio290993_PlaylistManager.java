/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist. The static current playlist is shared between requests; LOAD and EXPAND replace it,
 * and EXPAND and SAVE read it. Outcomes go out as broadcasts, and each status change is also
 * written to private SharedPreferences, so other components can poll it through getStoredStatus
 * and the is* helpers. CANCEL is acted on in onStartCommand on the main thread, because intents
 * reach onHandleIntent one at a time.
 */
package com.lanvetix.anyar;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio290993_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives this service instance; it is set before the PLAYLIST_LOADED and
	 * PLAYLIST_EXPANDED broadcasts go out.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only for a fresh file: a maxAge of 0 or less means no limit, and a save
	 * time in the future counts as stale. Example: with the one-day default, a file saved two
	 * hours ago is read and marked FRESH, while one saved two days ago sets STALE and returns null
	 * without being read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistStorage();
		if (playlistStorage != null) {
			try {
				// Taken before the load, so the file's age is judged against the start of the
				// request.
				final long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// A cancelled or failed load returns null. A failed one is a loading error; a
				// cancelled one leaves the status as the caller set it.
				if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
					// nothing to read
					if (playlistStorage.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (maxAge <= 0 || (now - playlistStorage.savedTimeMillis >= 0 && now - playlistStorage.savedTimeMillis <= maxAge)) {
					playlist = playlistStorage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);						
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Only a completed save returns early; a null playlist, a null or empty filename, or an
	 * IOException all reach the ERROR_SAVING status and error broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistStorage(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStoredStatus call made after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.lanvetix.anyar.Audio290993.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name; the filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String expandedPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", filename);
		}
		if (expandedPlaylistId != null) {
			broadcastIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Gives UNKNOWN when setStatus has never stored a value.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.lanvetix.anyar.Audio290993.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts for both isLoading and isSaving.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	public Audio290993_PlaylistManager() {
		super("Audio290993_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	/**
	 * A CANCEL takes effect here even while onHandleIntent is busy: the flag, the storage state
	 * and the expander are all marked, then the service is stopped. The intent still goes to
	 * super, which queues it; onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.lanvetix.anyar.Audio290993.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) {
				playlistStorage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.lanvetix.anyar.Audio290993.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME");
				// maxAge defaults to one day when the extra is absent.
				final long maxAge = intent.getLongExtra("com.lanvetix.anyar.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a playlist read just before a
				// cancel is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so a receiver of PLAYLIST_LOADED can fetch it with
						// getCurrentPlaylist; the status stays FRESH as loadPlaylist left it.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} 
				
			} else if ("com.lanvetix.anyar.Audio290993.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					// Captured before expansion, so error broadcasts name the playlist that was
					// being expanded.
					final String currentPlaylistId = currentPlaylist.id;
					// Each id defaults to 0; callers must supply all four as string-array
					// resources for getStringArray to succeed.
					final int filesResId = intent.getIntExtra("com.lanvetix.anyar.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.lanvetix.anyar.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.lanvetix.anyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.lanvetix.anyar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) 
							&& intent.getBooleanExtra("com.lanvetix.anyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// The expander takes the current playlist's id, title,
								// description, comment, category and label before the tracks are
								// added.
								expander.description = currentPlaylist.description;
								expander.comment = currentPlaylist.comment;
								expander.category = currentPlaylist.category;
								expander.label = currentPlaylist.label;
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					} 
					// The expander's own cancel flag is checked first, so a cancel arriving during
					// build wins over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting; a requested save then writes this
							// expanded playlist, not the one it came from.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} 
				} else {
					// With no current playlist there is nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.lanvetix.anyar.Audio290993.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.lanvetix.anyar.Audio290993.PlaylistManager.action.CANCEL".equals(action)) {
				
				// cancelling is handled in onStartCommand
				
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone; otherwise a loading or saving storage is marked
		// cancelled. A pending or running expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
				playlistStorage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
