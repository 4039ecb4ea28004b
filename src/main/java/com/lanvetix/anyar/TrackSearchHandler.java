package com.lanvetix.anyar;

/**
 * Forwards a Shoutcast lookup result for its item to the owner's showTrackInfo. For error codes -3
 * and -1 it stores the returned content in the owner's lastBadHtml; other codes are ignored.
 */
final class TrackSearchHandler implements ShoutcastInfoTask.Listener {
    final Audio290998 owner;
    final AudioItem item;

    TrackSearchHandler(Audio290998 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String content, int errorId) {
        switch (errorId) {
            case -3:
            case -1:
                this.owner.lastBadHtml = content;
                break;
        }
    }
}
