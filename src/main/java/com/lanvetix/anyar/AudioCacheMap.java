package com.lanvetix.anyar;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvetix.anyar.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache's entries by track uri. It travels in intents as a parcelable, and
 * AudioCacheSaver and AudioCacheLoader write and read its entries to and from a file.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

	/** An empty map, never used as a live one. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The entry for uri, made when there is none yet.
	 */
	private CacheItem entry(String uri) {

		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheListener listener) {

		this.listener = listener;
	}

	@Override
	public void setItemProgress(String uri, int progress) {

		entry(uri).progress = progress;
	}

	@Override
	public void setItemStatus(String uri, CacheState status) {

		CacheItem item = entry(uri);
		if (item.state != status) {
			item.state = status;
			if (listener != null)
				listener.onStatusChange(uri, status);
		}
	}

	/**
	 * The entries are found by uri, so the index adds nothing here.
	 */
	@Override
	public void setItemStatusAt(String uri, int index, CacheState status) {

		setItemStatus(uri, status);
	}

	@Override
	public void setItemPath(String uri, String path) {

		entry(uri).path = path;
	}

	@Override
	public void setItemDownloaded(String uri, boolean downloaded) {

		entry(uri).downloaded = downloaded;
	}

	@Override
	public boolean hasItem(String uri) {

		return items.containsKey(uri);
	}

	@Override
	public boolean isItemCached(String uri) {

		return hasItem(uri) && items.get(uri).downloaded;
	}

	@Override
	public CacheItem getItem(String uri) {

		return hasItem(uri) ? items.get(uri) : CacheItem.empty();
	}

	@Override
	public CacheState getItemStatus(String uri) {

		return getItem(uri).state;
	}

	/**
	 * A folder in java.io.tmpdir, which Android sets to the app's cache directory.
	 */
	@Override
	public String getCachePath() {

		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * The uri's last segment, after the uri's hash so that like-named tracks of other folders
	 * get files of their own.
	 */
	@Override
	public String getItemName(String uri) {

		return Integer.toHexString(uri.hashCode()) + "_" + Uri.parse(uri).getLastPathSegment();
	}

	@Override
	public String getItemPath(String uri) {

		return getItem(uri).path;
	}

	@Override
	public String getItemTempPath(String uri) {

		return new File(getCachePath(), getItemName(uri)).getPath();
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeSerializable(items);
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel source) {

			AudioCacheMap map = new AudioCacheMap();
			map.items.putAll((HashMap<String, CacheItem>) source.readSerializable());
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {

			return new AudioCacheMap[size];
		}
	};
}
