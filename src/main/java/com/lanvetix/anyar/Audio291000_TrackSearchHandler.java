/*
 * Passes a Shoutcast lookup's outcome for one AudioItem back to its Audio291000 owner: a result
 * goes to showTrackInfo with that item, and some errors leave their HTML on the owner.
 */
package com.lanvetix.anyar;

final class Audio291000_TrackSearchHandler implements ShoutcastInfoTask.Listener {

    final Audio291000 owner;
    final AudioItem item;


    Audio291000_TrackSearchHandler(final Audio291000 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onResult(final ShoutcastInfo result) {
        // The item saved at construction tells the owner which track the result belongs to.
        owner.showTrackInfo(item, result);
    }


    /**
     * Only codes -3 and -1 keep the returned HTML on the owner. Other codes are ignored.
     */
    @Override
    public final void onError(final String html, final int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastHtml = html;
                break;
            default:
                break;
        }
    }

}
