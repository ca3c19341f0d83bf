package com.mivorio.dev883951.app1032951;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad that AdManager places into a screen.
 */
public abstract class BannerAdBase {

    /**
     * False when this ad cannot be shown on this device or build.
     */
    protected abstract boolean isSupported();

    /**
     * Loads the ad into contentView; false when nothing was loaded.
     */
    protected abstract boolean loadIntoView(Activity activity, View contentView);

    /**
     * Adds the ad to vg, in place of the child replaceViewId if there is one; false when nothing
     * was added.
     */
    public abstract boolean loadIntoGroup(Activity activity, ViewGroup vg, int replaceViewId);

    /**
     * One of the AdType constants.
     */
    protected abstract int getAdType();
}
