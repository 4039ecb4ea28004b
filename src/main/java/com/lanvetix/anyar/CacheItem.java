package com.lanvetix.anyar;

import java.io.Serializable;

/**
 * One track's entry in the audio cache: whether its file is downloaded, its state, the path of
 * its file and the progress last set for it.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The download states AudioCacheService sets, and the play states the screens set.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public String path = "";
	public int progress;

	/**
	 * A new entry: not downloaded, state NONE, no path.
	 */
	public static CacheItem empty() {

		return new CacheItem();
	}
}
