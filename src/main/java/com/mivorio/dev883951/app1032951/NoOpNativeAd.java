package com.mivorio.dev883951.app1032951;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 *  Works exactly like @link{NoOpBannerAd}, But is called NoOpNativeAd
 */

public final class NoOpNativeAd extends BannerAdBase {

    /**
     * Behaves the same as NoOpBannerAd: it is never supported, never loads, and reports type 0.
     */
    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean loadIntoView(Activity activity, View contentView) {
        return false;
    }

    @Override
    public final boolean loadIntoGroup(Activity activity, ViewGroup vg, int replaceViewId) {
        return false;
    }

    @Override
    protected final int getAdType() {
        // AdType.NONE marks this as the banner that shows nothing.
        return AdType.NONE;
    }
}
