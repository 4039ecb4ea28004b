package com.lanvetix.anyar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the track at execute(uri), a file path or a URL.
 */
public class FileInfoTask extends InfoLoaderTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoListener listener) {

		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// this form takes a path as well as a URL
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// a source the platform cannot open
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {

		listener.onTrackInfo(info);
	}
}
