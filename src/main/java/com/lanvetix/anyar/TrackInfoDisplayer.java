/*
 * Listener that fills the activity's track-info fields from the item and the looked-up TrackInfo,
 * refreshes the list, and removes dialog 3 before showing dialog 2.
 */
package com.lanvetix.anyar;

final class TrackInfoDisplayer implements TrackInfoListener {
    final Audio291006 activity;
    final AudioItem item;

    TrackInfoDisplayer(Audio291006 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year, so the previous track's values are
        // not shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast text is cleared on every call, whatever trackInfo holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.expandPlaylist();
        activity.showDialog(2);
    }
}
