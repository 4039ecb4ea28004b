/*
 * TrackInfoListener for a tag lookup of an asset or file. It removes dialog 3, stops the refresh
 * animation, fills the owner's info fields from the item and the tags read, and then shows dialog
 * 2.
 */
package com.lanvetix.anyar;

final class Audio290996_TrackInfoLoadedHandler implements TrackInfoListener {
    

    Audio290996_TrackInfoLoadedHandler(Audio290996 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // The title always comes from the playlist item, never from the tags.
        owner.trackInfoTitle = item.title;
        // A null result (tags that could not be read) still shows the dialog, with artist, album
        // and year set to empty strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.expandPlaylist();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio290996 owner;
}
