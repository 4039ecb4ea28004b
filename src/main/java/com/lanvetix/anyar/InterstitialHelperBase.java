/*
 * Runs a caller's action around an interstitial ad at the point chosen by the subclass's
 * getState() mode: before showing, right after showing, on failure or on close. show() stores the
 * action, and runPendingAction() runs and then clears it. When the subclass calls onFailed() or
 * onDismissed(), the action is delivered later; each path also reports to
 * AdLoader.onInterstitialDone(). Static fields hold one broadcast receiver that captures the
 * current audio item when playback pauses while one is awaited.
 */
package com.lanvetix.anyar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;
    private Runnable pendingAction;

    protected abstract boolean isLoaded();
    protected abstract void load();
    protected abstract int getState();
    protected abstract boolean showIfReady(Activity activity);
    protected abstract boolean isActivityReady(Activity activity);

    // Display the ad; the action runs at the point selected by getState()
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if(getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();

            AdLoader.onInterstitialDone();
        }

        boolean didShow = showIfReady(activity);

        if(!didShow || getState() == InterstitialState.RUN_AFTER_SHOW) {
            // The ad was not shown, or the action is due right after showing
            runPendingAction();

            AdLoader.onInterstitialDone();
        }

        // When this returns false the action has already run, whatever the mode, so callers need
        // not run it themselves.
        return didShow;
    }

    private void runPendingAction() {
        // Runs the queued action at most once
        if(pendingAction != null) {
            pendingAction.run();
            // Cleared after running so a later callback in the same cycle cannot run the same
            // action again.
            pendingAction = null;
        }
    }

    protected void onClosed() {/* Implementation of this is optional */}

    /**
     * RUN_ON_CLOSE is included so the action still runs when the ad fails instead of closing.
     */
    protected final void onFailed() {
        // In these modes the action is due when the ad fails
        if (getState() == InterstitialState.RUN_ON_FAILURE ||
                getState() == InterstitialState.RUN_ON_CLOSE) {
            runPendingAction();
        }

        AdLoader.onInterstitialDone();
    }

    protected final void onDismissed() {
        if (getState() == InterstitialState.RUN_ON_CLOSE) runPendingAction();

        AdLoader.onInterstitialDone();
    }

    /**
     * Registers at most one receiver for the state-changed broadcast; repeat calls while one is
     * held do nothing.
     */
    static void registerAudioReceiver(Context context) {
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.lanvetix.anyar.broadcast.STATE_CHANGED");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, audioFilter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next register call creates and
            // registers a new receiver.
            audioReceiver = null;
        }
    }

    private static AudioServiceReceiver audioReceiver;
    static boolean stateChanged;
    static boolean awaitingCurrentItem;
    static AudioItem currentItem;
    static Context appContext;

    // Stores the current audio item when playback is paused and one is awaited
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.lanvetix.anyar.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.lanvetix.anyar.extra.STATE");
                // valueOf throws IllegalArgumentException for a name outside PlaybackState, and
                // NullPointerException when the state extra is absent.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused: {
                        // Only the first pause after awaitingCurrentItem is set stores an item;
                        // the flag is then cleared, so later pauses leave currentItem untouched.
                        if (!awaitingCurrentItem) break;
                        currentItem = intent.getParcelableExtra("com.lanvetix.anyar.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    } break;
                    default:
                        break;
                }
            }
        }
    }
}
