package com.lanvetix.anyar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of the asset opened as execute(assetFileDescriptor).
 */
public class AssetInfoTask extends InfoLoaderTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {

		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// an asset the platform cannot read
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
