package com.lanvetix.anyar;

import java.util.Locale;

/**
 * Formats a track time for the player's time labels.
 */
public final class TimeFormatter {

	/**
	 * Milliseconds as "m:ss"; an unknown (negative) time is "0:00".
	 */
	public static String format(int millisecs) {

		int seconds = Math.max(millisecs, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
