package com.lanvetix.anyar;

import android.os.AsyncTask;

/**
 * The track-info loaders the screens start and cancel (cancel(true)): the work runs in the
 * background and each loader hands its result to its listener on the UI thread. A cancelled
 * loader calls no listener.
 */
public abstract class InfoLoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
