package com.lanvetix.anyar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Which app store this build is for, and opening a store link. This build is for Google Play:
 * it has no Amazon id and no alternate store.
 */
public final class MarketLinks {

	public static boolean isAmazonStore() {

		return false;
	}

	public static String getAmazonId(String subLink) {

		return "";
	}

	public static boolean isAlternateStore() {

		return false;
	}

	public static String getAlternateStoreLink(Context context, String subLink) {

		return null;
	}

	/**
	 * Opens the first link, the second where no app takes the first, else shows a toast.
	 */
	public static boolean openLink(Context context, String uri, String fallbackUri) {

		for (String link : new String[] { uri, fallbackUri }) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				return true;
			} catch (ActivityNotFoundException e) {
				// no app for this link; try the next one
			}
		}
		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		return false;
	}
}
