/*
 * Runnable posted to the owning screen when a track-info lookup fails: it removes dialog 3, then
 * shows a long toast saying the info could not be got.
 */
package com.lanvetix.anyar;

import android.widget.Toast;

final class Audio290996_TrackInfoErrorHandler implements Runnable {
    

    Audio290996_TrackInfoErrorHandler(Audio290996 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio290996 owner;
}
