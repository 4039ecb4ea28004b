/*
 * Copies a finished track-info lookup for one AudioItem into the owner's fields: title and
 * description come from the item, and artist, album and year come from the result, or are empty
 * strings when the result is null. It then refreshes and expands the playlist and shows dialog 2.
 */
package com.lanvetix.anyar;

final class TrackInfoHandler implements TrackInfoListener {

    final Audio291000 owner;
    final AudioItem item;


    TrackInfoHandler(final Audio291000 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Blanked on every call so a Shoutcast value from an earlier lookup is not shown with this
        // track.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.expandPlaylist();
        owner.showDialog(2);
    }

}
