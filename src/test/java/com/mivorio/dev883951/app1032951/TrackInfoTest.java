/*
 * Checks the track-info dialog under Robolectric. A local HTTP server answers from the pages map
 * and records every requested path in hits. start() and start763() open screens with their
 * services bound, openTrackInfo() picks the row's Track info entry, and awaitDetails() polls the
 * main looper until the details dialog shows. Details for files come from
 * ShadowMediaMetadataRetriever or fall back to the row's own text. Streams add a parsed
 * ShoutcastInfo status page. Swapping the gate latch holds the server's answers so a test can
 * cancel a lookup while it is in flight.
 */
package com.mivorio.dev883951.app1032951;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Title and status lines are joined with the platform line separator, so expectations are
     * built with it.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Served bodies by path; a path with no entry is answered 404 with no body. These fields are
     * written on the test thread and read on the server's handler threads, hence the concurrent
     * collections and the volatile gate.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Requested paths in order. start763() clears it once the playlist is loaded, so tests count
     * only track-info requests.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>();
    /**
     * A count of 0 lets every request through at once; a test swaps in a count of 1 to hold
     * answers until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Same fixed port as the app's URLs; stopServer frees it so the next test can bind it
        // again.
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before waiting, so a request held by the gate still counts as a hit.
            hits.add(path);
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            String page = pages.get(path);
            byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body. A missing page therefore gives 404 with -1.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the activity with the services bound as the system would bind them. */
    private static <T extends Activity> ActivityController<T> start(Class<T> type) {
        Context app = RuntimeEnvironment.getApplication();
        // Registered before setup(), so the activity's bindService calls reach real instances.
        // AudioService is matched with its START action intent.
        bind(new Intent("com.mivorio.dev883951.app1032951.audio.action.START", null, app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get());
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        // Returns the controller so that tests can recreate the activity.
        return Robolectric.buildActivity(type).setup();
    }

    /** Starts Audio610763 and runs its playlist manager's requests, so its list reads episode, asset, stream. */
    private Audio610763 start763() throws Exception {
        return start763(start(Audio610763.class));
    }

    private Audio610763 start763(ActivityController<Audio610763> controller) throws Exception {
        // The feed is published before the playlist manager runs, so its request finds one episode
        // with the description First.
        pages.put("/podcast.xml", "<rss><channel><item><title>Episode</title><description>First</description>"
                + "<enclosure url=\"http://localhost:8089/ep1.mp3\"/></item></channel></rss>");
        Audio610763 activity = controller.get();
        // Only the playlist manager's intents are handled, directly on the test thread; idling
        // after each delivers its results to the activity.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(Audio610763_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio610763_PlaylistManager.class, i).create().get().onHandleIntent(i);
            }
            shadowOf(getMainLooper()).idle();
        }
        // Clears the feed request so that later hit counts cover the track lookup alone.
        hits.clear();
        return activity;
    }

    private static void bind(Intent intent, Service service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Picks "Track info" from the row's own context menu, as a long press does. */
    private static void openTrackInfo(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An exact 4000-pixel measure and layout make the list create views for its rows, so
        // getChildAt(position) reaches rows up to 3. A list that was never laid out has no
        // children.
        int tall = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(tall, tall);
        list.layout(0, 0, 4000, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(position).createContextMenu(menu);
        // The entry is found by its title, not its position. A row without it fails the test.
        String label = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("no Track info entry");
    }

    /** Idles the main looper until the details dialog (2) shows, and returns it. */
    private static Dialog awaitDetails() throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, because the lookup finishes off the main
        // thread. The title_text check skips the progress dialog, which is the latest dialog while
        // the lookup runs.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null) return d;
            Thread.sleep(20);
        }
        throw new AssertionError("details dialog not shown");
    }

    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // Hidden views give null, so assertEquals(null, ...) checks that a field is hidden, not
        // merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String assetCopy() {
        // Metadata is keyed by this path, so the shadow retriever returns it only when the app
        // reads the asset from a copy at this path.
        return new File(System.getProperty("java.io.tmpdir"), "track_info_asset").getPath();
    }

    @Test
    public void assetTrackShowsItsMetadata() throws Exception {
        // Album artist and artist get the same name, so the artist row shows it whichever key is
        // read.
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, MediaMetadataRetriever.METADATA_KEY_ARTIST}) {
            ShadowMediaMetadataRetriever.addMetadata(assetCopy(), key, "Bell Band");
        }
        ShadowMediaMetadataRetriever.addMetadata(assetCopy(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // There is no title metadata, so the item's own title shows; with no album key, the album
        // row is hidden.
        openTrackInfo(start(Audio610761.class).get(), 0);
        Dialog d = awaitDetails();
        assertEquals("Morning Bell", text(d, R.id.title_text));
        assertEquals("Bell Band", text(d, R.id.artist_text));
        assertEquals("2019", text(d, R.id.year_text));
        assertEquals(null, text(d, R.id.album_text));
        assertEquals("A short bell sound", text(d, R.id.description_text));

        // The added title overrides the item's title. Artist and year carry over because both
        // screens read their asset from the same copy path.
        ShadowMediaMetadataRetriever.addMetadata(assetCopy(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Hello");
        openTrackInfo(start763(), 1);
        d = awaitDetails();
        assertEquals("Hello", text(d, R.id.title_text));
        assertEquals("Bell Band", text(d, R.id.artist_text));
        assertEquals("2019", text(d, R.id.year_text));
        assertEquals("A short welcome sound", text(d, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsMetadata() throws Exception {
        // Small bodies make both files answer 200. Their metadata is keyed by the full URL the
        // retriever is given.
        pages.put("/audio/track3.wav", "RIFF");
        pages.put("/ep1.mp3", "ID3");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/audio/track3.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tunes");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/ep1.mp3",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        openTrackInfo(start(Audio610761.class).get(), 2);
        Dialog d = awaitDetails();
        assertEquals("Evening Tune", text(d, R.id.title_text));
        assertEquals("Tunes", text(d, R.id.album_text));
        assertEquals("A tune to download", text(d, R.id.description_text));

        // Row 0 of start763 is the feed's episode, so its title and description come from the
        // feed.
        openTrackInfo(start763(), 0);
        d = awaitDetails();
        assertEquals("Episode", text(d, R.id.title_text));
        assertEquals("Talks", text(d, R.id.album_text));
        assertEquals("First", text(d, R.id.description_text));
    }

    /** The status shows on the stream's details only: a file that answers 404 next shows title and description. */
    @Test
    public void liveStreamShowsItsStatusPageOnItsOwnDetailsOnly() throws Exception {
        // From the fields 5,1,9,100,7,128: current 5 and unique 7 give "Listeners: 5 of 7", then
        // peak 9, max 100 and bitrate 128 kbps, while status 1 reads as online.
        String status = "Stream is online" + NL + "Listeners: 5 of 7" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
        // A tagged page whose name, after the sixth comma, keeps its own comma and is appended to
        // the title after a blank line.
        pages.put("/stream/7.html", "<html><body>5,1,9,100,7,128,Song, live</body></html>");
        Audio610761 activity = start(Audio610761.class).get();
        openTrackInfo(activity, 3);
        Dialog d = awaitDetails();
        assertEquals("Local Radio" + NL + NL + "Song, live", text(d, R.id.title_text));
        assertEquals(status, text(d, R.id.shoutcast_text));
        d.dismiss();
        activity.removeDialog(2); // so that the next showDialog prepares it again, as a device does
        openTrackInfo(activity, 2);
        d = awaitDetails();
        assertEquals("Evening Tune", text(d, R.id.title_text));
        assertEquals(null, text(d, R.id.shoutcast_text));
        assertEquals(null, text(d, R.id.album_text));
        assertEquals("A tune to download", text(d, R.id.description_text));

        // An untagged page with an empty name, so the title stays "Live Show" with nothing
        // appended.
        pages.put("/live/7.html", "5,1,9,100,7,128,");
        openTrackInfo(start763(), 2);
        d = awaitDetails();
        assertEquals("Live Show", text(d, R.id.title_text));
        assertEquals(status, text(d, R.id.shoutcast_text));
    }

    @Test
    public void failedFileLookupSaysSo() throws Exception {
        // There is no page for ep1.mp3, so the lookup fails. The toast appears, and the latest
        // dialog is still the one shown when the lookup began, so no details dialog was opened.
        openTrackInfo(start763(), 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void failedStreamIsNotQueriedAgain() throws Exception {
        // i / 2 picks the screen and 3 - i / 2 the row. i = 0 and 1 open row 3 of Audio610761, and
        // i = 2 and 3 open row 2 of Audio610763, so each stream is opened twice. No status page
        // exists, so the status stays hidden, and the second opening sends no request, leaving one
        // hit per stream.
        Activity[] activities = {start(Audio610761.class).get(), start763()};
        for (int i = 0; i < 4; i++) {
            openTrackInfo(activities[i / 2], 3 - i / 2);
            Dialog d = awaitDetails();
            assertEquals(i < 2 ? "Local Radio" : "Live Show", text(d, R.id.title_text));
            assertEquals(null, text(d, R.id.shoutcast_text));
            d.dismiss();
        }
        assertEquals(Arrays.asList("/stream/7.html", "/live/7.html"), hits);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        pages.put("/stream/7.html", "5,1,9,100,7,128,Song");
        // Holds the server so the lookup is still waiting when the progress dialog is cancelled.
        gate = new CountDownLatch(1);
        Audio610761 activity = start(Audio610761.class).get();
        openTrackInfo(activity, 3);
        AbstractTask task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(getMainLooper()).idle();
        gate.countDown();
        // Waits up to about ten seconds. A cancelled task also ends FINISHED, so the checks below
        // run after it has returned.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // The single request produced no details dialog, the progress dialog is gone and
        // showingTrackInfo was cleared.
        assertEquals(1, hits.size());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    /**
     * Recreation keeps the lookup and then the details through the saved-instance keys. Robolectric
     * keeps no managed dialogs, so the test reopens the saved dialog as Activity's restore would.
     */
    @Test
    public void recreatingKeepsTheTrackInfoState() throws Exception {
        pages.put("/stream/7.html", "5,1,9,100,7,128,Song");
        ActivityController<Audio610761> controller = start(Audio610761.class);
        openTrackInfo(controller.get(), 3);
        // The first recreation follows straight after the lookup starts, and the details still
        // arrive in the new instance. The second happens with the details showing, and dialog 2 is
        // rebuilt with both title and status.
        controller.recreate();
        controller.get().showDialog(3);
        String title = "Local Radio" + NL + NL + "Song";
        assertEquals(title, text(awaitDetails(), R.id.title_text));
        controller.recreate();
        controller.get().showDialog(2);
        Dialog d = awaitDetails();
        assertEquals(title, text(d, R.id.title_text));
        assertTrue(text(d, R.id.shoutcast_text).startsWith("Stream is online"));
    }

    /** An asset lookup restored while the podcast playlist is still loading shows the item's own text. */
    @Test
    public void recreatingWhileThePlaylistLoadsKeepsTheAssetLookup() throws Exception {
        ActivityController<Audio610763> controller = start(Audio610763.class);
        // Row 1 is the asset. start763 handled only the first instance's playlist requests, so the
        // recreated instance's list is still loading when the lookup is restored.
        openTrackInfo(start763(controller), 1);
        controller.recreate();
        controller.get().showDialog(3);
        assertEquals("A short welcome sound", text(awaitDetails(), R.id.description_text));
    }

    @Test
    public void parsesStatusPagesWithOrWithoutTags() {
        // Field order: current listeners, status, peak, max, unique, bitrate, then the name. The
        // name is the rest of the line with its commas kept and HTML tags removed, and a trailing
        // comma gives an empty name.
        ShoutcastInfo s = ShoutcastInfo.parse("<html><body>3,0,4,50,6,64,A, B</body></html>");
        assertEquals("A, B", s.getName());
        assertEquals(0, s.status);
        assertEquals(3, s.currentListeners);
        assertEquals(4, s.peakListeners);
        assertEquals(50, s.maxListeners);
        assertEquals(6, s.uniqueListeners);
        assertEquals(64, s.bitrate);
        assertEquals("", ShoutcastInfo.parse("1,1,1,1,1,96,").getName());
    }

    @Test
    public void shortOrGarbagePagesAreRejected() {
        // Each is rejected with IllegalArgumentException: four fields are too few, a page with no
        // commas is a single field, and seven fields that are not numbers fail to parse.
        for (String page : new String[]{"<html><body>1,1,2,3</body></html>", "not a status page", "a,b,c,d,e,f,g"}) {
            try {
                ShoutcastInfo.parse(page);
                fail(page);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
