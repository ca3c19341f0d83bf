/*
 * Base activity for the app's screens. onCreate runs the layout hook, then configures or hides the
 * toolbar and logs the screen open to Firebase Analytics. It then posts a task that resolves theme
 * colours, tints the status bar and calls the two after-creation hooks. Subclasses override the
 * protected hooks, which all default to off or empty, to turn on a toolbar, Up navigation, status
 * bar colour and ads. The posted task runs on the activity's own handler and is dropped in
 * onDestroy.
 */
package com.mivorio.dev883951.app1032951;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the app's screens. onCreate lays the screen out through the setContentView() hook and
 * sets up the toolbar, so a subclass finds its views right after super.onCreate. Once creation is
 * done, the toolbar colours go to onToolbarSwatchReady and then onDelayedAdLoad runs, both on the
 * UI thread.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether a screen has a parent screen that Up can go to.
     */
    public static class ParentResolver {

        /**
         * True when one of the screen's parent class names (getParentClassNamesArray) is an
         * activity this app declares. All screens of the app share the style the callers name, so
         * the style does not narrow the search.
         */
        public boolean isReachable(Activity activity, String style) {
            // Only this app's screens carry parent names, so any other activity is never
            // reachable.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String className : classNames) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class missing from the
                    // manifest, so the first declared name ends the search with true. An empty
                    // array yields false.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared in the manifest: try the next name.
                }
            }
            return false;
        }
    }

    /**
     * Runs the after-creation calls; cleared in onDestroy so none reaches a destroyed screen.
     */
    private final Handler handler = new Handler();

    /**
     * Lays out the screen; called by onCreate before the toolbar is looked up.
     */
    protected void setContentView() {
    }

    /**
     * A detail screen always offers Up in the toolbar.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * When true, the status bar takes the theme's colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * When true, the layout's R.id.toolbar becomes the action bar; otherwise it is hidden.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Receives the theme's colorPrimaryDark and the toolbar theme's text colour, each -1 when the
     * theme does not set it. Called on the UI thread after onCreate.
     */
    protected void onToolbarSwatchReady(int primaryDark, int toolbarTextColor) {
    }

    /**
     * The category of the event logged when the screen opens.
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * The screen name reported to analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Whether Up can go to a parent screen.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the screens that may be this screen's parent.
     */
    protected String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called on the UI thread after creation, so ads load once the screen is up.
     */
    protected void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtil.init(getApplicationContext());
        setContentView();
        // Looked up after setContentView() because the toolbar exists only once the layout is set.
        // A layout without R.id.toolbar skips both branches.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // getSupportActionBar() is non-null here because setSupportActionBar was just
                // called. Up shows for detail screens or when isParentReachable() returns true.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        // Assigned on every onCreate, before the screen and the Open event are logged.
        AnalyticsLogger.analytics = FirebaseAnalytics.getInstance(this);
        AnalyticsLogger.setScreen(this, getActivityTitleForAnalytics());
        AnalyticsLogger.logEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
        // Posted rather than run inline, so it runs after onCreate and the rest of the current
        // UI-thread message have returned. The hooks therefore see the screen a subclass finished
        // building.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int primaryDark = ThemeAttributes.resolveColor(MivorioActivity.this, R.attr.colorPrimaryDark);
                int toolbarTextColor = -1;
                int toolbarTheme = ThemeAttributes.resolveResourceId(MivorioActivity.this, R.attr.toolbar_theme);
                // A resource id of 0 means the theme sets no toolbar_theme, so the text colour
                // stays -1.
                if (toolbarTheme != 0) {
                    toolbarTextColor = ThemeAttributes.getDefaultColor(
                            ThemeAttributes.resolveTheme(MivorioActivity.this, toolbarTheme));
                }
                // setStatusBarColor exists only from Lollipop (API 21) on. The -1 check skips
                // themes that do not set colorPrimaryDark.
                if (getHandleCustomWindowColor() && primaryDark != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(primaryDark);
                }
                onToolbarSwatchReady(primaryDark, toolbarTextColor);
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the toolbar title, or the window title when there is no action bar.
     */
    protected void setToolbarTitle(int titleId) {
        // Falls back to the activity title when there is no action bar, for example when the
        // toolbar was hidden and the theme provides none.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Finishes a menu the screen has inflated with inflater. The result is showMenu: true shows
     * the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The superclass result is discarded; showMenu alone decides whether the menu shows.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    protected void onDestroy() {
        // Removes the pending after-creation task, so a screen destroyed before it runs never gets
        // onToolbarSwatchReady or onDelayedAdLoad.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
