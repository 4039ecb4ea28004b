/*
 * Passes a ShoutcastInfoTask lookup result to the owning Audio290993's showTrackInfo for the
 * AudioItem given at construction; error codes -3 and -1 store the html in the owner's
 * lastBadHtml, and other codes are dropped.
 */
package com.lanvetix.anyar;

final class Audio290993_TrackSearchHandler implements ShoutcastInfoTask.Listener {

    Audio290993_TrackSearchHandler(Audio290993 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onError(String html, int code) {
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
    final Audio290993 owner;
}
