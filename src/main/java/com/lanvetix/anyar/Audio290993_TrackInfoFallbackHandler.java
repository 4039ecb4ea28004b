/*
 * Runnable that shows a track's info with no lookup at all. It removes dialog 3 and fills the
 * owner's info fields from the playlist item alone, with artist, album, year and stream parts
 * blank, before showing dialog 2.
 */
package com.lanvetix.anyar;

final class Audio290993_TrackInfoFallbackHandler implements Runnable {

    Audio290993_TrackInfoFallbackHandler(Audio290993 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.stopRefreshing();
        owner.expandPlaylist();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.setupAdapter();
        // Set before showDialog(2), so the flag is already true while that dialog is prepared.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio290993 owner;
}
