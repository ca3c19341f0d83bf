package com.mivorio.dev883951.app1032951;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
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
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String P = "com.mivorio.dev883951.app1032951.SetRingtoneService.";
    private static final byte[] TUNE = "RIFF remote tune".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
            } catch (BindException e) {
                if (i > 300) throw e;
                Thread.sleep(200); // another test run holds the port
            }
        }
        server.createContext("/", ex -> {
            final String path = ex.getRequestURI().getPath();
            final byte[] body = path.equals("/audio/track3.wav") ? TUNE : path.equals("/podcast.xml")
                    ? ("<rss><channel><title>W</title><item><title>Ep1</title><enclosure url="
                    + "\"http://localhost:8089/Ep1.wav\" type=\"audio/wav\"/></item></channel></rss>").getBytes()
                    : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // WRITE_SETTINGS follows the permission grant, as for an app that the user has not yet allowed.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the screen and plays the system's part for the services it binds and starts. */
    private <T extends Activity> T start(Class<T> type) throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        final T activity = Robolectric.buildActivity(type).setup().get();
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                handle(Robolectric.buildIntentService(
                        Class.forName(name).asSubclass(IntentService.class), intent).create().get(), intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        final java.lang.reflect.Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the entry of the given group from the row's own context menu, as a long press does. */
    private static void select(Activity activity, int position, int group) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(menu.findGroupIndex(group)));
    }

    /** The next SetRingtoneService start, or null. */
    private Intent ringtoneStart() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    /** Delivers the next SetRingtoneService start as the system would. */
    private void deliver(int type) throws Exception {
        final Intent intent = ringtoneStart();
        assertEquals(type, intent.getIntExtra(P + "RINGTONE_TYPE", -1));
        handle(Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get(), intent);
    }

    /** The content of the file that the media store holds as the type's default sound. */
    private byte[] defaultSound(int type, String directory) throws Exception {
        System.out.println("DEBUG " + broadcasts + RingtoneManager.getActualDefaultRingtoneUri(app, type));
        try (Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            final File file = new File(cursor.getString(0));
            assertEquals(directory, file.getParentFile().getName());
            return Files.readAllBytes(file.toPath());
        }
    }

    /** Answers the pending permission request as the system does. */
    private static void answer(Activity activity, int code, int result) {
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void assetBecomesTheRingtone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(start(Audio610761.class), 0, 1);
        deliver(RingtoneManager.TYPE_RINGTONE);
        final InputStream asset = app.getAssets().open("Audio610761/track1.wav");
        final byte[] expected = new byte[asset.available()];
        asset.read(expected);
        assertArrayEquals(expected, defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES));
        assertEquals("[" + P + "RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void remoteFileBecomesTheNotificationSound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(start(Audio610761.class), 2, 2);
        deliver(RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(TUNE, defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));
        assertEquals("[" + P + "RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void cachedEpisodeBecomesTheAlarmAndAFailedCopyBroadcastsError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio610763 activity = start(Audio610763.class);
        final String episode = "http://localhost:8089/Ep1.wav"; // the server has no such file
        final AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(episode, "ep1.wav");
        cache.setCached(episode, true);
        new File(cache.getDirectory()).mkdirs();
        Files.write(new File(cache.getFilePath(episode)).toPath(), "cached".getBytes());
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        select(activity, 0, 3);
        deliver(RingtoneManager.TYPE_ALARM);
        assertArrayEquals("cached".getBytes(), defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS));

        cache.setCached(episode, false);
        select(activity, 0, 3);
        deliver(RingtoneManager.TYPE_ALARM);
        assertEquals("[" + P + "RINGTONE_SET, " + P + "ERROR]", broadcasts.toString());
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenOpensAndTheGrantContinues() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio610761 activity = start(Audio610761.class);
        select(activity, 0, 1);
        assertNull(ringtoneStart());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(50, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtoneStart().getIntExtra(P + "RINGTONE_TYPE", -1));
    }

    @Test
    public void storagePermissionIsRequestedAndOnlyAGrantContinues() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        final Audio610761 activity = start(Audio610761.class);
        select(activity, 1, 3);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(activity, 3, PackageManager.PERMISSION_DENIED);
        assertNull(ringtoneStart());
        select(activity, 1, 3);
        answer(activity, 3, PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_ALARM, ringtoneStart().getIntExtra(P + "RINGTONE_TYPE", -1));
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio610761 activity = start(Audio610761.class);
        select(activity, 3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        final RoboMenuItem missing = new RoboMenuItem(9);
        missing.setGroupId(3);
        activity.onContextItemSelected(missing);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        final RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(activity, 0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneStart());
    }
}
