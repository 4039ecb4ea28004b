package com.lanvetix.anyar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started, for a label that blinks.
 */
public class BlinkHelper {

	private static final long PERIOD_MILLISECS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MILLISECS);
		}
	};

	public BlinkHelper(Runnable tick) {

		this.tick = tick;
	}

	public void start() {

		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, PERIOD_MILLISECS);
	}

	public void stop() {

		handler.removeCallbacks(repeater);
	}
}
