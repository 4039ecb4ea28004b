/*
 * Fills the owner's track-info fields for one item when no looked-up details exist: title and
 * description come from the item, and artist, album, year and Shoutcast are blanked. It closes
 * dialog 3, stops the refresh animation, expands and refreshes the playlist, then shows dialog 2.
 */
package com.lanvetix.anyar;

final class EmptyTrackInfoTask implements Runnable {

    final Audio291000 owner;
    final AudioItem item;


    EmptyTrackInfoTask(final Audio291000 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // Here expandPlaylist runs before the fields are filled, the reverse of the order in
        // TrackInfoHandler.
        owner.expandPlaylist();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        // Set before showDialog so the flag is already true when dialog 2 is created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
