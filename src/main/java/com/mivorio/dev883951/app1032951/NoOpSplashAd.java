package com.mivorio.dev883951.app1032951;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner ad stub that never loads anything.
 */

public final class NoOpSplashAd extends BannerAdBase {

    /**
     * Reporting no support lets callers skip this ad; every load method also returns false.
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
