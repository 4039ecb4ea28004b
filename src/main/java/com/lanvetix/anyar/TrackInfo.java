package com.lanvetix.anyar;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags, as FileInfoTask and AssetInfoTask read them; a tag the track lacks is null.
 */
public final class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;

	/**
	 * The tags of the retriever's source, read once it has opened the source; a tag the source
	 * lacks is null.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {

		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
