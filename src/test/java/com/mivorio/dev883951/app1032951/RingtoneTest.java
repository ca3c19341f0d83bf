/*
 * Drives the ringtone feature end to end under Robolectric. A local HTTP server supplies remote
 * audio and a podcast feed. start() opens a screen with its services bound and its playlist
 * managers run. select() or pick() then chooses a context-menu entry, and deliver() runs the
 * SetRingtoneService intent that the choice started. Results are read back from the media store's
 * default sound, from the local broadcasts the service sends, and from toasts, dialogs and started
 * activities. Helpers drain the started-service queue as they go, so ringtoneStart() only sees
 * services started after the last drain.
 */
package com.mivorio.dev883951.app1032951;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The tall screen qualifier gives the list room to lay out every row the tests pick. select()
 * reaches rows through getChildAt, which only sees children that have been laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RingtoneTest {
    /**
     * Prefix for the names SetRingtoneService uses. P + "RINGTONE_TYPE" is the extra that carries
     * the RingtoneManager type, and P + "RINGTONE_SET" and P + "ERROR" are the broadcasts it
     * sends.
     */
    private static final String P = "com.mivorio.dev883951.app1032951.SetRingtoneService.";
    /**
     * Body of the served track. A default sound whose bytes equal these came from the server or
     * from the hand-written cache file.
     */
    private static final byte[] TUNE = "tune".getBytes();
    private static final String SETTINGS = Manifest.permission.WRITE_SETTINGS;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of received broadcasts, in arrival order. JUnit builds a new instance for each test,
     * so every test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Binds a fixed local port, the one the feed's enclosure and the cached episode address
        // name. tearDown stops the server so the next test can bind the same port again.
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/audio/track3.wav", ex -> send(ex, TUNE));
        // The feed's only item points at a path that has no context, so the server answers 404
        // there and the episode can only come from the cache.
        server.createContext("/podcast.xml", ex -> send(ex, ("<rss><channel><item><title>Ep1</title>"
                + "<enclosure url=\"http://localhost:8089/Ep1.wav\"/></item></channel></rss>").getBytes()));
        server.start();
        // Mounted storage is a precondition for setting a sound; refusalsShowTheirToasts unmounts
        // it to get the refusal toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // canWrite now follows the WRITE_SETTINGS grant
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Only the two outcome actions are recorded, so a test can assert an exact sequence such
        // as RINGTONE_SET followed by ERROR.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, which is why run() idles it
        // before the test reads broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the port at once, freeing it for the next test.
        server.stop(0);
    }

    /**
     * Sends status 200 with the exact body length; close() finishes the exchange and releases its
     * connection.
     */
    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Starts the screen; plays the system's part for the services it binds and starts. */
    private <T extends Activity> T start(Class<T> type) throws Exception {
        // Binders are registered before the activity is built, so its bindService calls reach real
        // service instances. AudioCacheService is matched by its intent, AudioService by component
        // name alone.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        T activity = Robolectric.buildActivity(type).setup().get();
        Intent intent;
        // Idling lets posted work start its services. Every started service is then drained and
        // only the playlist managers are run, so their results reach the screen and the queue is
        // empty before a test looks for the ringtone service.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) run(intent);
        }
        return activity;
    }

    private static void run(Intent intent) throws Exception {
        // The service is built with the intent, and its onHandleIntent is called directly, so the
        // work runs on the test thread before run() returns.
        IntentService service = Robolectric.buildIntentService(Class.forName(
                intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
        // onHandleIntent is protected in IntentService, so it is reached by reflection;
        // Method.invoke still dispatches to the subclass's override.
        Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
        // Delivers what the service posted to the main looper, such as its local broadcasts,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the group's entry from the row's own context menu, as a long press does. */
    private static void select(Activity activity, int position, int group) {
        // findGroupIndex gives the index of the group's first item, or -1 when the row's menu
        // lacks the group. getItem then fails, which is why an entry missing from the menu is
        // reached with pick() instead.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(menu.findGroupIndex(group)));
    }

    private static void pick(Activity activity, int position, int group) {
        // The item is made directly, with its ID set to the row position, so the activity receives
        // an entry its row menu may not offer. In refusalsShowTheirToasts, position 9 gives the
        // error toast for an unknown item.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private Intent ringtoneStart() {
        Intent intent;
        // Services ahead of the ringtone service are discarded. The result is null when none was
        // started, which the refusal tests assert.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().endsWith(".SetRingtoneService")) return intent;
        }
        return null;
    }

    private void deliver(int type) throws Exception {
        Intent intent = ringtoneStart();
        // The default of -1 makes a missing type extra fail the assertion before the intent is
        // run.
        assertEquals(type, intent.getIntExtra(P + "RINGTONE_TYPE", -1));
        run(intent);
    }

    /** The content of the type's default sound, found through the media store. */
    private byte[] defaultSound(int type, String directory) throws Exception {
        // The query reads the file path from the DATA column of the actual default sound for the
        // type. The parent folder's name shows which standard folder the copy went to, for example
        // Ringtones for TYPE_RINGTONE.
        try (Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            assertEquals(directory, file.getParentFile().getName());
            return Files.readAllBytes(file.toPath());
        }
    }

    /** Answers the storage permission request as the system does. */
    private static void answer(Activity activity, int code, int result) {
        // The answer travels as an activity result under the "@android:requestPermissions:" who,
        // which Activity routes to onRequestPermissionsResult with these name and result arrays.
        // The result code stays RESULT_OK, and the grant or denial is carried in the results
        // array.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private void toast(int id, Object... args) {
        // Formats the resource with the same arguments, so a toast naming the wrong sound, such as
        // alarm instead of notification, fails.
        assertEquals(app.getString(id, args), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetBecomesTheRingtone() throws Exception {
        // Group 1 on row 0 asks for the ringtone. The default ringtone must be a byte copy of the
        // bundled asset, and exactly one RINGTONE_SET must arrive.
        grant(SETTINGS, STORAGE);
        select(start(Audio610761.class), 0, 1);
        deliver(TYPE_RINGTONE);
        assertArrayEquals(app.getAssets().open("Audio610761/track1.wav").readAllBytes(), defaultSound(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES));
        assertEquals("[" + P + "RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void remoteFileBecomesTheNotificationSound() throws Exception {
        grant(SETTINGS, STORAGE);
        // Row 2 with group 2 gives a notification sound downloaded from the server, so its bytes
        // equal TUNE.
        select(start(Audio610761.class), 2, 2);
        deliver(TYPE_NOTIFICATION);
        assertArrayEquals(TUNE, defaultSound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));
    }

    @Test
    public void cachedEpisodeBecomesTheAlarmElseError() throws Exception {
        grant(SETTINGS, STORAGE);
        Audio610763 activity = start(Audio610763.class);
        String episode = "http://localhost:8089/Ep1.wav"; // the server has no such file
        // The cache entry and its file are written by hand and registered under audio_cache.dat,
        // so a successful alarm proves the cached copy was used.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(episode, "ep1.wav");
        cache.setCached(episode, true);
        new File(cache.getDirectory()).mkdirs();
        Files.write(new File(cache.getFilePath(episode)).toPath(), TUNE);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        select(activity, 0, 3);
        deliver(TYPE_ALARM);
        assertArrayEquals(TUNE, defaultSound(TYPE_ALARM, Environment.DIRECTORY_ALARMS));

        // With the entry marked not cached, the second attempt ends in ERROR, following the
        // earlier RINGTONE_SET.
        cache.setCached(episode, false);
        select(activity, 0, 3);
        deliver(TYPE_ALARM);
        assertEquals("[" + P + "RINGTONE_SET, " + P + "ERROR]", broadcasts.toString());
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenOpens() throws Exception {
        grant(STORAGE);
        Audio610761 activity = start(Audio610761.class);
        select(activity, 0, 1);
        // Without WRITE_SETTINGS no service starts and a dialog appears instead. Its positive
        // button opens the system settings screen for result with request code 50. Once the
        // permission is granted, that result starts the ringtone service.
        assertNull(ringtoneStart());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        grant(SETTINGS);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(TYPE_RINGTONE, ringtoneStart().getIntExtra(P + "RINGTONE_TYPE", -1));
    }

    @Test
    public void storagePermissionIsRequested() throws Exception {
        grant(SETTINGS);
        Audio610761 activity = start(Audio610761.class);
        select(activity, 1, 3);
        // The storage request uses code 3. A denial starts nothing, and a repeated choice that is
        // then granted starts the alarm service.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(activity, 3, PackageManager.PERMISSION_DENIED);
        assertNull(ringtoneStart());
        select(activity, 1, 3);
        answer(activity, 3, PackageManager.PERMISSION_GRANTED);
        assertEquals(TYPE_ALARM, ringtoneStart().getIntExtra(P + "RINGTONE_TYPE", -1));
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        grant(SETTINGS, STORAGE);
        Audio610761 activity = start(Audio610761.class);
        // Row 3 refuses a notification sound, and the toast names that sound.
        select(activity, 3, 2);
        toast(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound));
        pick(activity, 9, 3);
        toast(R.string.error_could_not_get_selected_item);
        // With PHONE_TYPE_NONE the ringtone choice is refused with the wifi toast.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(activity, 0, 1); // no longer in the menu
        toast(R.string.unable_to_set_ringtone_on_wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(activity, 0, 3);
        toast(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound));
        // None of the refusals started the ringtone service.
        assertNull(ringtoneStart());
    }
}
