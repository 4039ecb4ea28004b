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
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The Audio290998 section's screen: lists its playlist, plays a tapped track through AudioService
 * and shows a track's info on long press. The info callbacks are TrackSearchHandler (a live
 * stream), TrackInfoLoadedHandler (an asset or a file), TrackInfoFallbackHandler (nothing to look
 * up) and TrackInfoErrorHandler (the lookup failed).
 */
public class Audio290998 extends AndromoActivity implements
										TrackListAdapter.TrackClickListener,
										TrackListAdapter.TrackContextMenuListener {

	/**
	 * A loaded or expanded list replaces the one shown. With no saved list to load, the list is
	 * expanded from the section's arrays instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (Audio290998_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {

				expandPlaylist();
			}
			else {

				playlist = Audio290998_PlaylistManager.getCurrentPlaylist();
				adapter.setPlaylist(playlist);
			}
		}
	}

	private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

	/**
	 * What the info dialog (2) shows; each part but the title is hidden when empty.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * True from the moment the info dialog is asked for until it is closed.
	 */
	boolean showingTrackInfo;

	/**
	 * The page a live stream answered in place of its status page (kept by TrackSearchHandler). It
	 * names no stream, so once it is set no stream of this screen (its section has one) is asked
	 * again: TrackInfoFallbackHandler shows its title and description.
	 */
	String lastBadHtml;

	/**
	 * The track whose info is being got, and its lookup, while progress dialog 3 shows.
	 */
	private AudioItem gettingTrackInfo;
	private InfoLoaderTask infoLoader;

	private View infoView;
	private final Handler handler = new Handler();

	private Playlist playlist;
	private TrackListAdapter adapter;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			audioService = null;
		}
	};

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio290998_activity_title);

		adapter = new TrackListAdapter(this, this, this, null, R.layout.audio_list_row_audio290998);
		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		IntentFilter playlistFilter = new IntentFilter(Audio290998_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		playlistFilter.addAction(Audio290998_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		playlistFilter.addAction(Audio290998_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		registerReceiver(playlistReceiver, playlistFilter);

		// The saved list is loaded if it is at most a day old (the manager's default age).
		Intent intent = new Intent(Audio290998_PlaylistManager.ACTION_LOAD, null, this, Audio290998_PlaylistManager.class);
		intent.putExtra(Audio290998_PlaylistManager.EXTRA_FILENAME, "Audio290998_playlist.json");
		startService(intent);
	}

	/**
	 * The section's list is built from its arrays (the feed's episodes read now) and saved.
	 */
	private void expandPlaylist() {

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio290998/playlist_290998";
		Audio290998_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent intent = new Intent(Audio290998_PlaylistManager.ACTION_EXPAND, null, this, Audio290998_PlaylistManager.class);
		intent.putExtra(Audio290998_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio290998_track_files);
		intent.putExtra(Audio290998_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio290998_track_titles);
		intent.putExtra(Audio290998_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio290998_track_descriptions);
		intent.putExtra(Audio290998_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio290998_track_types);
		intent.putExtra(Audio290998_PlaylistManager.EXTRA_FILENAME, "Audio290998_playlist.json");
		intent.putExtra(Audio290998_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	@Override
	protected void onStart() {

		super.onStart();
		bindService(new Intent("com.lanvetix.anyar.audio.action.START", null, this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {

		super.onStop();
		unbindService(audioConnection);
		audioService = null;
	}

	/**
	 * A lookup still running is cancelled, so that it does not show its result on a closed screen.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		unregisterReceiver(playlistReceiver);
		if (infoLoader != null)
			infoLoader.cancel(true);
	}

	/**
	 * The service is given this screen's list and plays the tapped track of it.
	 */
	@Override
	public void onTrackClick(int index) {

		if (audioService != null && playlist != null) {

			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			intent.putExtra("com.lanvetix.anyar.extra.TRACK_INDEX", index);
			startService(intent);
		}
	}

	/**
	 * The long-press menu: its entry's group is the action (6, track info) and its id the track.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {

		if (playlist != null && playlist.isValidIndex(index)) {

			menu.setHeaderTitle(playlist.getItem(index).title);
			menu.add(6, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Track info opens progress dialog 3, whose preparing starts the lookup.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getGroupId() == 6) {

			gettingTrackInfo = playlist.getItem(item.getItemId());
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {

		case 2:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).
				setView(infoView).
				setPositiveButton(android.R.string.ok, null).
				setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public final void onDismiss(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).
				create();
			break;

		// Cancelling it cancels the lookup, so that no info follows.
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoLoader != null)
						infoLoader.cancel(true);
					clearTrackInfoState();
					removeDialog(3);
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
	 * Dialog 2 shows the info fields. Dialog 3 starts the lookup of gettingTrackInfo: a live stream
	 * asks its server's status page (unless lastBadHtml tells it has none), an asset (in the
	 * playlist's folder) or a file is read for its tags. The fallback and error handlers are posted:
	 * they remove dialog 3, which showDialog shows after this.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (id == 2) {

			updateTrackInfoDisplay();
		}
		else if (id == 3) {

			AudioItem item = gettingTrackInfo;
			if (item.trackType.isLiveStream()) {

				if (lastBadHtml == null) {

					ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackSearchHandler(this, item));
					infoLoader = task;
					task.execute(item.uri);
				}
				else
					handler.post(new TrackInfoFallbackHandler(this, item));
			}
			else if (item.isAsset()) {

				try {

					AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
					AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedHandler(this, item));
					infoLoader = task;
					task.execute(asset);
				}
				catch (IOException e) {

					clearTrackInfoState();
					handler.post(new TrackInfoErrorHandler(this));
				}
			}
			else {

				FileInfoTask task = new FileInfoTask(new TrackInfoLoadedHandler(this, item));
				infoLoader = task;
				task.execute(item.uri);
			}
		}
	}

	/**
	 * A stream's lookup result: its current song goes under the track's title and its server's
	 * figures into the stream part. No result (the lookup failed) gives the error toast.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {

		if (info != null) {

			removeDialog(3);
			clearTrackInfoState();
			String br = System.getProperty("line.separator");
			infoTitle = item.title;
			if (info.getSongTitle().length() > 0)
				infoTitle += br + br + info.getSongTitle();
			infoArtist = "";
			infoAlbum = "";
			infoYear = "";
			infoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
							getString(R.string.metadata_max_listeners, info.maxListeners) + br +
							getString(R.string.metadata_bitrate, info.bitrate);
			infoDescription = item.description;
			updateTrackInfoDisplay();
			showingTrackInfo = true;
			prepareTrackInfoView();
			showDialog(2);
		}
		else {

			clearTrackInfoState();
			handler.post(new TrackInfoErrorHandler(this));
		}
	}

	/**
	 * The lookup is over: no track is being looked up any more.
	 */
	void clearTrackInfoState() {

		gettingTrackInfo = null;
		infoLoader = null;
	}

	/**
	 * Puts the info fields into the info view, once dialog 2 has made it.
	 */
	void updateTrackInfoDisplay() {

		if (infoView != null) {

			((TextView)infoView.findViewById(R.id.title_text)).setText(infoTitle);
			showInfoPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			showInfoPart(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			showInfoPart(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
			showInfoPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
			showInfoPart(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
		}
	}

	/**
	 * Shows one part of the info view with its heading and line, or hides all three when the text
	 * is empty.
	 */
	private void showInfoPart(int headingId, int lineId, int textId, String text) {

		int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
		infoView.findViewById(headingId).setVisibility(visibility);
		infoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)infoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Scrolls the info view (a ScrollView) back to its top, so that new info is read from its start.
	 */
	void prepareTrackInfoView() {

		if (infoView != null)
			infoView.scrollTo(0, 0);
	}

	@Override
	protected boolean isParentReachable() {

		return helper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
