/*
 * Passes a ShoutcastInfoTask result to the activity together with the item it was started for. On
 * error, it stores the returned page text in the activity for some codes.
 */
package com.lanvetix.anyar;

final class LookupResultHandler implements ShoutcastInfoTask.Listener {
    final Audio291006 activity;
    final AudioItem item;

    LookupResultHandler(Audio291006 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo lookupResult) {
        activity.showShoutcastTrackInfo(item, lookupResult);
    }

    @Override
    public final void onError(final String badHtml, final int code) {
        // Only these error codes keep the returned page text.
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = badHtml;
                break;
            // For other codes, lastBadHtml keeps its earlier value.
            default:
                break;
        }
    }
}
