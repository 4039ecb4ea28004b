package com.lanvetix.anyar;

/**
 * The audio cache settings the app ships with.
 */
public final class CacheSettings {

	/**
	 * Downloaded tracks are kept in the cache and played from it.
	 */
	public static boolean isCacheEnabled() {

		return true;
	}

	/**
	 * Downloads left QUEUED are started again when a screen checks its tracks.
	 */
	public static boolean isAutoDownloadEnabled() {

		return true;
	}
}
