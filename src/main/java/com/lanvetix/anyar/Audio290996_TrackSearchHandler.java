/*
 * ShoutcastInfoTask listener for a live stream's lookup. A result, whatever it holds, goes to the
 * owner's showTrackInfo together with the item.
 */
package com.lanvetix.anyar;

final class Audio290996_TrackSearchHandler implements ShoutcastInfoTask.Listener {

    Audio290996_TrackSearchHandler(Audio290996 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onError(String html, int code) {
        // Both listed codes share one assignment; every other code goes straight to the default
        // return.
        switch (code) {
        case -3:
        case -1:
            // keep the fetched html for these error codes
            owner.lastBadHtml = html;
            // fall through

        default:
            return;
        }
    }

    final AudioItem item;
    final Audio290996 owner;
}
