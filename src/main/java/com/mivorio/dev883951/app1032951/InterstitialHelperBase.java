/*
 * Base for an interstitial ad network. Subclasses implement loading, showing and clearing, while
 * this class keeps the listener list and the state for pausing audio around an ad. The PAUSED
 * receiver is registered once on broadcastManager, which must be set first. It fills
 * audioItemToResume only while waitingForPause is true, so the flag must be set before the pause
 * is requested. removePausedListener undoes the registration and lets a later
 * listenForPausedBroadcast register again.
 */
package com.mivorio.dev883951.app1032951;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An interstitial ad network. While an ad shows, playing audio is paused: AudioService answers
 * the pause request with a PAUSED broadcast carrying the paused item, which is kept in
 * audioItemToResume so it can be resumed when the ad closes.
 */
public abstract class InterstitialHelperBase {

    /**
     * Told when an ad fails to load or is closed.
     */
    interface AdEventListener {
        void onAdFailed();

        void onAdClosed();
    }

    /**
     * The context that asked to pause audio while the ad shows; null otherwise.
     */
    Context audioContext;
    /**
     * Whether the pause request reached AudioService.
     */
    boolean audioServiceRunning;
    /**
     * The item AudioService paused for the ad.
     */
    AudioItem audioItemToResume;
    /**
     * True while a PAUSED broadcast is expected.
     */
    boolean waitingForPause;
    /**
     * The manager the PAUSED receiver is registered on.
     */
    LocalBroadcastManager broadcastManager;

    private BroadcastReceiver pausedReceiver;
    private final List<AdEventListener> listeners = new ArrayList<>();

    protected abstract boolean isSupported();

    /**
     * Starts loading an ad; false when none can be loaded.
     */
    protected abstract boolean initializeInterstitial(Activity activity);

    /**
     * One of the AdType constants.
     */
    protected abstract int getAdType();

    /**
     * Shows a loaded ad; false when none is loaded.
     */
    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isLoaded();

    /**
     * Drops the ad, so initializeInterstitial must run before the next show.
     */
    protected abstract void clearAd();

    /**
     * Drops the ad; the same as clearAd unless a network needs more.
     */
    protected void resetAd() {
        clearAd();
    }

    /**
     * Duplicates are allowed: a listener added twice is told twice, and a removal drops only its
     * first entry.
     */
    void addAdEventListener(AdEventListener listener) {
        listeners.add(listener);
    }

    void removeAdEventListener(AdEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Registers the PAUSED receiver on broadcastManager, once. While waitingForPause, a PAUSED
     * broadcast stores its item in audioItemToResume and ends the wait.
     */
    protected void listenForPausedBroadcast() {
        // Without a manager nothing is registered. A repeat call while a receiver exists returns
        // early, so one broadcast is never handled twice.
        if (broadcastManager == null || pausedReceiver != null) {
            return;
        }
        pausedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A PAUSED broadcast that arrives while no pause is awaited is ignored, and only
                // the first one after the flag is set is kept.
                if (waitingForPause) {
                    audioItemToResume = intent.getParcelableExtra("com.mivorio.dev883951.app1032951.extra.AUDIO_ITEM");
                    waitingForPause = false;
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.mivorio.dev883951.app1032951.broadcast.PAUSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pausedReceiver, filter);
    }

    /**
     * Unregisters the PAUSED receiver; does nothing when none is registered.
     */
    protected void removePausedListener() {
        if (broadcastManager != null && pausedReceiver != null) {
            broadcastManager.unregisterReceiver(pausedReceiver);
        }
        // Cleared unconditionally, so the next listenForPausedBroadcast registers a fresh
        // receiver.
        pausedReceiver = null;
    }

    protected void notifyAdFailed() {
        // Iterates over a copy, so a listener may add or remove listeners, itself included, from
        // inside its callback without a ConcurrentModificationException.
        for (AdEventListener listener : new ArrayList<>(listeners)) {
            listener.onAdFailed();
        }
    }

    protected void notifyAdClosed() {
        for (AdEventListener listener : new ArrayList<>(listeners)) {
            listener.onAdClosed();
        }
    }
}
