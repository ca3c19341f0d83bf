package com.mivorio.dev883951.app1032951;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * AnalyticsLogger: Contains a couple of static methods to send messages to the Firebase Analytics service.
 * Use setScreen() to log the current screen
 * Use logEvent() to log an event (with category, action and label strings)
 *
 */

public final class AnalyticsLogger {
    /**
     * Both methods silently drop their calls while this is null.
     */
    static FirebaseAnalytics analytics;

    static void setScreen(Activity activity, String screenName) {
        if (analytics != null) {
            analytics.setCurrentScreen(activity, screenName, null);
        }
    }

    /**
     * The category becomes the Firebase event name, with each space as '_' since event names take
     * only letters, digits and underscores; action and label are sent as parameters.
     */
    static void logEvent(String category, String action, String label) {

        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("label", label);
            bundle.putString("action", action);
            // String.valueOf on a null Object gives the text "null", so value always holds that
            // string.
            bundle.putString("value", String.valueOf((Object) null));
            analytics.logEvent(category.replace(' ', '_'), bundle);
        }
    }

}
