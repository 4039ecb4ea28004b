/*
 * TrackInfoListener for a tag lookup of an asset or file. It removes dialog 3, fills the owner's
 * info fields from the item and the tags read, and then shows dialog 2.
 */
package com.lanvetix.anyar;

final class Audio290993_TrackInfoLoadedHandler implements TrackInfoListener {

    Audio290993_TrackInfoLoadedHandler(Audio290993 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopRefreshing();
        // The title always comes from the playlist item, never from the tags.
        owner.infoTitle = item.title;
        // A null result (tags that could not be read) still shows the dialog, with artist, album
        // and year set to empty strings rather than null.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.setupAdapter();
        owner.showingTrackInfo = true;
        owner.expandPlaylist();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio290993 owner;
}
