package com.lanvetix.anyar;

/**
 * Shows an item's details without looked-up metadata: it removes dialog 3, resets the owner's info
 * state, fills title and description from the item, blanks the other fields, refreshes the display
 * and shows dialog 2.
 */
final class TrackInfoFallbackHandler implements Runnable {
    final AudioItem item;
    final Audio290998 owner;

    TrackInfoFallbackHandler(Audio290998 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.prepareTrackInfoView();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
