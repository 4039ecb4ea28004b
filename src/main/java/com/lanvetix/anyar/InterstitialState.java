package com.lanvetix.anyar;

/**
 * When an interstitial's action runs, as InterstitialHelperBase.getState() gives it.
 */
public final class InterstitialState {

	public static final int RUN_BEFORE_SHOW = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_FAILURE = 2;
	public static final int RUN_ON_CLOSE = 3;
}
