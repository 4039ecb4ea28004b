package com.lanvetix.anyar;

import android.content.Context;

/**
 * The app's theme colour, and the app's name that stands in for a missing share text.
 */
public final class ColorUtils {

	public static int getThemeColor(Context context) {

		return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
	}

	public static String getAppName(Context context, int color) {

		return context.getString(R.string.app_name);
	}
}
