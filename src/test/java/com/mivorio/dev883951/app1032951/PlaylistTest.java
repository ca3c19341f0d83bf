/*
 * Tests the playlist screens, the shared Playlist model and the playback and caching services
 * under Robolectric. A local HTTP server on port 8089 serves a podcast feed whose body comes from
 * the static feed field, and onFeed runs during each request. start() sets up the audio and cache
 * services so a screen can bind to them. runManagers() then plays the system's part by draining
 * started-service intents into the managers and the player. ManagerTest reuses the server, the
 * feed fields and handle().
 */
package com.mivorio.dev883951.app1032951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /** Body of http://localhost:8089/podcast.xml; null answers 404. */
    static volatile String feed;
    /** Runs while the feed is requested, before it is sent. */
    static volatile Runnable onFeed;
    private static HttpServer server;
    /**
     * cache and audio are replaced on every start(), so runManagers() and the assertions always
     * use the services from the most recent screen.
     */
    private static AudioCacheService cache;
    private static AudioService audio;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/podcast.xml", exchange -> {
            // The volatile hook is read once into a local, so a reset to null by the test thread
            // between the check and the call cannot cause a failure.
            final Runnable hook = onFeed;
            if (hook != null) hook.run();
            final String body = feed;
            final byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer that no body follows, while 0 would mean a chunked
            // body of unknown length. So a 404 is sent with no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** Stops the screens a test started, so that none of them hears the next test's broadcasts. */
    @After
    public void stopScreens() {
        for (final ActivityController<?> screen : screens) {
            // Screens are taken back through pause, stop and destroy in lifecycle order before the
            // list is cleared.
            screen.pause().stop().destroy();
        }
        screens.clear();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** An RSS feed with one enclosure item per title, and one item without audio. */
    static String feed(final String... titles) {
        final StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\""
                + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Weekly</title>");
        for (final String title : titles) {
            // Every item also has the itunes:title "x". Tests expect the plain title, so an
            // episode built from "Ep2" shows as "Ep2".
            rss.append("<item><title>").append(title).append("</title><itunes:title>x</itunes:title>")
                    .append("<description>About ").append(title).append("</description>")
                    .append("<enclosure url=\"http://localhost:8089/").append(title)
                    .append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        // The trailing "Notes" item has no enclosure, so feed("Ep1", "Ep2") holds three items but
        // only two with audio.
        return rss.append("<item><title>Notes</title></item></channel></rss>").toString();
    }

    /** Plays the system's part for each started playlist manager and the player, then idles the main looper. */
    static void runManagers() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Idling first lets pending main-thread work start its services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Handling one intent can start further services, so the loop runs until none are left,
        // idling after each one so the broadcasts it sent are delivered.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                // Each manager intent gets a new manager instance built for that intent, and it is
                // handled synchronously through handle().
                handle(Robolectric.buildIntentService(
                        Class.forName(name).asSubclass(IntentService.class), intent).create().get(), intent);
            } else if (name.equals(AudioService.class.getName())) {
                // Player intents go to the single AudioService from the latest start(), with
                // startId 1.
                audio.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void handle(final IntentService manager, final Intent intent) throws Exception {
        // getDeclaredMethod searches only the concrete class, so each manager class must declare
        // onHandleIntent itself. setAccessible is needed to call a method that is not public.
        final Method method = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(manager, intent);
    }

    /** Starts a screen with the audio and cache services ready to bind, as the system would. */
    static <T extends android.app.Activity> T start(final Class<T> type) {
        final Application app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache service is registered for its exact intent, while the player is registered by
        // component name. Both then bind when the screen asks for them.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        final ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screens.add(controller);
        // Idling runs the bind callbacks and other startup messages that setup() posted.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Object field(final Object activity, final String name) throws Exception {
        final Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static Playlist playlistOf(final Object activity) throws Exception {
        return (Playlist) field(activity, "playlist");
    }

    private static RecyclerView list(final android.app.Activity activity) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A fixed 480 × 1600 measure and layout makes the RecyclerView create view holders.
        // Without it, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static View row(final RecyclerView list, final int position) {
        // Throws NullPointerException if the position has no laid-out holder, so callers call
        // list() first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(final View row, final int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void plainScreenListsResourceTracksAndMarksCurrentRow() throws Exception {
        final Audio610761 activity = start(Audio610761.class);
        RecyclerView list = list(activity);
        // The four rows come from the Audio610761 resource arrays.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Evening Tune", text(row(list, 2), R.id.row_title));
        assertEquals("A tune to download", text(row(list, 2), R.id.row_description));
        assertEquals("Audio610761", playlistOf(activity).folder);

        row(list, 1).performClick();
        // Notifying the adapter and laying the list out again rebinds the rows, so the
        // current-track mark moves to row 1.
        list.getAdapter().notifyDataSetChanged();
        list = list(activity);
        assertEquals(activity.getString(R.string.playlist_current_track_mark),
                text(row(list, 1), R.id.row_status));
        assertEquals("", text(row(list, 0), R.id.row_status));
    }

    @Test
    public void podcastScreenExpandsFeedSavesItAndLoadsItBackFresh() throws Exception {
        feed = feed("Ep1", "Ep2");
        final Audio610763 first = start(Audio610763.class);
        final MenuItem refresh = (MenuItem) field(first, "refreshMenuItem");
        final boolean[] spinning = new boolean[1];
        // Runs on the server thread while the feed is being requested, recording whether the
        // refresh item's action view is expanded at that moment.
        onFeed = () -> spinning[0] = refresh.isActionViewExpanded();
        runManagers();
        onFeed = null;
        assertTrue(spinning[0]);
        // The action view is expanded while the feed is being fetched and collapsed again once the
        // managers finish.
        assertFalse(refresh.isActionViewExpanded());
        PlaylistAdapter adapter = (PlaylistAdapter) list(first).getAdapter();
        // The two feed episodes come first, followed by resource rows such as "Welcome" at index
        // 2, for four rows in all. The "Notes" item adds no row.
        assertEquals(4, adapter.getItemCount());
        assertEquals("Ep2", adapter.getItem(1).title);
        assertEquals("About Ep2", adapter.getItem(1).description);
        assertEquals("http://localhost:8089/Ep2.mp3", adapter.getItem(1).uri);
        assertTrue(adapter.getItem(1).isDownloadable());
        assertEquals("Welcome", adapter.getItem(2).title);
        assertEquals("Audio610763", playlistOf(first).folder);
        assertEquals(PlaylistStatus.SAVED, Audio610763_PlaylistManager.readStatus(first));
        assertTrue(first.getFileStreamPath("Audio610763_playlist.json").exists());

        // With the feed now answering 404, the second screen still shows "Ep1" first, so its
        // playlist came from the file the first screen saved.
        feed = null;
        final Audio610763 second = start(Audio610763.class);
        runManagers();
        adapter = (PlaylistAdapter) list(second).getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Ep1", adapter.getItem(0).title);
    }

    /** The playing track stays current where the new list puts it, and Next goes on from there. */
    @Test
    public void refreshExpandsTheFeedAgainAndKeepsThePlayingTrackCurrent() throws Exception {
        for (final String title : new String[]{"Fog", "Light"}) {
            // Registers media info for the Fog and Light URLs so ShadowMediaPlayer can prepare
            // them: 4000 ms of duration and a 100 ms preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/" + title + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(4000, 100));
        }
        feed = feed("Tide", "Rope", "Fog");
        final Audio610763 activity = start(Audio610763.class);
        runManagers();
        // Five rows: three episodes plus the same two other rows that turned two episodes into
        // four.
        assertEquals(5, list(activity).getAdapter().getItemCount());
        // Row 2 is "Fog"; the click starts playback, which runManagers() passes to the player.
        row(list(activity), 2).performClick();
        runManagers();
        assertEquals("Fog", audio.getCurrentItem().title);

        // The new feed drops "Rope" and adds "Light" and "Night". "Fog" moves from index 2 to 1,
        // and the list grows to 4 + 2 = 6 rows.
        feed = feed("Tide", "Fog", "Light", "Night");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runManagers();
        final RecyclerView list = list(activity);
        final PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals(6, adapter.getItemCount());
        assertEquals("Light", adapter.getItem(2).title);
        final String mark = activity.getString(R.string.playlist_current_track_mark);
        // The mark follows the playing "Fog" to row 1, and "Light" at row 2 is not marked.
        assertEquals(mark, text(row(list, 1), R.id.row_status));
        assertEquals("", text(row(list, 2), R.id.row_status));
        activity.findViewById(R.id.next).performClick();
        runManagers();
        // Next goes from Fog's new index 1 to index 2, which is "Light".
        assertEquals("Light", audio.getCurrentItem().title);
    }

    @Test
    public void rowClickPlaysAndContextMenuActsOnTheRow() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Audio610761 activity = start(Audio610761.class);
        // Clearing the services that start() queued makes the next started service the one sent by
        // the row click.
        shadowOf(app).clearStartedServices();
        final RecyclerView list = list(activity);

        row(list, 2).performClick();
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev883951.app1032951.audio.action.PLAY", started.getAction());
        // The PLAY intent carries the clicked row's position, here 2, as TRACK_INDEX.
        assertEquals(2, started.getIntExtra("com.mivorio.dev883951.app1032951.extra.TRACK_INDEX", -1));

        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(list, 2).createContextMenu(menu);
        assertEquals("Evening Tune", menu.getHeaderTitle().toString());
        MenuItem download = null;
        for (int i = 0; i < menu.size(); i++) {
            // Every item in the row's menu has item id 2, the row's position. Actions are told
            // apart by group id.
            assertEquals(2, menu.getItem(i).getItemId());
            if (menu.getItem(i).getGroupId() == 12) download = menu.getItem(i);
        }
        assertFalse(cache.isItemTracked("http://localhost:8089/audio/track3.wav"));
        activity.onContextItemSelected(download);
        // Choosing the group 12 item starts tracking the row's URL in the cache service.
        assertTrue(cache.isItemTracked("http://localhost:8089/audio/track3.wav"));

        final ContextMenuBuilder assetMenu = new ContextMenuBuilder(activity);
        row(list, 0).createContextMenu(assetMenu);
        // Row 0 has no group 12 item but has a group 14 item.
        assertEquals(-1, assetMenu.findGroupIndex(12));
        assertTrue(assetMenu.findGroupIndex(14) >= 0);
    }

    private static Playlist build(final int files, final int titles, final int descriptions,
                                  final int types, final String id) {
        final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        // The key "Folder/list" yields the folder "Folder", as identityAndLookups checks.
        builder.key = "Folder/list";
        builder.id = id;
        return builder.setResources(RuntimeEnvironment.getApplication(), files, titles, descriptions, types).build();
    }

    private static Playlist plain(final String id) {
        return build(R.array.Audio610761_track_files, R.array.Audio610761_track_titles,
                R.array.Audio610761_track_descriptions, R.array.Audio610761_track_types, id);
    }

    @Test
    public void moves() {
        final Playlist playlist = plain("a");
        // On a new playlist the first manual advance lands on index 0, and going back from 0
        // fails.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(3);
        // At the last index, 3, with repeat off, advancing fails and the index stays 3.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completed track stays on index 3, while previous() still moves to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        // With ALL_TRACKS the index wraps both ways: 3 goes forward to 0, and 0 goes back to 3.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Shuffling keeps index 1 current. Advancing until it fails then visits all four indices,
        // counting the starting one.
        assertEquals(1, playlist.currentIndex());
        final Set<Integer> played = new HashSet<>();
        played.add(playlist.currentIndex());
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) played.add(playlist.currentIndex());
        assertEquals(4, played.size());
    }

    @Test
    public void identityAndLookups() {
        final Playlist playlist = plain("a");
        final Playlist copy = plain("a");
        // Two playlists built separately from the same arrays and id match and are sameAs each
        // other, but they are not isIdentical.
        assertTrue(playlist.matches(copy));
        assertTrue(playlist.sameAs(copy));
        assertFalse(playlist.isIdentical(copy));
        // A different id breaks matches(), and a null argument gives false instead of throwing.
        assertFalse(playlist.matches(plain("b")));
        assertFalse(playlist.matches(null));
        assertEquals("Folder", playlist.folder);

        assertEquals(2, playlist.indexOf(copy.getItem(2)));
        // Lookup by URI string finds the stream track at index 3; an empty item is not found and
        // gives -1.
        assertEquals(3, playlist.indexOf("http://localhost:8089/stream"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertFalse(playlist.hasItem(4));
        assertNull(playlist.getItem(-1));
        // Setting index 7 on a four-track list leaves currentIndex() at -1.
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.currentIndex());

        final Playlist podcast = build(R.array.Audio610763_track_files, R.array.Audio610763_track_titles,
                R.array.Audio610763_track_descriptions, R.array.Audio610763_track_types, "a");
        // The same id and key still match when the track arrays differ, but sameAs() then fails.
        assertTrue(playlist.matches(podcast));
        assertFalse(playlist.sameAs(podcast));
        assertFalse(podcast.isPlayable(0));
        assertTrue(podcast.isPlayable(1));
        final Application app = RuntimeEnvironment.getApplication();
        // isExpandable is true for the Audio610763 arrays and false for the Audio610761 ones.
        assertTrue(Playlist.isExpandable(app, R.array.Audio610763_track_types, R.array.Audio610763_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio610761_track_types, R.array.Audio610761_track_files));
    }
}
