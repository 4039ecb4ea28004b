/*
 * Opens a store page for the sublink string resource, choosing Amazon, an alternate store or
 * Google Play through MarketLinks.
 */
package com.lanvetix.anyar;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market239318 {
	public void runIntent(Context context) {
		final Resources resources = context.getApplicationContext().getResources();
		final String subLink = resources.getString(R.string.Market239318_sublink);

		if(MarketLinks.isAmazonStore()) {
			final String asin = MarketLinks.getAmazonId(subLink);
			// An empty ASIN shows a toast instead of opening a link.
			if(asin.length() > 0) {
				MarketLinks.openLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if(MarketLinks.isAlternateStore()) {
			final String link = MarketLinks.getAlternateStoreLink(context, subLink);
			if(link != null && !link.equals("")) {
				MarketLinks.openLink(context, link, link);
			}
		} else {
			final String packShort = "market://" + subLink;
			// A sublink starting with details? or developer? goes under the Play apps path over
			// http, dev? under the same path over https, anything else under the store root.
			final String packLong = subLink.startsWith("details?") || subLink.startsWith("developer?")
					? "http://play.google.com/store/apps/" + subLink
					: (subLink.startsWith("dev?") ? "https://play.google.com/store/apps/"
							+ subLink : "http://play.google.com/store/" + subLink);

			MarketLinks.openLink(context, packShort, packLong);
		}
	}
}
