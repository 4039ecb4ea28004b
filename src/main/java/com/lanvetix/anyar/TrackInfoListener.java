package com.lanvetix.anyar;

/**
 * Gets what FileInfoTask or AssetInfoTask read, on the UI thread.
 */
public interface TrackInfoListener {

	/**
	 * info is null when the source could not be opened; a source without tags gives an info whose
	 * tags are all null.
	 */
	void onTrackInfo(TrackInfo info);
}
