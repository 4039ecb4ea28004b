/*
 * Most helpers read one theme attribute through obtainStyledAttributes on a one-element array,
 * take index 0 and recycle the TypedArray before returning; getThemedContext instead wraps the
 * context. The colour getters share getColor, which returns the given fallback when the theme
 * leaves the attribute unset.
 */
package com.lanvetix.anyar;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

	/**
	 * A fallback of 0 is also a real colour value (fully transparent), so an unset attribute
	 * cannot be told apart from a transparent one.
	 */
	public static int getAttributeColor(Context context, int attr) {

		return getColor(context, attr, 0);
	}

	/**
	 * The resource id that the theme gives the attribute; 0 if it gives none.
	 */
	public static int getAttrResourceId(Context context, int attr) {

		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		// Recycling hands the array back to the framework, so it has to follow the last read.
		values.recycle();
		return resId;
	}

	public static Context getThemedContext(Context context, int themeRes) {

		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(Context context) {

		return getColor(context, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryTextColor(Context context, int fallback) {

		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback) {

		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
