package com.mivorio.dev883951.app1032951;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String NL = System.getProperty("line.separator");
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
            } catch (BindException e) {
                if (i > 300) throw e;
                Thread.sleep(200); // another test run holds the port
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            String page = pages.get(path);
            byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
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
        bind(new Intent("com.mivorio.dev883951.app1032951.audio.action.START", null, app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get());
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        return Robolectric.buildActivity(type).setup();
    }

    private static void bind(Intent intent, Service service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Picks "Track info" from the row's own context menu, as a long press does. */
    private static void openTrackInfo(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        int tall = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(tall, tall);
        list.layout(0, 0, 4000, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(position).createContextMenu(menu);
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
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String assetCopy() {
        return new File(System.getProperty("java.io.tmpdir"), "track_info_asset").getPath();
    }

    @Test
    public void assetTrackShowsItsMetadata() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(assetCopy(), MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Bell Band");
        ShadowMediaMetadataRetriever.addMetadata(assetCopy(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio610761 activity = start(Audio610761.class).get();
        openTrackInfo(activity, 0);
        Dialog d = awaitDetails();
        assertEquals("Morning Bell", text(d, R.id.title_text));
        assertEquals("Bell Band", text(d, R.id.artist_text));
        assertEquals("2019", text(d, R.id.year_text));
        assertEquals(null, text(d, R.id.album_text));
        assertEquals("A short bell sound", text(d, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsMetadata() throws Exception {
        String url = "http://localhost:8089/audio/track3.wav";
        pages.put("/audio/track3.wav", "RIFF");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tunes");
        Audio610761 activity = start(Audio610761.class).get();
        openTrackInfo(activity, 2);
        Dialog d = awaitDetails();
        assertEquals("Evening Tune", text(d, R.id.title_text));
        assertEquals("Tunes", text(d, R.id.album_text));
        assertEquals("A tune to download", text(d, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        pages.put("/stream/7.html", "<html><body>5,1,9,100,7,128,Song, live</body></html>");
        Audio610761 activity = start(Audio610761.class).get();
        openTrackInfo(activity, 3);
        Dialog d = awaitDetails();
        assertEquals("Local Radio" + NL + NL + "Song, live", text(d, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 5 of 7" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
    }

    @Test
    public void failedStreamIsNotQueriedAgain() throws Exception {
        Audio610761 activity = start(Audio610761.class).get();
        for (int i = 0; i < 2; i++) {
            openTrackInfo(activity, 3);
            Dialog d = awaitDetails();
            assertEquals("Local Radio", text(d, R.id.title_text));
            assertEquals(null, text(d, R.id.shoutcast_text));
            d.dismiss();
        }
        assertEquals(1, hits.size());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        pages.put("/stream/7.html", "5,1,9,100,7,128,Song");
        Audio610761 activity = start(Audio610761.class).get();
        openTrackInfo(activity, 3);
        System.out.println("DBG0 " + hits + " " + Thread.currentThread());
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        for (int i = 0; i < 100 && hits.isEmpty(); i++) Thread.sleep(20);
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        System.out.println("DBG " + progress + " latest " + ShadowDialog.getLatestDialog() + " shown " + activity.showingTrackInfo + " hits " + hits + " task " + activity.trackInfoTask);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void recreatingDuringTheLookupStillShowsTheDetails() throws Exception {
        pages.put("/stream/7.html", "5,1,9,100,7,128,Song");
        ActivityController<Audio610761> controller = start(Audio610761.class);
        openTrackInfo(controller.get(), 3);
        controller.recreate();
        System.out.println("DBG1 " + controller.get().trackInfoItem + " " + controller.get().trackInfoTask + " " + ShadowDialog.getLatestDialog()+ " " + ShadowDialog.getLatestDialog().isShowing() + hits);
        Dialog d = awaitDetails();
        assertEquals("Local Radio" + NL + NL + "Song", text(d, R.id.title_text));
        controller.recreate();
        d = awaitDetails();
        assertNotNull(text(d, R.id.shoutcast_text));
        assertEquals("Local Radio" + NL + NL + "Song", text(d, R.id.title_text));
    }

    @Test
    public void parsesStatusPagesWithOrWithoutTags() {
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
        for (String page : new String[]{"<html><body>1,1,2,3</body></html>", "not a status page", "a,b,c,d,e,f,g"}) {
            try {
                ShoutcastInfo.parse(page);
                fail(page);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
