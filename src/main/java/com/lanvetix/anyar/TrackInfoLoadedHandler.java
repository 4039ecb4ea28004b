package com.lanvetix.anyar;

/**
 * Shows fetched track info for an item: after removing dialog 3 and clearing the owner's info
 * state, it takes title and description from the item and artist, album and year from the info, or
 * empty strings when info is null. The shoutcast field is always blanked before showing dialog 2.
 */
final class TrackInfoLoadedHandler implements TrackInfoListener {
    final AudioItem item;
    final Audio290998 owner;

    TrackInfoLoadedHandler(Audio290998 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoView();
        owner.showDialog(2);
    }
}
