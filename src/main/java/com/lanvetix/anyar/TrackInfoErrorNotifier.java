package com.lanvetix.anyar;

import android.widget.Toast;

/**
 * Removes dialog 3 like the displayers, but does not call hideRefreshAction.
 */
final class TrackInfoErrorNotifier implements Runnable {
    final Audio291006 activity;

    TrackInfoErrorNotifier(Audio291006 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
