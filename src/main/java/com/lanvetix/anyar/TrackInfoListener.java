package com.lanvetix.anyar;

/**
 * Gets what FileInfoTask or AssetInfoTask read, on the UI thread.
 */
public interface TrackInfoListener {

	/**
	 * info is null when nothing could be read: no tags, or a source that could not be opened.
	 */
	void onTrackInfo(TrackInfo info);
}
