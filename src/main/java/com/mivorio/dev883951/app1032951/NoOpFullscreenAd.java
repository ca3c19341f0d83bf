/*
 * Fills the InterstitialHelperBase contract with an interstitial that does nothing. Every override
 * shown returns false or has an empty body, so no ad is initialized, loaded or shown, and
 * getAdType reports AdType.NONE.
 */
package com.mivorio.dev883951.app1032951;

import android.app.Activity;

/**
 * Interstitial stub that never loads or shows anything.
 */

public final class NoOpFullscreenAd extends InterstitialHelperBase {

    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        // Returning false reports to callers that initialization did not happen.
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean showInterstitial(Activity act) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void clearAd() {
        // Do Nothing
    }
}
