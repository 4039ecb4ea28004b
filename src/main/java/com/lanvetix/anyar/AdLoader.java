package com.lanvetix.anyar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads nothing and shows nothing.
 */
public final class AdLoader {

	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {}

	public static void reset() {}

	public static void onInterstitialDone() {}
}
