package com.lanvetix.anyar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section's tracks, the current one, and the order they play in. The id is the section's asset
 * folder and also the key its saved file is known by.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * AUTOMATIC: made from the section's resource arrays.
	 */
	public enum PlaylistType { AUTOMATIC }

	/**
	 * Why the list moves on: MANUAL when next is pressed, TRACK_ENDED when a track has played out.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String folder;
	public String title;
	public String description;
	public String comment;
	public String category;
	public String label;
	public String imageUrl;
	public String author;
	public String date;
	public String genre;
	public int sortOrder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * The audio service's state while the list is its own; Stopped otherwise.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;
	/**
	 * The item indexes in shuffled play order; null until shuffle() first runs.
	 */
	private List<Integer> order;

	public int size() {

		return items.size();
	}

	/**
	 * Null for an index out of range.
	 */
	public AudioItem getItem(int index) {

		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {

		return index >= 0 && index < items.size();
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {

		return currentIndex;
	}

	public void setCurrentIndex(int index) {

		synchronized (Playlist.class) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {

		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {

		return getItem(currentIndex);
	}

	public String getUri(int index) {

		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item) {

		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameTrack(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {

		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/**
	 * Made from the same section (the same id), whatever its tracks now are. False for null.
	 */
	public boolean hasSameSource(Playlist other) {

		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * The very same list.
	 */
	public boolean isSameAs(Playlist other) {

		return other == this;
	}

	/**
	 * The same tracks in the same rows.
	 */
	public boolean hasSameTracks(Playlist other) {

		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).uri.equals(other.items.get(i).uri))
				return false;
		return true;
	}

	/**
	 * Makes a new random play order, used while shuffleMode is SHUFFLE. The rows stay as they are.
	 */
	public void shuffle() {

		synchronized (Playlist.class) {
			order = new ArrayList<>();
			for (int i = 0; i < items.size(); i++)
				order.add(i);
			Collections.shuffle(order);
			// The current track leads the new order, so every other one plays before it comes round.
			if (isValidIndex(currentIndex))
				Collections.swap(order, 0, order.indexOf(currentIndex));
		}
	}

	/**
	 * Moves to the next track in play order. A track that ended under ONE_TRACK stays current. At
	 * the end of the order ALL_TRACKS wraps to the start; otherwise nothing moves and the result
	 * is false.
	 */
	public boolean moveToNext(AdvanceReason reason) {

		synchronized (Playlist.class) {
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
				return true;
			return moveBy(1);
		}
	}

	/**
	 * Moves to the previous track in play order. At the start ALL_TRACKS wraps to the end;
	 * otherwise nothing moves and the result is false.
	 */
	public boolean moveToPrevious() {

		synchronized (Playlist.class) {
			return moveBy(-1);
		}
	}

	private boolean moveBy(int step) {

		int count = items.size();
		if (count == 0)
			return false;
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		if (shuffled && order == null)
			shuffle();
		// With no current track, next starts at the first and previous at the last.
		int position = !isValidIndex(currentIndex) ? (step > 0 ? -1 : count)
				: shuffled ? order.indexOf(currentIndex) : currentIndex;
		position += step;
		if (position < 0 || position >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = (position + count) % count;
		}
		currentIndex = shuffled ? order.get(position) : position;
		return true;
	}

	/**
	 * Playlists are built on the managers' threads and moved on by the service. Every change to
	 * a list's tracks, current index or order is made holding the class lock; taking it here
	 * makes the changes other threads made visible before the caller compares lists.
	 */
	static synchronized void syncState() {
	}

	/**
	 * Whether the section's arrays hold a podcast feed, so that the list has to be expanded by its
	 * manager rather than built at once.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {

		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		for (int i = 0; i < types.length; i++)
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0)
				return true;
		return false;
	}

	/**
	 * Builds a Playlist. A screen makes its template with (Context) and sets the fields; a
	 * manager makes one with the id and title of the list it expands and adds the section's tracks,
	 * fetching each podcast feed and adding its episodes in its place. cancel() may come from
	 * another thread while tracks are being added.
	 */
	public static class PlaylistExpander {

		/**
		 * The asset folder; it becomes the id too.
		 */
		public String folder;
		public PlaylistType type;
		public String ownerClassName;
		public String description;
		public String comment;
		public String category;
		public String label;
		public String imageUrl;
		public String author;
		public String date;
		public String genre;
		public int sortOrder;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;
		private volatile HttpURLConnection connection;

		/**
		 * A screen's template, titled with the screen's title.
		 */
		public PlaylistExpander(Context context) {

			title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
		}

		public PlaylistExpander(String id, String title) {

			this.folder = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {

			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds one track per entry of the four parallel arrays; a podcast entry adds its feed's
		 * episodes instead. A feed that cannot be read makes build() return null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {

			pending = false;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType trackType = AudioItem.TrackType.parse(trackTypes[i]);
					if (trackType == AudioItem.TrackType.PODCAST)
						addEpisodes(files[i]);
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/**
		 * Reads an RSS feed: each item with an enclosure becomes a FILE track of the enclosure's
		 * url, with the item's title and description.
		 */
		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {

			connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag))
						episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
					else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag))
						episode.title = parser.nextText();
					else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag))
						episode.description = parser.nextText();
					else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag))
						episode.uri = parser.getAttributeValue(null, "url");
					else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						if (episode.uri != null)
							items.add(episode);
						episode = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The playlist, or null when a feed could not be read. A cancelled expander still builds
		 * what it has.
		 */
		public Playlist build() {

			if (failed)
				return null;
			Playlist playlist = new Playlist();
			synchronized (Playlist.class) {
				playlist.id = folder;
				playlist.folder = folder;
				playlist.title = title;
				playlist.description = description;
				playlist.comment = comment;
				playlist.category = category;
				playlist.label = label;
				playlist.imageUrl = imageUrl;
				playlist.author = author;
				playlist.date = date;
				playlist.genre = genre;
				playlist.sortOrder = sortOrder;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				playlist.items.addAll(items);
			}
			return playlist;
		}

		/**
		 * Stops adding tracks, breaking off a feed being read.
		 */
		public void cancel() {

			cancelled = true;
			HttpURLConnection feed = connection;
			if (feed != null)
				feed.disconnect();
		}

		public boolean isCancelled() {

			return cancelled;
		}

		/**
		 * No tracks added yet.
		 */
		public boolean isPending() {

			return pending;
		}

		/**
		 * Adding tracks.
		 */
		public boolean isRunning() {

			return running;
		}
	}

	/**
	 * One playlist as a JSON file in the app's files dir, with the time it was saved. load and save
	 * block; setting state to CANCELLED from another thread stops a load.
	 */
	public static class PlaylistStorage {

		public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.IDLE;
		public long savedTimeMillis;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistStorage() {

			this(null);
		}

		public PlaylistStorage(Playlist playlist) {

			this.playlist = playlist;
		}

		/**
		 * Reads the file, FileNotFoundException when there is none. A cancelled load, or a file
		 * that is not JSON, returns without throwing.
		 */
		public void load(Context context, String filename) throws IOException {

			state = LoadState.LOADING;
			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
				char[] buffer = new char[8192];
				for (int count; state != LoadState.CANCELLED && (count = reader.read(buffer)) != -1; )
					text.append(buffer, 0, count);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			if (state == LoadState.CANCELLED)
				return;
			try {
				json = new JSONObject(text.toString());
				savedTimeMillis = json.getLong("savedTimeMillis");
				state = LoadState.LOADED;
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoadState.FAILED;
			}
		}

		/**
		 * The playlist the loaded file holds; null when it holds none.
		 */
		public Playlist readPlaylist(Context context) {

			synchronized (Playlist.class) {
				try {
					Playlist loaded = new Playlist();
					loaded.id = json.optString("id", null);
					loaded.folder = json.optString("folder", null);
					loaded.title = json.optString("title", null);
					loaded.description = json.optString("description", null);
					loaded.comment = json.optString("comment", null);
					loaded.category = json.optString("category", null);
					loaded.label = json.optString("label", null);
					loaded.imageUrl = json.optString("imageUrl", null);
					loaded.author = json.optString("author", null);
					loaded.date = json.optString("date", null);
					loaded.genre = json.optString("genre", null);
					loaded.sortOrder = json.getInt("sortOrder");
					loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
					loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
					loaded.currentIndex = json.getInt("currentIndex");
					JSONArray tracks = json.getJSONArray("tracks");
					for (int i = 0; i < tracks.length(); i++) {
						JSONObject track = tracks.getJSONObject(i);
						AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
								track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
						item.artist = track.optString("artist", null);
						item.album = track.optString("album", null);
						item.year = track.optString("year", null);
						loaded.items.add(item);
					}
					return loaded;
				} catch (JSONException | IllegalArgumentException e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the time now.
		 */
		public void save(Context context, String filename) throws IOException {

			state = LoadState.SAVING;
			savedTimeMillis = System.currentTimeMillis();
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
				JSONObject json = new JSONObject();
				json.put("savedTimeMillis", savedTimeMillis);
				json.put("id", playlist.id);
				json.put("folder", playlist.folder);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("comment", playlist.comment);
				json.put("category", playlist.category);
				json.put("label", playlist.label);
				json.put("imageUrl", playlist.imageUrl);
				json.put("author", playlist.author);
				json.put("date", playlist.date);
				json.put("genre", playlist.genre);
				json.put("sortOrder", playlist.sortOrder);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("description", item.description);
					track.put("trackType", item.trackType.name());
					tracks.put(track);
				}
				json.put("tracks", tracks);
				writer.write(json.toString());
				state = LoadState.SAVED;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled() {

			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {

			return state == LoadState.FAILED;
		}

		public boolean isLoading() {

			return state == LoadState.LOADING;
		}

		public boolean isSaving() {

			return state == LoadState.SAVING;
		}
	}
}
