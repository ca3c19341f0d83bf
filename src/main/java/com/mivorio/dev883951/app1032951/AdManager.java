/*
 * Keeps one banner, plus weak links to the screen and container it was placed in, all in static
 * fields. loadBanner must run first, because resume only reloads into that same pair. resume does
 * nothing once either of them has been collected or the screen is finishing. The container's
 * visibility follows whether the banner reported a load.
 */
package com.mivorio.dev883951.app1032951;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Places the configured banner ad into the screens and keeps the user's ad consent.
 */
public final class AdManager {

    /**
     * Default shared preference holding the user's consent to personalized ads.
     */
    static final String KEY_PERSONALIZED_AD_CONSENT = "personalized_ad_consent";

    /**
     * Application context, kept so the consent lookup holds no screen. It stays null until the
     * first loadBanner, so consent reads false before then.
     */
    private static Context appContext;
    private static BannerAdBase banner;
    /**
     * Weak, so this static field does not keep a closed screen and its views in memory.
     */
    private static WeakReference<Activity> bannerActivity;
    private static WeakReference<LinearLayout> bannerContainer;

    private AdManager() {
    }

    /**
     * The banner this build is configured with.
     */
    private static BannerAdBase createBanner() {
        return new NoOpBannerAd();
    }

    /**
     * Puts the configured banner into container, which is shown only while it holds an ad. A null
     * activity or container is ignored.
     */
    static void loadBanner(Activity activity, LinearLayout container) {
        if (activity == null || container == null) {
            return;
        }
        appContext = activity.getApplicationContext();
        banner = createBanner();
        bannerActivity = new WeakReference<>(activity);
        bannerContainer = new WeakReference<>(container);
        showBanner(activity, container);
    }

    /**
     * Loads the last placed banner again, for a screen coming back to the front.
     */
    static void resume() {
        Activity activity = bannerActivity != null ? bannerActivity.get() : null;
        LinearLayout container = bannerContainer != null ? bannerContainer.get() : null;
        if (banner != null && activity != null && container != null && !activity.isFinishing()) {
            showBanner(activity, container);
        }
    }

    private static void showBanner(Activity activity, LinearLayout container) {
        // Short-circuit: an unsupported banner is never asked to load, and the container is then
        // hidden.
        boolean loaded = banner.isSupported() && banner.loadIntoGroup(activity, container, View.NO_ID);
        container.setVisibility(loaded ? View.VISIBLE : View.GONE);
    }

    /**
     * True only when the user's consent to personalized ads is recorded.
     */
    static boolean hasPersonalizedAdConsent() {
        return appContext != null && PreferenceManager.getDefaultSharedPreferences(appContext)
                .getBoolean(KEY_PERSONALIZED_AD_CONSENT, false);
    }
}
