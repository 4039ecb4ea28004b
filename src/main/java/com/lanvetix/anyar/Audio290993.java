/*
 * Shows one playlist of audio tracks as a scrolling list with play, pause, skip, shuffle and
 * repeat controls. Playback itself runs in a bound AudioService, and per-track download state
 * lives in a bound AudioCacheService. When the service holds the same playlist source as the
 * activity, both use one Playlist object, so the current index, modes and playback state stay in
 * step. Broadcasts from the audio service drive the seek bar, title and buttons. Broadcasts from
 * the playlist manager service replace the playlist after it is loaded from or expanded into a
 * JSON file. A background task reconciles cache entries with files on disk and the playing track,
 * and track context menus set tones, share, show track info or manage downloads.
 */
package com.lanvetix.anyar;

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
 * Acts as the click listener for the transport buttons and as both the row-click and
 * row-context-menu listener that TrackListAdapter is built with in setupAdapter.
 */
public class Audio290993 extends AndromoActivity implements
										View.OnClickListener, 
										TrackListAdapter.TrackClickListener, 
										TrackListAdapter.TrackContextMenuListener {
	
    /**
     * Runs one pass over the playlist on a worker thread, correcting each track's cache entry and
     * recording whether anything changed. onPostExecute then redraws the list only if something
     * did. It reads activity fields directly, so checkCache creates it only once cacheService is
     * bound.
     */
    final class CacheCheckTask extends AsyncTask {

        /**
         * Must be set before execute(); doInBackground dereferences it with no null check.
         */
        Audio290993 activity;
       
		@Override
		protected final Object doInBackground(Object parms[]) {
			
			// Set by any write to the cache service, so an unchanged cache costs no list redraw.
			boolean changed = false;
			if ((activity.playlist != null) &&
				(activity.cacheService != null)) {
				
	    		// Both flags are read once per pass, so a settings change made during the walk
	    		// takes effect on the next checkCache call.
	    		boolean cachingEnabled = CacheSettings.isCacheEnabled();
	    		boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
	    	
				// With a bound audio service, the walk also fixes the playing, streaming and
				// paused states. Without one, only the downloaded flags are corrected in the else
				// branch.
				if (activity.audioService != null) {
					
		    		// isPlaying is true only when the service holds a playlist with the same
		    		// source as this one. Otherwise an empty item stands in for the current item,
		    		// and isSameTrack is compared against it.
		    		boolean isPlaying = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
		    		AudioItem currentItem = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
		        	int trackCount = activity.playlist.size();
		        	for (int i=0; i<trackCount; i++) {
		        		
		        		// Checked on every track so that the cancel(true) issued in onStop ends
		        		// the walk between tracks instead of running through the whole list.
		        		if (isCancelled())
		        			break;
		        		
		        		AudioItem currentTrack = activity.playlist.getItem(i);
		        		if (currentTrack != null) {
		        			
		        			String fileUri = currentTrack.uri;
		            		boolean isCurrent = currentTrack.isSameTrack(currentItem);
		            		
		            		if (activity.cacheService.hasItem(fileUri)) {
		            			
			        			CacheItem cacheItem = activity.cacheService.getItem(fileUri);
			        			// An entry marked downloaded is cleared unless caching is enabled
			        			// and the file really exists at the cache service's item path. For
			        			// example, with caching turned off, every downloaded flag is reset
			        			// on the next pass.
			        			if (cacheItem.downloaded &&
			        				!(cachingEnabled && activity.hasCachedFile(fileUri))) {
		        					
		            				activity.cacheService.setItemDownloaded(fileUri, false);
	        				    	changed = true;
			        			}
		            			
			        			CacheItem.CacheState cacheState = cacheItem.state;
		            			// With auto-download on, a QUEUED entry starts downloading, but
		            			// only for cacheable tracks that are not live streams; other
		            			// queued entries stay queued.
		            			if (autoDownload && 
		            				(cacheState == CacheItem.CacheState.QUEUED)) {
		            				
		            				if (currentTrack.isCacheable() &&
		            					!(currentTrack.trackType.isLiveStream()))
		            						activity.cacheService.downloadItem(currentTrack.uri, false, false);
		            			}
		            			else if ((cacheState == CacheItem.CacheState.PLAYING) ||
		        				 		 (cacheState == CacheItem.CacheState.STREAMING)) {
		            				
		            				if ((!isPlaying) ||
		            					(!isCurrent)) {
		            				
			            				activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
			            				changed = true;
		            				}
		            			}
		            		}
		        			// Runs whether or not the track already had a cache entry, so the
		        			// service's current track always gets STREAMING, PLAYING or PAUSED to
		        			// match the service. A stopped service leaves the entry as it was.
		        			if (isPlaying &&
		        				isCurrent) {
			            				
		        				if (activity.audioService.isPlaying()) {
		            		    	
		        					if (activity.audioService.isStreaming()) {
		            		    		
		        						activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
		            					changed = true;
		            				}
		            		    	else {
		            		    		
		            		    		activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
		            					changed = true;
		            				}
		        				}
		        				else if (activity.audioService.isPaused()) {
		        					
		        					activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
			            			changed = true;
		        				}
		        			}
		        		}
		        	}
				}
				else {
				
		        	// No audio service is bound, so only the downloaded flag is checked against
		        	// the files on disk, using the same rule as above.
		        	int trackCount = activity.playlist.size();
		        	for (int i=0; i<trackCount; i++) {
		        		
		        		if (isCancelled())
		        			break;
		        		
		        		AudioItem currentTrack = activity.playlist.getItem(i);
		        		if (currentTrack != null) {
		        			
		        			String fileUri = currentTrack.uri;
		        			if (activity.cacheService.hasItem(fileUri) &&
		        				activity.cacheService.getItem(fileUri).downloaded &&
		        				!(cachingEnabled && activity.hasCachedFile(fileUri))) {
		            					
	            				activity.cacheService.setItemDownloaded(fileUri, false);
        				    	changed = true;
		        			}
		        		}
		        	}
				}
			}
			// AsyncTask here is raw, so the result travels as an Object and is cast back to
			// Boolean in onPostExecute.
			return new Boolean(changed);
		}
        
		@Override
        protected final void onCancelled() {}
       
		@Override
		protected final void onPostExecute(Object obj) {
			
			Boolean changed = (Boolean)obj;
			// Checked again because cancellation can happen after doInBackground has returned; a
			// cancelled or unchanged pass leaves the list alone.
			if ((!isCancelled()) && changed) {
				
				if (activity.recyclerView != null) {
					
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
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
     * Reacts only while the service is playing a playlist with the same source as this activity's,
     * so broadcasts about another screen's playlist are ignored. The TRACK_CHANGED action in the
     * filter has no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean currentPlaylist = isPlayingCurrentPlaylist();
			if (currentPlaylist) {
				
				if ("com.lanvetix.anyar.broadcast.STATE_CHANGED".equals(action)) {
					
	    			String stateStr = intent.getStringExtra("com.lanvetix.anyar.extra.STATE");
	    			// Enum valueOf throws if the extra is missing or is not a PlaybackState name,
	    			// so the service must send the exact constant name.
	    			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
	    			switch (state) {
	
	    			// A new track is starting: the title comes from the service, the pause button
	    			// shows, blinking stops, and the position resets to 0:00 before any duration
	    			// is known.
	    			case Preparing:
	    				if (audioService != null)
	    					setTrackTitle(audioService.getNowPlayingText());
	    				updatePlayPauseButtons(true);
	    				if (blinkHelper != null && 
	    					currentTimeView != null) {
	    					
	    					blinkHelper.stop();
	    					currentTimeView.setVisibility(View.VISIBLE);
	    				}
	    				if (seekBar != null)
	    					seekBar.setProgress(0);
	    				setCurrentTime("0:00");
	    				break;
	
	    			// updateSeekBar fetches duration and position and starts the one-second
	    			// progress loop now that playback is running.
	    			case Playing:
    					updateSeekBar();
			    		updatePlayPauseButtons(true);
	    				if (blinkHelper != null && 
	    					currentTimeView != null) {
	    					
	    					blinkHelper.stop();
	    					currentTimeView.setVisibility(View.VISIBLE);
	    				}
		    			break;
	    				
	    			// A paused track makes the current-time label blink until another state stops
	    			// it.
	    			case Paused:
		    			updatePlayPauseButtons(false);
	    				if (blinkHelper != null)
	    					blinkHelper.start();
	    				break;
	
	    			// onStop nulls seekBar, so it is looked up again here before being reset.
	    			case Stopped:
	    				if (seekBar == null)
	    					seekBar = (SeekBar)findViewById(R.id.seekbar);
	    				if (seekBar != null)
	    					seekBar.setProgress(0);
	    				setCurrentTime("0:00");
	    			
	    				updatePlayPauseButtons(false);
	    				if (blinkHelper != null && 
	    					currentTimeView != null) {
	    					
	    					blinkHelper.stop();
	    					currentTimeView.setVisibility(View.VISIBLE);
	    				}
	    				// Clears a title left over from the stopped track, unless the title
	    				// already shows the no-track text.
	    				if (statusText != null &&
	    					!statusText.equals(getString(R.string.no_track))) {
	    					
		    				setTrackTitle("");
	    				}
	    				break;

	    			default:
	    				break;
	    			}
	    			// Every state change redraws the rows and re-runs the cache check, so row
	    			// icons and cache states follow the new state. recyclerView is set in onCreate
	    			// and is not null-checked here.
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
	    			checkCache();
	    		}
				else if ("com.lanvetix.anyar.broadcast.POSITION_CHANGED".equals(action)) {
					
		    		// The position is applied to the seek bar as is, on the same scale as the seek
		    		// bar max (the service's duration), and TimeFormatter turns it into the label
		    		// text.
		    		if (seekBar != null) {
		    			
		    			int pos = intent.getIntExtra("com.lanvetix.anyar.extra.SEEK_POSITION", 0);
		    			seekBar.setProgress(pos);
		    			setCurrentTime(TimeFormatter.format(pos));
		    		}
		    	}
				else if ("com.lanvetix.anyar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					
		    		String nowPlayingText = intent.getStringExtra("com.lanvetix.anyar.extra.NOW_PLAYING_TEXT");
		    		// An empty or missing text becomes the no-track string. For example, "Song A"
		    		// arriving after the service has stopped while the title still shows "Song B"
		    		// blanks the title instead of showing "Song A".
		    		if (nowPlayingText == null ||
		    			nowPlayingText.length() == 0)
		    			nowPlayingText = getString(R.string.no_track);
		    		else if (audioService != null &&
		    				 audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
		    				 statusText != null &&
		    				 !statusText.equals(getString(R.string.no_track)))
		    			nowPlayingText = "";
		    		setTrackTitle(nowPlayingText);
				}
				else if ("com.lanvetix.anyar.broadcast.ERROR".equals(action)) {
		    		
					// A null message is ignored so the current title stays.
					String msg = intent.getStringExtra("com.lanvetix.anyar.extra.ERROR_MESSAGE");
		    		if (msg != null) {
		    			
		    			setTrackTitle(msg);
		    		}
		    	}
			}
		}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.lanvetix.anyar.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.lanvetix.anyar.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }

	/**
	 * Replaces the activity's playlist with whatever the playlist manager service has published as
	 * its current playlist, then re-links it with the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Worked out against the old playlist before it is replaced. It is false when
				// there is no service, or when the service holds a different source; a service
				// with no playlist counts as playing.
				boolean audioServiceIsPlaying = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null &&
					 !audioService.getPlaylist().hasSameSource(playlist)))
						audioServiceIsPlaying = false;
				
				// The stored preferences win over whatever modes the loaded file carried, so the
				// user's last shuffle and repeat choice survives a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio290993_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					// Order matters: the list is merged with the service first, so the adapter is
					// built with the corrected current index. Afterwards the list is written back
					// to file.
					mergeServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistToFile();
					
					if (audioServiceIsPlaying) {
					
						audioService.setPlaylist(playlist);
						// Resetting the error count gives the new list a fresh start in the
						// service.
						audioService.errorCount = 0;
					}
					updateSeekBar();
					// Restarts the blinking time label if the service was left paused on this
					// playlist.
					if (audioService != null &&
						isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

						if (blinkHelper != null)
							blinkHelper.start();
					}
				}
			}
			else if ("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// No usable saved file, for example one older than the maximum age, so the list is
				// rebuilt from resources by expansion.
				expandPlaylist();
			}
			else if ("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same steps as PLAYLIST_LOADED but without saving, because expandPlaylist asks
				// the manager to save after expanding. The spinner is stopped even if no playlist
				// was published.
				boolean audioServiceIsPlaying = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null &&
					 !audioService.getPlaylist().hasSameSource(playlist)))
						audioServiceIsPlaying = false;
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio290993_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					mergeServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (audioServiceIsPlaying) {

						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}	
				stopRefreshing();
			}
			else if (!"com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					 "com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String status = intent.getStringExtra("com.lanvetix.anyar.PlaylistManager.extra.STATUS");
				if (status != null) {
				
					// valueOf throws if the status string is not a PlaylistStatus constant name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {

					case ERROR_EXPANDING:
						stopRefreshing();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from the theme, and it feeds the app-name
	 * fallback in share messages.
	 */
	int accentColor = -1;
	
	private int toolbarColor;

	/**
	 * Hold a context-menu choice (request type 1 to 3 and track index) across a permission dialog
	 * or the system settings screen. -1 in either field means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingIndex = -1;
	
	/**
	 * Refreshed from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Mirrors the title text, even when the view is missing, so it can be saved in instance state
	 * and compared with the no-track string.
	 */
	private String statusText;
	
	/**
	 * Contents of the track info dialog. They are filled by the info loaders, shown by
	 * onPrepareDialog and carried across recreation in instance state.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	
	/**
	 * Vertical scroll of the info dialog, saved in onSaveInstanceState and restored after the
	 * dialog lays out.
	 */
	int infoScrollY;
	
	/**
	 * True while the info dialog should be shown. The OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Track whose info is being loaded while progress dialog 3 is up; null when no load is
	 * pending.
	 */
	AudioItem gettingTrackInfo;
	
	InfoLoaderTask infoLoader;
	/**
	 * URI of the last live stream whose metadata request failed. It is written from a task
	 * callback, and volatile makes that write visible to other threads.
	 */
	volatile String lastBadHtml;

	private View infoView;
	
	private Toast toast = null;
	
	/**
	 * serviceBound follows the audio connection callbacks, while bindRequested records that
	 * bindService was called, so onStop unbinds only what onStart bound.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * playlistExpandable decides between file-backed expansion and building straight from
	 * resources. pendingRefresh, when set, plays track 0 once both service and adapter are ready.
	 */
	private boolean playlistExpandable;
	private boolean pendingRefresh;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retained;
	
	/**
	 * refreshNeeded keeps the refresh menu item in the menu. progressPending records a spinner
	 * requested before the menu existed.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	private boolean progressPending;
	
	/**
	 * Flipped on each blink tick to alternate the time label between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so its posts run on the main thread. Task callbacks use it to
	 * touch views.
	 */
	private final Handler handler = new Handler();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * May be replaced by the service's own instance in onServiceConnected or by the manager's list
	 * in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private CacheSession cacheSession;
	/**
	 * Only the most recent check is kept, so onStop can cancel it.
	 */
	private CacheCheckTask cacheCheckTask;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Overwritten by applyToolbarColor, which onCreate calls.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Dialog id for the track info sheet. Id 3 is the progress dialog shown while the info loads.
	 */
	private static final int TRACK_INFO = 2;
	
	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		
		String ret = "";
		switch (type) {
		
		case RingtoneManager.TYPE_RINGTONE:
			ret = getString(R.string.ringtone);
			break;
		
		case RingtoneManager.TYPE_NOTIFICATION:
			ret = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			ret = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: "+type);
		}
		return ret;
	}
	
	/**
	 * Runs when the audio service binds. If the service already holds a non-empty list with the
	 * same source, the activity adopts that instance so both share one object. Otherwise it hands
	 * its own list to the service. Shuffle and repeat icons are refreshed from preferences either
	 * way.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			
			ServiceBinder binder = (ServiceBinder)service;
			// The binder gives the service through a reference whose get() result is cast and used
			// directly.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service left paused makes the time label blink as soon as the screen binds.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				
				if (blinkHelper != null)
					blinkHelper.start();
			}
			if ((playlist != null) &&
				(audioService != null)) {

				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null &&
					servicePlaylist.size() != 0) {
					
					// Use the service's instance when it holds the same playlist.
					if (playlist.hasSameSource(servicePlaylist)) {
					
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
				
					// The service has no list, or an empty one, so it takes the activity's list.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				// Plays from the start only after the service has this playlist, then clears the
				// flag so a rebind does not replay.
				if (pendingRefresh) {
					
					playTrack(0);
					pendingRefresh = false;
				}
			}
	    	updateShuffleIcon(getShuffleMode());
	    	updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			
			serviceBound = false;
		}
	};
	
	/**
	 * Once the cache service binds, its saved state is loaded from this screen's cache file before
	 * the first consistency check runs, so the check sees stored entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			cacheService.loadCacheFile("Audio290993_cache.dat");
			checkCache();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			
			// Marks the cache side as gone; cacheService itself is left assigned.
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	/**
	 * Starts a CacheCheckTask, which brings the cache entries in line with the audio service, once
	 * the cache service is bound.
	 */
	private void checkCache() {

		if (cacheService != null) {

			// An AsyncTask can run only once, so each call builds a fresh task; earlier tasks are
			// not cancelled here.
			cacheCheckTask = new CacheCheckTask();
			cacheCheckTask.activity = this;
			cacheCheckTask.execute();
		}
	}

	// Toggles the current time label to make it blink while paused.
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
	    @Override
	    public final void run() {
	        // No-op until the time label has been found, which happens the first time a time is
	        // set.
	        if (currentTimeView != null) {
	            currentTimeView.setVisibility((blinkOn)
	                    ? View.VISIBLE
	                    : View.INVISIBLE);
	            blinkOn = !blinkOn;
	        }
	    }
	});
	
	/**
	 * Display rotation at creation time.
	 */
	private int lastRotation = -1;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Audio290993_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		
		return "Audio";
	}
	
	/**
	 * Builds a share line from the item. For example, title "Song", artist "Ann", no album, year
	 * "1999" gives "Song (Ann, 1999)", followed by a space and the URI if it is shareable. With no
	 * title, only the URI is used. A null item gives an empty part. The result is always wrapped
	 * in the listening_to string.
	 */
	private String nowPlayingText(AudioItem item) {
		
		String ret = "";
		if ((item != null)) {
			
			ret = item.title;
			if ((ret != null) &&
				(ret.length() > 0)) {
				
				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if ((artist != null) &&
					(artist.length() > 0))
						haveArtist = true;
				if ((album != null) &&
					(album.length() > 0))
						haveAlbum = true;
				if ((year != null) &&
					(year.length() > 0))
						haveYear = true;

				// The bracket lists only the fields present, artist then album then year,
				// separated by commas. Album with year alone gives " (Album, 1999)".
				if (haveArtist || haveAlbum || haveYear) {
				
					ret += " (";
					if (haveArtist) {
						
						ret += artist;
						if (haveAlbum)
							ret += ", " + album;
						if (haveYear)
							ret += ", " + year;
					}
					else if (haveAlbum) {
						
						ret += album;
						if (haveYear)
							ret += ", " + year;
					}
					else if (haveYear) {
						
						ret += year;
					}
					ret += ")";
				}
				
				if (item.hasShareableUri()) {
					
					if (ret.length() > 0)
						ret += " ";
					ret += item.uri;
				}
			}
			else {
				ret = "";
				String uri = item.uri;
				if (uri != null &&
					uri.length() > 0)
						ret = item.uri;
			}
		}
		
		return getString(R.string.listening_to, ret);
	}

	/**
	 * Handles toolbar actions. Share prefers the service's now-playing text and item, then the
	 * playlist's current item, then the app name. The shuffle cases leave ret false, so the
	 * superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret = false;
		int id = item.getItemId();
		switch (id) {
		
		case R.id.share:
			String message = "";
			// The service text is used only once the service has prepared a track, and never when
			// it is the no-track string.
			if ((audioService != null) && audioService.isPrepared()) {
				
				String title = audioService.getNowPlayingText();
				if (title != null &&
					title.length() > 0 &&
					!title.equals(Audio290993.this.getString(R.string.no_track)))
					message = Audio290993.this.getString(R.string.listening_to, title);
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null &&
					currentItem.hasShareableUri())
				{
					if (message.length() > 0)
						message += " ";
					message += currentItem.uri;
				}
			}
			else if ((playlist != null) &&
					 (playlist.getCurrentIndex() != -1)) {
				
				AudioItem currentItem = playlist.getCurrentItem();
				message = nowPlayingText(currentItem);
			}

			// Fallback so the share sheet always receives some text.
			if (message.length() == 0) {
			
				message = Audio290993.this.getString(R.string.listening_to, ColorUtils.getAppName(Audio290993.this, accentColor));
			}
			
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sharingIntent);
			
			ret = true;
			break;
		
		case R.id.stop:
			// Stopping is requested by starting the service with its stop action, not by a direct
			// call.
			if ((audioService != null)) {
		
				Intent intent = new Intent(audioService.getStopAction(), null, Audio290993.this, audioService.getClass());
				startService(intent);
			}
			ret = true;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			ret = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			ret = false;
			break;
			
		// Always reports that there is no current track; it does not scroll the list.
		case R.id.goto_current_track:
			Toast.makeText(Audio290993.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ret = true;
			break;
					
		// The repeat items are handled only when a playlist exists; otherwise they fall through to
		// the superclass.
		case R.id.repeat_mode_off:
			if ((playlist != null)) {
		
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				ret = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if ((playlist != null)) {

				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				ret = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if ((playlist != null)) {
		
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				ret = true;
		    }
			break;
			
		// The scroll position and playback state are saved before expanding, so setupAdapter can
		// scroll back after the new list arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			ret = true;
			break;
			
		default:
	        break;
		}
	    return (ret) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Share is pinned as an always-visible action or removed entirely. The refresh item stays only
	 * for expandable lists, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
	    		
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (refreshNeeded) {
		
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				
				startRefreshing();
			}
		}
		else {
		
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Builds the info dialog and the progress dialog. Both exits of the info dialog clear
	 * showingTrackInfo so it is not reopened after recreation. Cancelling the progress dialog
	 * cancels the loader and removes the dialog so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
	
		case TRACK_INFO:
			infoView = LayoutInflater.from(Audio290993.this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Audio290993.this).
				setCancelable(true).
				setView(infoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).
				create();
			break;
			
	    case 3:
	        dialog = new ProgressDialog(Audio290993.this);
	        ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
	        ((ProgressDialog)dialog).setIndeterminate(true);
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	@Override
                public final void onCancel(DialogInterface dialog) {
	        		// Only acts while a loader is running; a cancel after the result has arrived
	        		// changes nothing.
	        		if (infoLoader != null) {
						infoLoader.cancel(true);
						infoLoader = null;
		        		gettingTrackInfo = null;
		        		removeDialog(3);
					}
                }
	        });
	        break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * True for a non-null URI other than the last one that failed. For example, after "u1" fails,
	 * "u1" gives false and "u2" gives true, so only a stream that failed most recently is skipped.
	 */
	boolean isNewHtml(String uri) {
		
		boolean ret = false;
		if ((uri != null) && !uri.equals(lastBadHtml))
			ret = true;
		return ret;
	}
	
	/**
	 * Receives the stream metadata result, which may arrive off the main thread, and posts the UI
	 * work. The loader fields are cleared at once, so a cancel racing the result finds nothing to
	 * cancel.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		
		infoLoader = null;
		gettingTrackInfo = null;
		if (handler != null) {
			
			handler.post(new Runnable() {
				@Override
	            public final void run() {

	            	removeDialog(3);
	            	
	            	// Compared by reference with ShoutcastInfo.empty(), which the error path
	            	// passes. For example, song title "Live now" gives the item title, two line
	            	// breaks, then "Live now".
	            	if (info != null &&
	            		info != ShoutcastInfo.empty()) {
	            	
		            	String br = System.getProperty("line.separator");
		            	if (info.getSongTitle().length() > 0) {
		            	
			            	infoTitle = item.title + br + br + info.getSongTitle();
		            	}
		            	else
		            		infoTitle = item.title;
		            	
		            	// A non-zero serverStatus reads as online. The listener, peak, maximum and
		            	// bitrate lines follow, each on its own line.
		            	infoShoutcast = (info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
		                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
		                                getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
		                                getString(R.string.metadata_max_listeners, info.maxListeners) + br +
		                                getString(R.string.metadata_bitrate, info.bitrate);
	            	}
	            	else {
	            		
	            		infoTitle = item.title;
	            		infoShoutcast = "";
	            	}
            		// Stream info has no artist, album or year, so those sections are hidden.
            		infoArtist = "";
            		infoAlbum = "";
            		infoYear = "";
	            	infoDescription = item.description;
	            	infoScrollY = 0;
	            	showingTrackInfo = true;
					Audio290993.this.showDialog(Audio290993.TRACK_INFO);
	            }
			});
		}
	}
	
	/**
	 * SHUFFLE only recolours the current drawable. The other modes also reset the drawable to the
	 * plain shuffle icon in the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
            	case SHUFFLE:
            		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            		break;
	            case SEQUENTIAL:
	                imageView.setImageDrawable(getResources().
	                		getDrawable(R.drawable.ic_shuffle_black_24dp));
	                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	            	break;
	            default:
	                imageView.setImageDrawable(getResources().
	                		getDrawable(R.drawable.ic_shuffle_black_24dp));
	            	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	            	break;
            }
        }
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, then stores it under
	 * PLAYLIST_MODE, where getShuffleMode reads it. The service's list is reshuffled only if it
	 * holds different tracks from the activity's, so a list shared by both is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		
		if ((playlist != null)) {
			
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if ((audioService != null))
			servicePlaylist = audioService.getPlaylist();
		if ((servicePlaylist != null)) {
			
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				((playlist == null) ||
	    		 (servicePlaylist.hasSameTracks(playlist) == false)))
	    	{
				servicePlaylist.shuffle();
	    	}
		}
		
    	updateShuffleIcon(mode);
        
    	SharedPreferences settings = getSharedPreferences("com.lanvetix.anyar.AudioActivity", Context.MODE_PRIVATE);
    	if ((settings != null)) {
			
    		SharedPreferences.Editor editor = settings.edit();
    		if ((editor != null)) {

    			editor.putString("PLAYLIST_MODE", mode.name());
    			// commit() writes synchronously, so an immediate getShuffleMode call already sees
    			// the new value.
    			editor.commit();
			}
		}
    	if (message != null && message.length() > 0 )
    		showToast(message);
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK use the active
	 * colour, and OFF uses the inactive one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
            	case OFF:
            		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            		break;
	            case ALL_TRACKS:
	                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
	                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case ONE_TRACK:
	            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	            	break;
            	default:
            		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            		break;
            }
        }	
	}
	
	/**
	 * Pushes the mode to the service and the playlist, updates the icon, and stores it under
	 * REPEAT_MODE, where getRepeatMode reads it. An empty or null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		
    	SharedPreferences settings = getSharedPreferences("com.lanvetix.anyar.AudioActivity", Context.MODE_PRIVATE);
    	if ((settings != null)) {
			
    		SharedPreferences.Editor editor = settings.edit();
    		if ((editor != null)) {

    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
			}
		}
    	if (message != null && message.length() > 0)
    		showToast(message);
	}
	
	@Override
	protected boolean isParentReachable() {
		
		return helper.isParentReachable(this, "material");
	}
	
	/**
	 * Reuses one Toast, so quick repeated toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		
		if (msg != null && msg.length() > 0) {

			if ((toast == null))
				toast = Toast.makeText(Audio290993.this, "", Toast.LENGTH_SHORT);

			if ((toast != null)) {
            		toast.setText(msg);
            		toast.show();
				}
		}
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or outside
	 * taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cListener) {
		
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cListener).
			create().show();
	}
	
	/**
	 * The argument is honoured only when the service holds this playlist; otherwise the controls
	 * always show play. Exactly one of play and pause is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		if (isPlaying && 
			(isPlayingCurrentPlaylist())) {
				
			isPlaying = true;
		}
		else {
			
			isPlaying = false;
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * -1 means use the toolbar theme's primary text colour. The inactive colour is the theme's
	 * secondary colour derived from the active one, or equals it when no toolbar theme is set.
	 * Transport buttons and times get the active colour, while shuffle and repeat start inactive.
	 */
	private void applyToolbarColor(int toolbarColor) {
		
		if (toolbarColor == -1) {
			
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
			
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {

			activeColor = toolbarColor;
		}

		inactiveColor = activeColor;
		
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
		
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}
		
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        	textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        	textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) 
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) 
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        	textView.setTextColor(activeColor);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		switch (requestCode) {
		
		// Return from the system write-settings screen opened by requestWriteSettings. If writing
		// is now allowed, the stored choice continues to the storage permission step; otherwise it
		// is dropped.
		case 50:
			if (canWriteSettings()) {
				
				if (pendingRequestType != -1 && pendingIndex != -1)
					requestWriteStorage(pendingRequestType, pendingIndex);
			}
			else {
				
				pendingRequestType = -1;
				pendingIndex = -1;
			}
			break;
			
    	default:
            break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Stores the text before touching the view, so it is saved even while the view has not been
	 * found.
	 */
	private void setTrackTitle(String title) {
		
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	
	private void setCurrentTime(String time) {
		
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTime(String time) {
		
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	/**
	 * On returning to an expandable playlist, the list is re-expanded if it was expanded before,
	 * or reloaded from file if it was saved. A day is the maximum age of a saved list that is still
	 * used.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		if (playlistExpandable) {
			
			AdLoader.reset();
			
	    	PlaylistStatus status = Audio290993_PlaylistManager.getStoredStatus(this);
	    	if (status == PlaylistStatus.EXPANDED)
	    		expandPlaylist();
	    	else if (status == PlaylistStatus.SAVED)
	    		loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON file. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadSavedPlaylist(long playlistMaxAgeMilliSecs) {

    	Intent intent = new Intent("com.lanvetix.anyar.Audio290993.PlaylistManager.action.LOAD", null, Audio290993.this, Audio290993_PlaylistManager.class);
    	intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME","Audio290993_playlist.json");
    	intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMilliSecs);
    	startService(intent);
	}
	
	/**
	 * Publishes an empty placeholder list, with folder and modes, as the manager's current
	 * playlist, then has the manager fill it from the resource arrays and save it. Completion
	 * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one stops the
	 * spinner started here.
	 */
	void expandPlaylist() {

    	Intent intent = new Intent("com.lanvetix.anyar.Audio290993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio290993_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.folder = "Audio290993/playlist_773901_647135_290993";
    	expander.type = Playlist.PlaylistType.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
    	expander.ownerClassName = this.getClass().getName();
    	Audio290993_PlaylistManager.setCurrentPlaylist(expander.build());
    	intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio290993_track_files);
    	intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio290993_track_titles);
    	intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio290993_track_descriptions);
    	intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio290993_track_types);
    	intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", "Audio290993_playlist.json");
    	intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);

    	startRefreshing();
	}
	
	/**
	 * Request codes 1, 2 and 3 are the context menu group ids and map to ringtone, notification
	 * and alarm. The pending choice is cleared afterwards whatever the outcome. An empty grant
	 * array, as for an interrupted request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		
    	switch (requestCode) {
    	
		case 1:
	        if ((grantResults.length > 0) &&
	        	(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	
	        	setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
	        break;
	        
		case 2:
			if ((grantResults.length > 0) &&
		    	(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
	        
		case 3:
			if ((grantResults.length > 0) &&
		    	(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
	        
    	default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    	
    	pendingRequestType = -1;
    	pendingIndex = -1;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for ringtones only, the device has telephony. Any failure
	 * shows a toast; otherwise SetRingtoneService does the work.
	 */
	private void setAsSound(int index, int ringtoneType) {
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			
			if (playlist != null) {
				
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index))
					selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					
					if (selectedItem.trackType.isLiveStream()) {
						
		    			Toast.makeText(Audio290993.this, Audio290993.this.
		    					getString(R.string.unable_to_set_live_stream,
		    							getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		
						Toast.makeText(Audio290993.this, Audio290993.this.getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
					}
					else {
					
						Intent intent = new Intent(Audio290993.this, SetRingtoneService.class);
						intent.putExtra("com.lanvetix.anyar.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.lanvetix.anyar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lanvetix.anyar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					
	    			Toast.makeText(Audio290993.this, Audio290993.this.getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
			}
			else {
				
				Toast.makeText(Audio290993.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
		
			Toast.makeText(Audio290993.this, Audio290993.this.
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Records the choice, then asks for storage permission, first showing a rationale dialog if
	 * Android suggests one. If permission is already granted, it applies the sound at once and
	 * clears the pending choice.
	 */
	private void requestWriteStorage(final int requestType, int index) {
		
		pendingRequestType = requestType;
    	pendingIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio290993.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
		    != PackageManager.PERMISSION_GRANTED) {
		
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        
		    	// Explain why the permission is needed before asking for it.
		    	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
		        	@Override
					public final void onClick(DialogInterface dialog, int which) {
		        		switch (which) {
		        		
		        		case DialogInterface.BUTTON_POSITIVE:
					        ActivityCompat.requestPermissions(Audio290993.this,
					    		new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    		pendingRequestType);
		        			break;
		        			
		        		case DialogInterface.BUTTON_NEGATIVE:
		        		default:
		        			pendingRequestType = -1;
		        	    	pendingIndex = -1;
		        			break;
		        		}
		        	}
		        },
		        new DialogInterface.OnCancelListener() {
		        	@Override
					public final void onCancel(DialogInterface dialog) {
	        			pendingRequestType = -1;
	        	    	pendingIndex = -1;
		        	}
		        });
		    }
		    else {
			
		        ActivityCompat.requestPermissions(this,
		    		new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    		requestType);
			}
		}
		else {

			switch (requestType) {
			
			case 1:
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
			pendingRequestType = -1;
	    	pendingIndex = -1;
		}
	}
	
	/**
	 * Records the choice and, after confirmation, opens the system screen that grants this app
	 * permission to write settings. The outcome comes back to onActivityResult with request code
	 * 50.
	 */
	private void requestWriteSettings(final int requestType, int index) {
		
		pendingRequestType = requestType;
    	pendingIndex = index;

    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        	@Override
			public final void onClick(DialogInterface dialog, int which) {
        		switch (which) {
        		
        		case DialogInterface.BUTTON_POSITIVE:
        	        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        	        intent.setData(Uri.parse("package:" + "com.lanvetix.anyar"));
        	        startActivityForResult(intent, 50);
        	        break;
        	        
        		case DialogInterface.BUTTON_NEGATIVE:
        		default:
        			pendingRequestType = -1;
        	    	pendingIndex = -1;
        			break;
        		}
        	}
        },
        new DialogInterface.OnCancelListener() {
        	@Override
			public final void onCancel(DialogInterface dialog) {
    			pendingRequestType = -1;
    	    	pendingIndex = -1;
        	}
        });
	}

	/**
	 * Routes transport and mode buttons. Play hands the activity's list to the service and starts
	 * at its current index. Prev and next go through the service while it plays this list, and
	 * otherwise only move the list's selection and redraw.
	 */
	@Override
	public void onClick(View v) {
		
		if ((v != null)) {
			
			int viewId = v.getId();
			if (viewId == R.id.play) {
				
				if ((audioService != null)) {
					
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio290993.this, audioService.getClass());
					// Stays 0 only when there is no playlist; with one, the playlist's current
					// index is sent.
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					intent.putExtra("com.lanvetix.anyar.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.lanvetix.anyar.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause) {

				if ((audioService != null)) {
			
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio290993.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {

				if ((audioService != null)) {
			
					Intent intent = new Intent(audioService.getStopAction(), null, Audio290993.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				
				if (isPlayingCurrentPlaylist()) {
					
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio290993.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					
					playlist.moveToPrevious();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null)
			    		adapter.notifyDataSetChanged();
				}
				else {

	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				
				if (isPlayingCurrentPlaylist()) {
					
					Intent intent = new Intent(audioService.getNextAction(), null, Audio290993.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null)
			    		adapter.notifyDataSetChanged();
				}
				else {

	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
            		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				
				// Each tap advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
				// a toast naming the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
            	
		            case OFF:
		            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		            	break;
		            	
		            case ALL_TRACKS:
		            	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		            	break;
		            	
		            case ONE_TRACK:
		            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		            	break;

		            default:
		            	break;
				}
			}
		}
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the service gives for it.
	 */
	private boolean hasCachedFile(String uri) {
		
		return cacheService != null &&
			   uri != null &&
			   uri.length() > 0 &&
			   new File(cacheService.getItemPath(uri)).exists();
	}
	
	/**
	 * Looks the seek bar up again on every call because onStop nulls it. It is enabled only while
	 * the service holds this playlist, with its max set to the duration. A position or duration of
	 * -1 shows 0:00. A playing track starts the one-second progress loop.
	 */
	private void updateSeekBar() {
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			
			if (audioService != null &&
				isPlayingCurrentPlaylist() == true) {
					
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					
					seekBar.setMax(audioService.getDuration());
					if ((titleView == null))
						setTrackTitle(audioService.getNowPlayingText());
					int curPos = audioService.getPosition();
					if (curPos != -1) {
			
						seekBar.setProgress(curPos);
						setCurrentTime(TimeFormatter.format(curPos));
					}
					else {
						
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int durationMillisecs = audioService.getDuration();
					if (durationMillisecs != -1) {
						
						setTotalTime(TimeFormatter.format(durationMillisecs));
					}
					else {
						
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public final void onStopTrackingTouch(SeekBar seekBar) {}
					@Override public final void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
						
						// Only drags by the user seek, and only while the service plays this list;
						// otherwise just the label follows the thumb.
						if (fromUser &&
								(audioService != null)) {
							
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
	
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Compares by source, so a reloaded or expanded copy of the same playlist still counts as
	 * current.
	 */
	private boolean isPlayingCurrentPlaylist() {
		
		if (audioService != null &&
			playlist != null &&
			playlist.hasSameSource(audioService.getPlaylist())) 
			return true;
		else
			return false;
	}
	
	/**
	 * Before Android 6 no runtime check is needed, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		
		boolean permitted = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	
			permitted = true;
		}
		else {
			
			if (Settings.System.canWrite(this)) {
				
				permitted = true;
			}
		}
		return permitted;
	}
	
	/**
	 * A missing TelephonyManager still counts as having a phone; only PHONE_TYPE_NONE rules
	 * ringtones out.
	 */
	private boolean hasPhoneService() {
		
		boolean hasPhoneService = true;
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
    		
    		hasPhoneService = false;
    	}
        return hasPhoneService;
	}
	
	/**
	 * If the menu has not been built yet, the request is remembered and onCreateOptionsMenu starts
	 * the spinner later.
	 */
	private void startRefreshing() {
		
		if ((refreshItem != null)) {
			
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	void stopRefreshing() {
		
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		progressPending = false;
	}
	
	/**
	 * Re-posts itself every second while the service is playing, so the loop ends by itself once
	 * playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			
			if ((audioService != null)) {
				
				if ((seekBar != null)) {
					
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
			
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else {

						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Gives the service the new list while keeping the service's current track selected. Callers
	 * have already assigned newList to playlist before calling. A service list with a different
	 * source returns early, so the service keeps its own list.
	 */
	private void mergeServicePlaylist(Playlist newList) {
		
		if (audioService != null && newList != null) {
			
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				
				Playlist.syncState();
				if (!servicePlaylist.isSameAs(playlist)) {
					
					if (!servicePlaylist.hasSameSource(newList))
						return;
					
					// Keep the track the service is on selected in the new list.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							
							trackIndex = newList.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newList.indexOfUri(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (newList.isValidIndex(trackIndex))
						newList.setCurrentIndex(trackIndex);
				}
				// Copies the service's state onto the new list so the rows show it as playing or
				// paused.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.errorCount = 0;
		}
	}

	/**
	 * The playlist goes through the manager's static current playlist, and the intent carries only
	 * the file name.
	 */
	private void savePlaylistToFile() {
		
    	Intent intent = new Intent("com.lanvetix.anyar.Audio290993.PlaylistManager.action.SAVE", null, Audio290993.this, Audio290993_PlaylistManager.class);
    	intent.putExtra("com.lanvetix.anyar.PlaylistManager.extra.FILENAME", "Audio290993_playlist.json");
    	Audio290993_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playback state and
	 * the current index in this activity's preferences. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		
		if (layoutManager != null) {
			
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if ((settings != null)) {
				
				SharedPreferences.Editor editor = settings.edit();
				if ((editor != null)) {
					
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
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
	 * saved row. A pending refresh plays track 0 if the service is stopped, or is paused on
	 * another list; the flag is cleared either way.
	 */
	void setupAdapter() {
		
        RecyclerView.Adapter adapter = null;

        if (recyclerView != null) {
        	
		    if (recyclerView.getAdapter() == null) {
	
		        adapter = new TrackListAdapter(Audio290993.this,
                        Audio290993.this,
                        Audio290993.this,
                        playlist,
		            	R.layout.audio_list_row_audio290993);
		        recyclerView.setAdapter(adapter);
		    }
		    else {
		    	
		        adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	((TrackListAdapter)adapter).setPlaylist(playlist);
                }
		    }

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				
				int index = settings.getInt("listIndex", 0);
				if ((layoutManager != null))
					layoutManager.scrollToPosition(index);
			}
			if (pendingRefresh &&
				playlist != null &&
				audioService != null) {
		    	
	            boolean audioServiceIsPlaying = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() &&
					 !audioServiceIsPlaying))
					playTrack(0);
				pendingRefresh = false;
		    }
        }
	}
	
	/**
	 * The stored value wins, defaulting to OFF when none is stored. valueOf throws if the stored
	 * string is not a constant name. The fallbacks apply only when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.lanvetix.anyar.AudioActivity", Context.MODE_PRIVATE);
    	if ((settings != null)) {
			
	    	mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
    	if (mode == null) {
    		
    		if (playlist != null)
    			mode = playlist.repeatMode;
    		else if (audioService != null)
    			mode = audioService.getRepeatMode();
    		else
    			mode = Playlist.RepeatMode.OFF;
    	}
    	return mode;
	}
	
	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default stored value.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.lanvetix.anyar.AudioActivity", Context.MODE_PRIVATE);
    	if ((settings != null)) {
			
	    	mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
    	if (mode == null) {
    		
    		if (playlist != null)
    			mode = playlist.shuffleMode;
    		else if (audioService != null)
    			mode = audioService.getShuffleMode();
    		else
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return mode;
	}

	/**
	 * Builds the screen and obtains a playlist. If the manager is not already loading, an
	 * expandable list is loaded from its saved file and any other list is built from resources at
	 * once. Otherwise the running load is left to finish and report by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio290993_activity_title);

		// The controls must be inflated here, before the buttons below are looked up.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    	if ((viewStub != null)) {
    		
    		viewStub.setLayoutResource(R.layout.music_controls);
    		// With View.NO_ID as the inflated id, the inflated controls keep the id from their own layout.
    		viewStub.setInflatedId(View.NO_ID);
    		View inflated = viewStub.inflate();
    		if (inflated == null)
    			viewStub.setVisibility(View.GONE);
    	}
    	
        if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if ((playButton != null))
			playButton.setOnClickListener(Audio290993.this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ((pauseButton != null))
			pauseButton.setOnClickListener(Audio290993.this);

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) 
	        imageButton.setOnClickListener(Audio290993.this);
		imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) 
	        imageButton.setOnClickListener(Audio290993.this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
	        imageButton.setOnClickListener(Audio290993.this);
	    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (imageButton != null)
	        imageButton.setOnClickListener(Audio290993.this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    // The RecyclerView must exist in the layout; it is used without a null check here and in
	    // many handlers.
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ColorUtils.getThemeColor(this);
	    
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// An info load or info dialog being restored decides the maximum age passed to
			// loadSavedPlaylist below.
			restoringTrackInfo = (gettingTrackInfo != null) || showingTrackInfo;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	
	        	setTrackTitle(statusText);
	        }
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingRefresh = false;
	    if (Audio290993_PlaylistManager.isLoading(this) == false) {
	    	
	    	playlistExpandable = Playlist.isExpandable(this,
	    			R.array.Audio290993_track_types,
	    			R.array.Audio290993_track_files);
	
	    	if (playlistExpandable == true) {
	    	
		    	refreshNeeded = true;
	    		// A day normally; 0 is passed instead while track info is being restored.
	    		long maxAgeMilliSeconds = 0;
	    		if (!showingTrackInfo &&
	    			!restoringTrackInfo) {

	    			maxAgeMilliSeconds = DateUtils.DAY_IN_MILLIS; 
	    		}
	    		loadSavedPlaylist(maxAgeMilliSeconds);
	    	}
	    	else {
    
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.folder = "Audio290993/playlist_773901_647135_290993";
		        expander = expander.fromResources(this,
		    						  R.array.Audio290993_track_files,
		    						  R.array.Audio290993_track_titles,
		    						  R.array.Audio290993_track_descriptions,
		    						  R.array.Audio290993_track_types);
		        expander.type = Playlist.PlaylistType.AUTOMATIC;
		    	expander.shuffleMode = getShuffleMode();
		    	expander.repeatMode = getRepeatMode();
		        expander.ownerClassName = this.getClass().getName();
	    		playlist = expander.build();
	
	    		setupAdapter();
	    	}
	    }
	    else {
	    	
	    	// After recreation these flags come from instance state. Only a fresh start works them
	    	// out again while a load is still running.
	    	if (savedInstanceState == null) {
	    		
		    	playlistExpandable = Playlist.isExpandable(this,
		    			R.array.Audio290993_track_types,
		    			R.array.Audio290993_track_files);
		    	refreshNeeded = playlistExpandable;
	    	}
	    	
	    	// An expansion started by an earlier instance is still running, so the spinner is
	    	// shown until its broadcast arrives.
	    	if (Audio290993_PlaylistManager.isExpanding(this)) {
	    		
	    		startRefreshing();
	    	}
	    }
	    
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the banner ad...
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	    
		// The rotation is stored in lastRotation before the toolbar colours are applied.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyToolbarColor(-1);
	}

	/**
	 * Cancels any info load and drops the service reference. Unbinding happened earlier, in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		if (infoLoader != null) {
		
			infoLoader.cancel(true);
			infoLoader = null;
		}
		this.gettingTrackInfo = null;
		this.audioService = null;
	}

	/**
	 * Refills the info dialog each time it is shown. Each optional section hides its heading,
	 * divider and text together when its value is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		switch (id) {
	    
		case TRACK_INFO:
			if (showingTrackInfo && 
				(infoView != null)) {
	
				TextView infoTextView = (TextView)infoView.findViewById(R.id.title_text);
				if ((infoTextView != null)) {
		
					// A missing title shows a placeholder string instead of an empty line.
					if (infoTitle != null &&
						infoTitle.length() > 0)
							infoTextView.setText(infoTitle);
					else
						infoTextView.setText(Audio290993.this.getString(R.string.track_has_no_title));
				}
				
				infoTextView = (TextView)infoView.findViewById(R.id.artist_text);
				View infoHeading = infoView.findViewById(R.id.artist_heading);
				View infoLine = infoView.findViewById(R.id.artist_line);
				if (infoArtist != null &&
			    	infoArtist.length() > 0) {
					
					if ((infoHeading != null))
						infoHeading.setVisibility(View.VISIBLE);
					if ((infoLine != null))
						infoLine.setVisibility(View.VISIBLE);
					if ((infoTextView != null)) {
			
						infoTextView.setText(infoArtist);
				    	infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {

					if ((infoHeading != null))
						infoHeading.setVisibility(View.GONE);
					if ((infoLine != null))
						infoLine.setVisibility(View.GONE);
					if ((infoTextView != null)) {

						infoTextView.setVisibility(View.GONE);
					}
				}
				
				infoTextView = (TextView)infoView.findViewById(R.id.album_text);
				infoHeading = infoView.findViewById(R.id.album_heading);
				infoLine = infoView.findViewById(R.id.album_line);
				if (infoAlbum != null &&
			    	infoAlbum.length() > 0) {
					
					if ((infoHeading != null))
						infoHeading.setVisibility(View.VISIBLE);
					if ((infoLine != null))
						infoLine.setVisibility(View.VISIBLE);
					if ((infoTextView != null)) {
			
						infoTextView.setText(infoAlbum);
				    	infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {

					if ((infoHeading != null))
						infoHeading.setVisibility(View.GONE);
					if ((infoLine != null))
						infoLine.setVisibility(View.GONE);
					if ((infoTextView != null)) {

						infoTextView.setVisibility(View.GONE);
					}
				}
				
				infoTextView = (TextView)infoView.findViewById(R.id.year_text);
				infoHeading = infoView.findViewById(R.id.year_heading);
				infoLine = infoView.findViewById(R.id.year_line);
				if (infoYear != null &&
			    	infoYear.length() > 0) {
					
					if ((infoHeading != null))
						infoHeading.setVisibility(View.VISIBLE);
					if ((infoLine != null))
						infoLine.setVisibility(View.VISIBLE);
					if ((infoTextView != null)) {
			
						infoTextView.setText(infoYear);
				    	infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {

					if ((infoHeading != null))
						infoHeading.setVisibility(View.GONE);
					if ((infoLine != null))
						infoLine.setVisibility(View.GONE);
					if ((infoTextView != null)) {

						infoTextView.setVisibility(View.GONE);
					}
				}
				
				infoTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);
				infoHeading = infoView.findViewById(R.id.shoutcast_heading);
				infoLine = infoView.findViewById(R.id.shoutcast_line);
				if (infoShoutcast != null &&
			    	infoShoutcast.length() > 0) {
					
					if ((infoHeading != null))
						infoHeading.setVisibility(View.VISIBLE);
					if ((infoLine != null))
						infoLine.setVisibility(View.VISIBLE);
					if ((infoTextView != null)) {
			
						infoTextView.setText(infoShoutcast);
				    	infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {

					if ((infoHeading != null))
						infoHeading.setVisibility(View.GONE);
					if ((infoLine != null))
						infoLine.setVisibility(View.GONE);
					if ((infoTextView != null)) {

						infoTextView.setVisibility(View.GONE);
					}
				}
				
				infoTextView = (TextView)infoView.findViewById(R.id.description_text);
				infoHeading = infoView.findViewById(R.id.description_heading);
				infoLine = infoView.findViewById(R.id.description_line);
				if (infoDescription != null &&
			    	infoDescription.length() > 0) {
					
					if ((infoHeading != null))
						infoHeading.setVisibility(View.VISIBLE);
					if ((infoLine != null))
						infoLine.setVisibility(View.VISIBLE);
					if ((infoTextView != null)) {
			
						infoTextView.setText(infoDescription);
				    	infoTextView.setVisibility(View.VISIBLE);

				    	final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							
							// Posted so the scroll runs after the dialog has laid out the new
							// text; scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
							    public void run() {
							    	scrollView.scrollTo(0, infoScrollY);
							    }
							});
						}
					}
				}
				else {

					if ((infoHeading != null))
						infoHeading.setVisibility(View.GONE);
					if ((infoLine != null))
						infoLine.setVisibility(View.GONE);
					if ((infoTextView != null)) {

						infoTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Starts loading info for gettingTrackInfo. Live streams go to ShoutcastInfoTask unless they
		// failed before. Assets and other files go to AssetInfoTask or FileInfoTask. With no
		// item, the progress dialog is only dismissed.
		case 3:
			if ((gettingTrackInfo != null)) {

				AudioItem trackItem = gettingTrackInfo;
				// A final copy for the anonymous callbacks, because gettingTrackInfo is cleared
				// before they run.
				final AudioItem itemFinal = gettingTrackInfo;
				if (trackItem.trackType.isLiveStream() == true) {
					
                    if (isNewHtml(trackItem.uri)) {
                    	
                    	gettingTrackInfo = trackItem;
                    	ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                    		@Override
                            public final void onResult(ShoutcastInfo result) {

    	                    	showTrackInfo(itemFinal, result);
    	                    }

    	                    @Override
                            public final void onError(String html, int code) {

    	                    	// Remember the failing stream so it is not queried again.
    	                    	lastBadHtml = itemFinal.uri;
    	                    	showTrackInfo(itemFinal, ShoutcastInfo.empty());
    	                    }
    	                };
    	                
    	            	ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
    	            	infoLoader = task;
    	            	task.execute(trackItem.uri);
                    }
                    else {
                    	
                    	showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
				}
				else {
				
					gettingTrackInfo = trackItem;
		    		TrackInfoListener callback = new TrackInfoListener() {
		    			@Override
						public final void onTrackInfo(TrackInfo result) {
		
							// Clears the loader fields at once; the UI work is posted to the main
							// thread, since the callback may arrive elsewhere.
							infoLoader = null;
	    	                gettingTrackInfo = null;
	    	                if (handler != null) {
	    	                	
	    	                	final TrackInfo resultFinal = result;
	    	                	handler.post(new Runnable() {
	    	                		@Override public final void run() {
	                                	
	                                	removeDialog(3);
	                                	
	                                	infoTitle = itemFinal.title;
	                                	if (resultFinal != null) {
	                                		
			                            	infoArtist = resultFinal.artist;
			                            	infoAlbum = resultFinal.album;
			                            	infoYear = resultFinal.year;
	                                	}
	                                	else {
	                                		
	    		                            infoArtist = "";
	    		                            infoAlbum = "";
	    		                            infoYear = "";
	                                	}
    			            			infoDescription = itemFinal.description;
    			            			infoShoutcast = "";
	                                	infoScrollY = 0;
	                            		showingTrackInfo = true;
	                                	Audio290993.this.showDialog(TRACK_INFO);
	    	                        }
	    	                	});
	    		            }
		    	    	}
		    		};
		    		
		    		if (trackItem.isAsset()) {
		    			
			    		AssetInfoTask task = new AssetInfoTask(callback);
			    		infoLoader = task;
	                	try {
	                		
		        			String fileName = trackItem.uri;
		        			String folder = playlist.folder;
		        	    	// The asset path is prefixed with the playlist folder when there is
		        	    	// one. For example, folder "F" and URI "a.mp3" open "F/a.mp3".
		        	    	if ((folder != null) &&
		        	    		!"".equals(folder))
		        	    			fileName = folder + "/" + fileName;
		        	    	
	                		AssetFileDescriptor afd = getAssets().openFd(fileName);
		        			task.execute(afd);
		        		}
		        		catch (IOException ioe) {
		        			
		        			// A missing asset ends the load and shows the could-not-get-item toast
		        			// in place of the info dialog.
		        			ioe.printStackTrace();
		                	infoLoader = null;
	                		gettingTrackInfo = null;
	                		if (handler != null) {
	
	                        	handler.post(new Runnable() {
	                        		@Override
									public final void run() {
										
                                    	Audio290993.this.removeDialog(3);
                                    	Toast.makeText(Audio290993.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
	                		}
		        		}
		    		}
		    		else {
		    			
	    				FileInfoTask task = new FileInfoTask(callback);
		    			infoLoader = task;
		    			task.execute(trackItem.uri);
		    		}
				}
			}
			else if (handler != null) {
        		handler.post(new Runnable() {
        			@Override
					public final void run() {
                		
                    	Audio290993.this.removeDialog(3);
					}
                });
        	}
			break;

		default:
			break;
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the stored modes, falling back to
	 * the repeat-off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if ((item != null)) {
			
			SubMenu subMenu = item.getSubMenu();
			if ((subMenu != null)) {
				
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem subMenuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ((subMenuItem != null))
					subMenuItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if ((item != null)) {
			
			SubMenu subMenu = item.getSubMenu();
			if ((subMenu != null)) {
				
				int resId = 0;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
					
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem subMenuItem = subMenu.findItem(resId);
				if ((subMenuItem != null))
					subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the list position and playback state every time the screen leaves the foreground.
	 */
	@Override
    protected void onPause() {
		
		super.onPause();
		
		savePlaybackState();
		retained = false;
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
	 * Marks that the activity is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll position is read from its live view only while it is showing, so a
	 * closed dialog does not overwrite the saved value.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
		
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && 
				(infoView != null)) {
	
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three receivers, each only once per start, then
	 * refreshes the seek bar from whatever the service is doing.
	 */
	@Override
	protected void onStart() {
	  	
	    super.onStart();
    	
		playerType = PodcastPreferences.getPlayerType(this);
		
    	// Start (and bind to) the audio service...
    	if (!serviceBound
    		 && !bindRequested) {

    		bindRequested = true;
    		Intent audioIntent = new Intent("com.lanvetix.anyar.audio.action.START", null, Audio290993.this, AudioService.class);
    		audioIntent.putExtra("com.lanvetix.anyar.extra.PLAYER_TYPE", 0);
    		// BIND_AUTO_CREATE creates the service if it is not running; the START action and
    		// player type are part of the intent the service sees at bind time.
    		bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    		bindService(new Intent("com.lanvetix.anyar.AudioCache.action.START", null, Audio290993.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    	
		if (audioReceiver == null) {
			
            IntentFilter audioFilter = new IntentFilter("com.lanvetix.anyar.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lanvetix.anyar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lanvetix.anyar.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lanvetix.anyar.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lanvetix.anyar.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if ((audioReceiver != null))
            	registerReceiver(audioReceiver, audioFilter);
		}
    	
        if ((ringtoneReceiver == null)) {
        	
            IntentFilter ringtoneFilter = new IntentFilter("com.lanvetix.anyar.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lanvetix.anyar.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ((ringtoneReceiver != null))
            	registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        
        if ((playlistReceiver == null)) {
        	
            IntentFilter playlistFilter = new IntentFilter("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lanvetix.anyar.Audio290993.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ((playlistReceiver != null))
            	registerReceiver(playlistReceiver, playlistFilter);
        }
        
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache check, unbinds
	 * both services and unregisters all receivers. It nulls the cached views so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		
		// Save a snapshot of the playlist to a file...
		if (playlistExpandable &&
			!Audio290993_PlaylistManager.isSaving(Audio290993.this)) {
			
			savePlaylistToFile();
		}
		
		if ((cacheCheckTask != null)) {
			
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		
		if (bindRequested) {
			
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
	    	bindRequested = false;
		}
		if ((audioReceiver != null)) {

			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if ((ringtoneReceiver != null)) {
			
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;		
		}
		if ((playlistReceiver != null)) {
			
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;		
		}

    	titleView = null;
        seekBar = null;
		stopRefreshing();
	}
	
	/**
	 * Sets the list index first, then reads the item through the adapter. The service gets the
	 * list and a play intent for that index. If the service is not bound, the same intent is used
	 * to bind it.
	 */
	private void playTrack(int index) {
		
		if (playlist != null)
			playlist.setCurrentIndex(index);
    	
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? ((TrackListAdapter)adapter).getItem(index)
                : null;
	    if ((item != null)) {

	    	if (audioService != null) {
	    	
			    audioService.setPlaylist(playlist);
	            audioService.errorCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio290993.this, audioService.getClass());
				intent.putExtra("com.lanvetix.anyar.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so the next updateSeekBar call takes the new track's title from the
				// service.
				titleView = null;
				if (serviceBound == false) {
					
			    	bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					
					updateSeekBar();
				}
	    	}
	    }
	}
	
	/**
	 * A visual colour of -1 leaves the controls background unchanged; the contrasting colour
	 * always goes to applyToolbarColor, where -1 means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int visualSwatchColor, int contrastingSwatchColor) {
		
		if (visualSwatchColor != -1) {
			
			toolbarColor = visualSwatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(contrastingSwatchColor);
	}
	
	/**
	 * The item id carries the track index and the group id carries the action. Groups 1 to 3 first
	 * secure write-settings permission, then storage permission, before setting a tone. Unknown
	 * groups, or an index of -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
	    final int index = item.getItemId();
	    if (index != -1) {
		
	    	boolean doDefault = false;
	        switch (item.getGroupId()) {

	        case 1:
	        	if (ringtoneEnabled) {
	        		
	        		if (canWriteSettings())
	        			requestWriteStorage(1, index);
	        		else
	        			requestWriteSettings(1, index);
	        	}
	        	break;
	        	
	        case 2:
	        	if (notificationEnabled) {
	        		
	        		if (canWriteSettings())
	        			requestWriteStorage(2, index);
	        		else
	        			requestWriteSettings(2, index);
	        	}
	        	break;
	        	
	        case 3:
	        	if (alarmEnabled) {
	        		
	        		if (canWriteSettings())
	        			requestWriteStorage(3, index);
	        		else
	        			requestWriteSettings(3, index);
	        	}
	        	break;
		
            case 4:
				if (shareEnabled) {

					Intent sharingIntent = null;
		    		if (playlist != null) {
		    			
		    			AudioItem track = playlist.getItem(index);
			    		if (track != null) {
				    			
		    				String message = nowPlayingText(track);
		    				if (message.length() == 0) {
		    				
		    					message = Audio290993.this.getString(R.string.listening_to, ColorUtils.getAppName(Audio290993.this, accentColor));
		    				}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
			    		}
			    		else
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    		}
		    		else
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		
		    		if ((sharingIntent != null)) 
		    			startActivity(sharingIntent);
				}
				break;
				
	        // Only records the track and opens progress dialog 3; onPrepareDialog starts the
	        // actual load.
	        case 6:
	        	if ((playlist != null)) {
	        		
        			AudioItem track = playlist.getItem(index);
	        		if ((track != null)) {
	        			
	        			gettingTrackInfo = track;
	        			showDialog(3);
	        		}
	        	}
	            break;
	            
	        // Groups 11 and 12 start a download with the bound cache service, or else send it an
	        // intent, differing only in the autoplay flag: true for 11, false for 12.
	        case 11:
	        	if ((playlist != null)) {
	        		
	        		AudioItem track = playlist.getItem(index);
	        		if ((track != null) &&
	        			track.isCacheable() &&
	        			!track.trackType.isLiveStream()) {

	    	    		if (cacheService != null) {
	    	    			
	    	    			cacheService.downloadItem(track.uri, false, true);
		    	    	}
	    	    		else {
	    	    			
			    	    	Intent intent = new Intent("com.lanvetix.anyar.AudioCache.action.DOWNLOAD", null,  Audio290993.this.getApplicationContext(),  AudioCacheService.class);
			    	    	intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", track.uri);
			    	    	intent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", true);
			    	    	startService(intent);
	    	    		}
	        		}
	        	}
	            break;
	            
	        case 12:
	        	if ((playlist != null)) {
	        		
	        		final AudioItem track = playlist.getItem(index);
	        		if ((track != null) &&
	        			track.isCacheable() &&
	        			!track.trackType.isLiveStream()) {
	        			
	    	    		if (cacheService != null) {
	    	    			
		    	    		cacheService.downloadItem(track.uri, false, false);
		    	    	}
	    	    		else {
	    	    			
		    	    		Intent intent = new Intent("com.lanvetix.anyar.AudioCache.action.DOWNLOAD", null,  Audio290993.this.getApplicationContext(),  AudioCacheService.class);
		    	    		intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", track.uri);
		    	    		intent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", false);
		    	    		startService(intent);
	    	    		}
	        		}
	        	}
	            break;
	            
	        case 13:
	        	if ((playlist != null)) {
	        		
	        		if ((cacheService != null)) {
	        			
	        			AudioItem track = playlist.getItem(index);
	        			if ((track != null))
	        				cacheService.cancelDownload(track.uri);
	        		}
	        	}
	            break;
	        
	        case 14:
	        	
				playTrack(index);

	            break;
	            
	        case 15:
	        	
				playTrack(index);

	            break;
	        
	        // Groups 16 and 17 pause or stop only when the selected row is the current track of
	        // the list the service is playing; any other row does nothing.
	        case 16:
	        	if ((audioService != null) &&
	        		(playlist != null)) {
	
		    		boolean playingSelected = false;
			    	if (playlist.hasSameSource(audioService.getPlaylist()))
			    		playingSelected = playlist.isCurrentIndex(index);
		    		if (playingSelected) {
	
		    			audioService.errorCount = 0;
		    			audioService.setAutoResume(false);
			    		startService(new Intent(audioService.getPauseAction(), null, Audio290993.this, audioService.getClass()));
		    		}
	        	}
	            break;

	        case 17:
	        	if ((audioService != null) &&
	        		(playlist != null)) {

	        		boolean playingSelected = false;
		    		if (playlist.hasSameSource(audioService.getPlaylist()))
		    			playingSelected = playlist.isCurrentIndex(index);
		    		if (playingSelected) {

		    			audioService.errorCount = 0;
		    			audioService.setAutoResume(false);
			    		startService(new Intent(audioService.getStopAction(), null, Audio290993.this, audioService.getClass()));
		    		}
	        	}
	            break;
	        
	        // Restarts the selected track: if it is playing it seeks to 0 and resets its saved
	        // progress; otherwise only the saved progress is reset. The list redraws only when
	        // something changed.
	        case 18:
	        	if ((audioService != null) &&
	        		(playlist != null)) {
	
	        		boolean refresh = false;
	        		boolean playingSelected = false;
		    		if (playlist.hasSameSource(audioService.getPlaylist()))
		    			playingSelected = playlist.isCurrentIndex(index);
		    		if (playingSelected) {
	
		    			audioService.errorCount = 0;
		    			audioService.setAutoResume(false);
		    			audioService.seekTo(0);
	    	    		if ((cacheService != null)) {
	    	    			
		    				cacheService.setItemProgress(playlist.getUri(index), 0);
	        			}
	        			refresh = true;
		    		}
		    		else {
		    			
	    	    		if ((cacheService != null)) {
	    	    			
		    				cacheService.setItemProgress(playlist.getUri(index), 0);
		        			refresh = true;
	        			}
		    		}
	        		
	        		if (refresh) {
	        			
	    	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    	            if (adapter != null)
    	    				adapter.notifyDataSetChanged();
	        		}
	        	}
	            
	            break;
	            
	        case 19:
	        	if (playlist != null) {
	        		
        			AudioItem track = playlist.getItem(index);
	        		if (track != null) {
	        		
			    		if ((cacheService != null)) {
							
			    			cacheService.deleteItem(track.uri);
			    		}
			    		else {

			    			Intent intent = new Intent("com.lanvetix.anyar.AudioCache.action.DELETE", null, Audio290993.this.getApplicationContext(), AudioCacheService.class);
			    			intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", track.uri);
			    			startService(intent);
			    		}
	        		}
	        	}
	            break;
	            
	        default:
	        	doDefault = true;
	        }
	        
	        if (!doDefault)
	        	return true;
	    }
		
    	return super.onContextItemSelected(item);
	}
	
	/**
	 * Adds only track info, tone and share entries; the ringtone entry appears only on devices
	 * with telephony. The download and playback groups handled in onContextItemSelected are not
	 * added here.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		
		if (playlist != null && playlist.isValidIndex(index)) {
			
			AudioItem item = playlist.getItem(index);
			if ((item != null)) {
				
				menu.setHeaderTitle(item.title);
				menu.add(6, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneEnabled) {

				if (hasPhoneService())
			    	menu.add(1, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(2, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, ContextMenu.NONE, R.string.audio_context_menu_share);
		}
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

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {

		// Supplies the layout the superclass installs, which must contain the music_controls stub
		// and the recycler view that onCreate looks up.
		setContentView(R.layout.audio_main);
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
	protected boolean isToolbarEnabled() {
		
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		
		return false;
	}
}
