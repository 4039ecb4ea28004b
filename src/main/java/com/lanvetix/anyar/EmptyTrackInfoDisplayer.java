/*
 * Runnable that fills the activity's track-info fields for an item with only its title and
 * description, blanking the others, then removes dialog 3 and shows dialog 2.
 */
package com.lanvetix.anyar;

final class EmptyTrackInfoDisplayer implements Runnable {
    final Audio291006 activity;
    final AudioItem item;

    EmptyTrackInfoDisplayer(Audio291006 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.expandPlaylist();
        activity.trackInfoTitle = item.title;
        // Empty strings rather than null clear the details left from the previous track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
