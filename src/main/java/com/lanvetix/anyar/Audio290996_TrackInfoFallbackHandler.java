/*
 * Runnable that shows a track's info with no lookup at all. It removes dialog 3, stops the refresh
 * animation and fills the owner's info fields from the item alone, with artist, album, year and
 * stream parts blank, before showing dialog 2.
 */
package com.lanvetix.anyar;

final class Audio290996_TrackInfoFallbackHandler implements Runnable {

    Audio290996_TrackInfoFallbackHandler(Audio290996 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.expandPlaylist();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        // Set before showDialog(2), so the flag is already true while that dialog is prepared.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio290996 owner;
}
