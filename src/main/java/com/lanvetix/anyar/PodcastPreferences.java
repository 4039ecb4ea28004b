package com.lanvetix.anyar;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {

	/**
	 * The app has one player, which streams.
	 */
	public static PlayerType getPlayerType(Context context) {

		return PlayerType.STREAM;
	}
}
