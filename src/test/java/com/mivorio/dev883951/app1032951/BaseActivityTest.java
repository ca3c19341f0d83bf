/*
 * Exercises the two audio screens, Audio610761 and Audio610763, under Robolectric, along with the
 * theme, colour, time, id and ad helpers they use. Every screen test goes through open(), which
 * registers binders for the cache and audio services before it builds the activity and drains the
 * main looper, so service connections and posted UI work are done before any assertion. Tests then
 * drive a screen by clicks, options-menu selections or local broadcasts. They check toolbar tints,
 * icons, toasts, the modes stored in the PREFS file and the lines logged under the analytics tag.
 */
package com.mivorio.dev883951.app1032951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Both screens write PLAYLIST_MODE and REPEAT_MODE into this one preferences file; prefs()
     * reads a string from it and gives null for a key never written.
     */
    private static final String PREFS = "com.mivorio.dev883951.app1032951.AudioActivity";

    /** Starts a screen with the audio and cache services ready to bind, as the system would. */
    private static <T extends Activity> T open(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only completes bindService for components registered here. Each binder comes
        // from a created service, so the screen gets a working binder and not a failed bind. The
        // cache service is matched by an explicit intent, the audio service by its component name
        // alone.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // setup() runs the activity through create, start, postCreate, resume and visible. The
        // idle after it delivers the posted onServiceConnected callbacks and any posted view
        // updates.
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The options menu as the toolbar built it (onCreateOptionsMenu, then onPrepareOptionsMenu). */
    private static Menu menuOf(Activity activity) {
        // invalidateOptionsMenu only posts the rebuild, so without the idle the toolbar menu would
        // still hold the checked states of the previous build.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Matches only when the view carries an SRC_IN filter of exactly this colour; a view with no
     * filter gives false, and a failed ImageView cast throws.
     */
    private static boolean tinted(View view, int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                .equals(((ImageView) view).getColorFilter());
    }

    private static android.content.res.Resources.Theme toolbarTheme(Activity activity) {
        // Looks up the theme named by the activity's toolbar_theme attribute; both the active and
        // the inactive tint in the tests are derived from it.
        return ThemeAttributes.resolveTheme(activity, ThemeAttributes.resolveResourceId(activity, R.attr.toolbar_theme));
    }

    private static int iconOf(Activity activity, int id) {
        // Gives the resource id the shadow recorded for the current drawable, which is how the
        // repeat test tells the repeat-one icon from the plain one.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String prefs(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, 0).getString(key, null);
    }

    @Test
    public void openingEachScreenSetsToolbarColoursTimeAndBanner() {
        // titles and screens are parallel: titles[i] is the expected action bar title of
        // screens[i].
        int[] titles = {R.string.Audio610761_activity_title, R.string.Audio610763_activity_title};
        Class<?>[] screens = {Audio610761.class, Audio610763.class};
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            AppCompatActivity activity = open((Class<AppCompatActivity>) screens[i]);
            assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle().toString());
            // The background must be a ColorDrawable, or the cast fails before the colour is
            // compared.
            assertEquals(0xFF303F9F, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
            // Active controls take the toolbar theme's text colour; inactive modes a faded one.
            int active = ThemeAttributes.getDefaultColor(toolbarTheme(activity));
            assertTrue(tinted(activity.findViewById(R.id.play), active));
            // The faded colour is computed from the same toolbar theme with the active colour as
            // input. Requiring it to differ keeps the shuffle check below from passing on a plain
            // active tint.
            int inactive = ThemeAttributes.resolveToolbarColor(toolbarTheme(activity), active);
            assertNotEquals(active, inactive);
            assertTrue(tinted(activity.findViewById(R.id.indicator_shuffle), inactive));
            // Before any playback the current time shows the same text as TimeFormatter.format(0).
            assertEquals("0:00", ((android.widget.TextView) activity.findViewById(R.id.time_current)).getText().toString());
            // The stand-in banner loads nothing, so its container stays hidden and empty.
            View banner = activity.findViewById(R.id.contentAdLayout);
            assertEquals(View.GONE, banner.getVisibility());
            assertEquals(0, ((android.view.ViewGroup) banner).getChildCount());
        }
    }

    /** Audio610761 blinks the time while playing and holds it still when paused. */
    @Test
    public void currentTimeBlinksEveryHalfSecondUntilPaused() {
        Audio610761 activity = open(Audio610761.class);
        View time = activity.findViewById(R.id.time_current);
        // The player state travels as a string extra on this action, and "Playing" starts the
        // blink timer.
        Intent state = new Intent("com.mivorio.dev883951.app1032951.broadcast.STATE_CHANGED");
        state.putExtra("com.mivorio.dev883951.app1032951.extra.STATE", "Playing");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(state);
        // The first idle delivers the broadcast. Each idleFor then moves the clock one interval:
        // the first hides the time, the second shows it again.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());
        // The same intent is reused with the extra replaced. Had blinking gone on from VISIBLE,
        // three intervals would give INVISIBLE, VISIBLE, INVISIBLE, so ending VISIBLE shows the
        // timer stopped with the time shown.
        state.putExtra("com.mivorio.dev883951.app1032951.extra.STATE", "Paused");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleButtonAndMenuPersistModeWithIconAndToast() {
        Audio610761 activity = open(Audio610761.class);
        // From a fresh preferences file one click turns shuffle on: SHUFFLE is stored, the
        // confirming toast shows and the indicator takes the active tint.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(tinted(activity.findViewById(R.id.indicator_shuffle),
                ThemeAttributes.getDefaultColor(toolbarTheme(activity))));
        Menu menu = menuOf(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The menu route stores SEQUENTIAL. A fresh menuOf is needed to see the new checked item,
        // since the old menu object was built before the change.
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertTrue(menuOf(activity).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesModesAndMenuSetsOne() {
        Audio610763 activity = open(Audio610763.class);
        // toasts[i] and modes[i] belong to the i-th click: from a fresh file the first click gives
        // ONE_TRACK, then ALL_TRACKS, then OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < modes.length; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(modes[i], prefs("REPEAT_MODE"));
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // Only the first click, ONE_TRACK, shows the repeat-one drawable; ALL_TRACKS and OFF
            // both show the plain repeat drawable.
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    iconOf(activity, R.id.indicator_repeat));
        }
        Audio610761 other = open(Audio610761.class);
        // A second screen sets the mode through its menu rather than the button, and its indicator
        // must still pick up the active tint.
        other.onOptionsItemSelected(menuOf(other).findItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertTrue(menuOf(other).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(tinted(other.findViewById(R.id.indicator_repeat), ThemeAttributes.getDefaultColor(toolbarTheme(other))));
    }

    @Test
    public void shareFallsBackToTheAccentColourName() {
        Audio610761 activity = open(Audio610761.class);
        activity.onOptionsItemSelected(menuOf(activity).findItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string formatted with the colour name "pink", and no
        // other extras are checked.
        assertEquals(activity.getString(R.string.listening_to, "pink"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRowOrSaysNoneIs() {
        // Audio610763 has no current row here, so the action shows the no_current_track toast
        // instead of scrolling.
        Audio610763 podcasts = open(Audio610763.class);
        podcasts.onOptionsItemSelected(menuOf(podcasts).findItem(R.id.goto_current_track));
        assertEquals(podcasts.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Clearing toasts first means the null check at the end proves the second screen raised
        // none.
        ShadowToast.reset();
        Audio610761 activity = open(Audio610761.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A 1600 px tall layout binds row 3 so it can be clicked and become the current track.
        // Shrinking to 40 px then leaves row 3 without a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 40);
        assertNull(list.findViewHolderForAdapterPosition(3));
        // The scroll takes effect on the next layout pass, hence the second layout. Row 3 bound
        // while row 0 is not shows the list scrolled to the current row.
        activity.onOptionsItemSelected(menuOf(activity).findItem(R.id.goto_current_track));
        list.layout(0, 0, 480, 40);
        assertNotNull(list.findViewHolderForAdapterPosition(3));
        assertNull(list.findViewHolderForAdapterPosition(0));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pausedBroadcastStoresTheItemToResumeAndAdFailureIsTold() {
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit");
        // A one-element array lets the anonymous listener raise a count the test can read.
        final int[] failures = new int[1];
        helper.addAdEventListener(new InterstitialHelperBase.AdEventListener() {
            public void onAdFailed() {
                failures[0]++;
            }

            public void onAdClosed() {
            }
        });
        Audio610761 activity = open(Audio610761.class);
        // The failure reaches the listener only after the looper is idled, and exactly once.
        assertTrue(helper.initializeInterstitial(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures[0]);
        assertFalse(AdManager.hasPersonalizedAdConsent());

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // The helper is pointed at the same manager instance the test sends through, or the paused
        // broadcast would never reach its receiver.
        helper.broadcastManager = manager;
        helper.listenForPausedBroadcast();
        // The receiver records the item only while waitingForPause is true, and it clears the flag
        // once it has done so.
        helper.waitingForPause = true;
        AudioItem item = new AudioItem("http://localhost:8089/a.mp3", "A", "", AudioItem.Stream.FILE);
        Intent paused = new Intent("com.mivorio.dev883951.app1032951.broadcast.PAUSED");
        // An intent's categories must all appear in a receiver's filter, so this broadcast reaches
        // only filters that list CATEGORY_DEFAULT.
        paused.addCategory(Intent.CATEGORY_DEFAULT);
        paused.putExtra("com.mivorio.dev883951.app1032951.extra.AUDIO_ITEM", item);
        manager.sendBroadcast(paused);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(item.isSameAs(helper.audioItemToResume));
        assertFalse(helper.waitingForPause);

        // After the listener is removed, the same broadcast with the flag set again leaves
        // audioItemToResume null, which proves the receiver is unregistered.
        helper.removePausedListener();
        helper.audioItemToResume = null;
        helper.waitingForPause = true;
        manager.sendBroadcast(paused);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, helper.audioItemToResume);
    }

    @Test
    public void analyticsReportsScreenRefreshAndAdEvents() {
        // Clearing the log first means only lines from this test are scanned.
        ShadowLog.clear();
        Audio610763 activity = open(Audio610763.class);
        activity.onOptionsItemSelected(menuOf(activity).findItem(R.id.refresh));
        // An ad event's category has a space, which an event name may not hold.
        new AdMobInterstitialHelper("unit").initializeInterstitial(activity);
        shadowOf(Looper.getMainLooper()).idle();
        boolean screen = false;
        boolean refresh = false;
        boolean ad = false;
        // The three flags are OR-ed over every line, so neither order nor extra lines matter. Each
        // needs one line with the given prefix and, for events, the expected action and label
        // parts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            screen |= item.msg.startsWith("screen " + activity.getString(R.string.Audio610763_activity_title));
            refresh |= item.msg.startsWith("event Audio ") && item.msg.contains("action=Refresh")
                    && item.msg.contains("label=Audio610763");
            ad |= item.msg.startsWith("event AdMob_Interstitial ") && item.msg.contains("action=Failed");
        }
        assertTrue(screen);
        assertTrue(refresh);
        assertTrue(ad);
    }

    @Test
    public void colourFallbacksWhenTheThemeSetsNone() {
        // DeviceDefault defines none of the app's attributes, so each lookup below has to fall
        // back.
        ContextThemeWrapper plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_DeviceDefault);
        // An unset colour attribute resolves to -1 and an unset reference to 0. The default accent
        // falls back to FALLBACK_ACCENT, whose name is "teal".
        assertEquals(-1, ThemeAttributes.resolveColor(plain, R.attr.colorPrimaryDark));
        assertEquals(0, ThemeAttributes.resolveResourceId(plain, R.attr.toolbar_theme));
        assertEquals(AppColors.FALLBACK_ACCENT, AppColors.getDefaultAccent(plain));
        assertEquals("teal", AppColors.getColorName(plain, AppColors.FALLBACK_ACCENT));
    }

    @Test
    public void timeFormatsAsMinutesOrHours() {
        // The input is milliseconds. A negative value gives the same text as zero. 65_999 ms
        // truncates to 65 s, which is 1:05. 3_599_000 is 3599 s, still minutes, so 59:59.
        // 3_607_000 is 3607 s, which is 1 h, 0 min, 7 s, printed with zero-padded minutes.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("59:59", TimeFormatter.format(3_599_000));
        assertEquals("1:00:07", TimeFormatter.format(3_607_000));
    }

    @Test
    public void idGeneratorNeverRepeats() {
        // Set.add returns false on a duplicate, so any repeat within 1000 calls fails the test.
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            assertTrue(ids.add(IdGenerator.next()));
        }
    }
}
