/*
 * Runs each of the three playlist manager IntentServices through LOAD, SAVE, EXPAND and CANCEL
 * requests. It checks each outcome by reading the local broadcasts the manager sends back. Action
 * and broadcast names are built from the manager's class name, while extras share one fixed
 * prefix. use() must run before send(), seed() or current(), because it sets prefix and manager.
 * The feed server, the feed body and the onFeed hook are the static ones in PlaylistTest, so
 * expansion fetches from that local server.
 */
package com.mivorio.dev883951.app1032951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The three playlist managers, each driven with its own action strings. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    /**
     * Extras share this prefix for all three managers, so STATUS and every request key are looked
     * up the same way whichever manager is under test.
     */
    private static final String EXTRA = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.";
    private static final Class<?>[] MANAGERS = {Audio610761_PlaylistManager.class,
            Audio610763_PlaylistManager.class, Audio593282_PlaylistManager.class};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects one "NAME STATUS;" entry per broadcast received; send() reads it and then empties
     * it, so each result holds only that request's answers.
     */
    private final StringBuilder answers = new StringBuilder();
    private IntentService manager;
    private String prefix;

    @BeforeClass
    public static void startServer() throws Exception {
        PlaylistTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlaylistTest.stopServer();
    }

    private void use(final Class<?> type) {
        // For example, Audio610763_PlaylistManager gives
        // "com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.", because every
        // underscore becomes a dot.
        prefix = "com.mivorio.dev883951.app1032951." + type.getSimpleName().replace('_', '.') + ".";
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if all its categories are in the filter, so broadcasts
        // sent with the default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is registered on every use() call and none is unregistered. Receivers
        // from earlier loop passes listen on the previous manager's prefix, so they stay silent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // Keeps only the text after the last dot, so "...broadcast.PLAYLIST_SAVED" is
                // recorded as "PLAYLIST_SAVED".
                answers.append(action.substring(action.lastIndexOf('.') + 1));
                if (intent.hasExtra(EXTRA + "STATUS")) answers.append(' ').append(intent.getStringExtra(EXTRA + "STATUS"));
                answers.append(';');
            }
        }, filter);
        // create() runs onCreate only; requests are later passed straight to onHandleIntent by
        // send(), on the test thread.
        manager = Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get();
    }

    /** Hands one intent to the manager's worker and returns the broadcasts it answered with. */
    private String send(final String action, final Object... extras) throws Exception {
        final Intent intent = new Intent(prefix + "action." + action);
        // Extras come as alternating key/value pairs; an odd count throws at extras[i + 1]. Any
        // value that is not a String, Long or Integer is cast to Boolean.
        for (int i = 0; i < extras.length; i += 2) {
            final String key = EXTRA + extras[i];
            final Object value = extras[i + 1];
            if (value instanceof String) intent.putExtra(key, (String) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else intent.putExtra(key, (Boolean) value);
        }
        // The request is handled synchronously. Idling the main looper then delivers the
        // broadcasts that LocalBroadcastManager queued, so they are in answers before it is read.
        PlaylistTest.handle(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        final String result = answers.toString();
        answers.setLength(0);
        return result;
    }

    private void cancel() {
        // Goes through onStartCommand, as a system start would, rather than onHandleIntent. The
        // effect shows up in the broadcast of the next send().
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
    }

    private String expand(final Object... extras) throws Exception {
        // Always expands the 610763 resource arrays, whichever manager is under test.
        // SAVE_AFTER_EXPANDING is true whenever any argument is given, so expand(true) and
        // expand(false) would both save.
        final Object[] all = {"FILES_RES_ID", R.array.Audio610763_track_files,
                "TITLES_RES_ID", R.array.Audio610763_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio610763_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio610763_track_types,
                "FILENAME", "e.json", "SAVE_AFTER_EXPANDING", extras.length > 0};
        return send("EXPAND", all);
    }

    /** The static playlist hand-over, named getLoadedPlaylist/setLoadedPlaylist in 610763. */
    private String named(final String name) {
        // For 610763, "setCurrentPlaylist" becomes "setLoadedPlaylist"; the other managers keep
        // the name as given.
        return manager instanceof Audio610763_PlaylistManager ? name.replace("Current", "Loaded") : name;
    }

    private void seed(final Playlist playlist) throws Exception {
        // Invoked with a null receiver, so the looked-up method must be static.
        manager.getClass().getDeclaredMethod(named("setCurrentPlaylist"), Playlist.class).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) manager.getClass().getDeclaredMethod(named("getCurrentPlaylist")).invoke(null);
    }

    private Playlist seedPlaylist(final boolean withTracks) {
        final Playlist.Builder builder = new Playlist.Builder(app);
        // The key "Show/list" yields the folder "Show", which the tests check after load and after
        // expand.
        builder.key = "Show/list";
        builder.id = "show";
        if (withTracks) {
            builder.setResources(app, R.array.Audio610761_track_files, R.array.Audio610761_track_titles,
                    R.array.Audio610761_track_descriptions, R.array.Audio610761_track_types);
        }
        return builder.build();
    }

    private void write(final String text) throws Exception {
        // MODE_PRIVATE replaces any earlier contents, so each write leaves exactly the given text
        // in the file.
        try (FileOutputStream out = app.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadAndSaveBranches() throws Exception {
        for (final Class<?> type : MANAGERS) {
            use(type);
            app.deleteFile("p.json");
            // The file is deleted first, so the load reports NOT_FOUND rather than reading an
            // earlier manager's save.
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", send("LOAD", "FILENAME", "p.json"));

            final Playlist saved = seedPlaylist(true);
            // Index 2 is set so the test can check that the current position survives a save and
            // load round trip.
            saved.setCurrentIndex(2);
            seed(saved);
            assertEquals("PLAYLIST_SAVED;", send("SAVE", "FILENAME", "p.json"));
            assertEquals("PLAYLIST_LOADED;", send("LOAD", "FILENAME", "p.json"));
            assertTrue(current().sameAs(saved));
            assertEquals(2, current().currentIndex());
            assertEquals("Show", current().folder);

            final File file = app.getFileStreamPath("p.json");
            final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Backdating the saved timestamp by two days (2 × 86400000 ms) makes a default load
            // report STALE. The same file loads once the request carries MAX_AGE_MILLISECS 0.
            json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            write(json.toString());
            assertEquals("PLAYLIST_NOT_LOADED STALE;", send("LOAD", "FILENAME", "p.json"));
            assertEquals("PLAYLIST_LOADED;", send("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 0L));

            // A truncated JSON array cannot be parsed, so the load answers ERROR_LOADING instead
            // of NOT_FOUND or STALE.
            write("{\"items\": [");
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", send("LOAD", "FILENAME", "p.json"));

            // After a cancel, the next load answers ERROR with CANCELLED_LOADING, not
            // PLAYLIST_NOT_LOADED.
            cancel();
            assertEquals("ERROR CANCELLED_LOADING;", send("LOAD", "FILENAME", "p.json"));
        }
    }

    @Test
    public void expandBranches() throws Exception {
        for (final Class<?> type : MANAGERS) {
            use(type);
            app.deleteFile("e.json");
            // Two feed episodes make the expanded playlist four tracks long, as asserted below.
            PlaylistTest.feed = PlaylistTest.feed("Ep1", "Ep2");
            final Playlist seed = seedPlaylist(false);
            seed(seed);
            // A player waiting for this playlist is handed the expanded one.
            final AudioService player = Robolectric.buildService(AudioService.class).create().get();
            // The player is asked to play playlist "show" with a pending LOAD intent for this
            // manager. After expanding, its playlist has the same four tracks.
            player.onStartCommand(new Intent("com.mivorio.dev883951.app1032951.audio.action.PLAY")
                    .putExtra("com.mivorio.dev883951.app1032951.extra.PLAYLIST_ID", "show")
                    .putExtra("com.mivorio.dev883951.app1032951.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, 0, new Intent(prefix + "action.LOAD").setClass(app, type), 0)), 0, 1);
            assertEquals("PLAYLIST_EXPANDED;", expand());
            // Without SAVE_AFTER_EXPANDING the expanded playlist is only broadcast, and no file is
            // written.
            assertFalse(app.getFileStreamPath("e.json").exists());
            assertEquals(4, current().size());
            assertEquals(4, player.getPlaylist().size());
            // matches() holds against the track-less seed even though the track counts differ, so
            // identity here does not depend on contents.
            assertTrue(current().matches(seed));
            assertEquals("Show", current().folder);

            assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", expand(true));
            assertTrue(app.getFileStreamPath("e.json").exists());

            // A null feed makes the server answer 404, which the manager reports as
            // ERROR_EXPANDING.
            PlaylistTest.feed = null;
            assertEquals("ERROR ERROR_EXPANDING;", expand());

            PlaylistTest.feed = PlaylistTest.feed("Ep1");
            // The hook runs on the server thread while the feed request is in progress, so the
            // cancel arrives in the middle of expanding.
            PlaylistTest.onFeed = this::cancel;
            try {
                // The finally block clears the hook even if the assertion fails, so no later
                // request triggers another cancel.
                assertEquals("ERROR CANCELLED_EXPANDING;", expand());
            } finally {
                PlaylistTest.onFeed = null;
            }
            // An expand handled after the cancel is reported cancelled, once.
            assertEquals("ERROR CANCELLED_EXPANDING;", expand());
        }
    }
}
