package com.lanvetix.anyar;

import com.lanvetix.anyar.CacheItem.CacheState;

/**
 * The audio cache's entries, one per track uri. Setting anything on an unknown uri makes its
 * entry; the getters answer an unknown uri with the empty entry's values.
 */
public interface CacheSession {

	/**
	 * Told each time an entry's state changes.
	 */
	interface CacheListener {

		void onStatusChange(String uri, CacheState status);
	}

	/** Sets the listener, or none with null. */
	void setListener(CacheListener listener);

	void setItemProgress(String uri, int progress);

	/** Sets the entry's state and tells the listener when it changes. */
	void setItemStatus(String uri, CacheState status);

	/** As setItemStatus, for the track at index in the caller's list. */
	void setItemStatusAt(String uri, int index, CacheState status);

	void setItemPath(String uri, String path);

	void setItemDownloaded(String uri, boolean downloaded);

	boolean hasItem(String uri);

	/** True when the entry's file is downloaded. */
	boolean isItemCached(String uri);

	CacheItem getItem(String uri);

	CacheState getItemStatus(String uri);

	/** The directory the files are downloaded to. */
	String getCachePath();

	/** The name of the entry's file in the cache directory. */
	String getItemName(String uri);

	/** The path set for the entry's file, "" when none is set. */
	String getItemPath(String uri);

	/** Where the entry's file is downloaded to: its name in the cache directory. */
	String getItemTempPath(String uri);
}
