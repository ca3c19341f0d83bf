/*
 * Tests the download cache end to end against a local HTTP server on port 8089. setUp starts the
 * server with handlers for small audio files, an HTML page and a large file that stalls partway
 * through its body. It also registers one receiver that records every cache broadcast, and sent()
 * filters those records by action suffix. IntentServices the cache starts are never run by
 * themselves: take() pulls the last started intent from the shadow application and run() executes
 * it on the test thread, so each test steps the cache, downloader, loader, saver and updater in
 * the order it needs. Services made by startCache are kept so tearDown can destroy them before
 * unregistering the receiver and stopping the server.
 */
package com.mivorio.dev883951.app1032951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache: AudioCacheService with its downloader, loader, saver and updater. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every extra key; sent(), cacheAction() and the extras in the tests append the name
     * to it.
     */
    static final String X = "com.mivorio.dev883951.app1032951.extra.";
    /**
     * Served by the /audio/ context, which answers any path under it with AUDIO, as it does for
     * waiting.wav, last.wav and other.wav.
     */
    static final String TRACK = "http://localhost:8089/audio/track3.wav";
    static final byte[] AUDIO = "RIFF....WAVEfmt audio".getBytes();

    Application app;
    HttpServer server;
    /**
     * Written on a server thread and read on the test thread, hence volatile. It holds the Accept
     * header of the latest /audio/ request and stays null until one arrives after a reset.
     */
    volatile String accept;
    /**
     * bigPaused opens once the first part of big.wav is flushed; bigResume lets the handler send
     * the rest.
     */
    final CountDownLatch bigPaused = new CountDownLatch(1);
    final CountDownLatch bigResume = new CountDownLatch(1);
    /**
     * Filled on the main looper by the receiver, so an entry appears only after the looper is
     * idled.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The fixed port must match the URIs used throughout, and create fails if another process
        // holds it.
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/audio/", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            send(ex, "audio/wav", AUDIO);
        });
        server.createContext("/page.html", ex -> send(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/big.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length is 5 << 20 = 5,242,880 bytes, but only 3 << 20 = 3,145,728 are
            // sent first. The client therefore keeps reading until bigResume releases the last 2
            // << 20, or until 20 s pass.
            ex.sendResponseHeaders(200, 5 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                bigPaused.countDown();
                bigResume.await(20, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A pooled executor keeps the stalled big.wav handler from blocking requests for other
        // files, such as last.wav in the cancel test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these seven cache actions are recorded, so sent() never sees broadcasts from other
        // components.
        for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test, so nothing may stay registered with it.
        for (ServiceController<AudioCacheService> service : services) service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releasing the latch lets a stalled big.wav handler finish instead of holding its thread
        // for up to 20 s.
        bigResume.countDown();
        server.stop(0);
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body, so the client sees a complete response.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 20 s, idling the main looper every round so broadcasts and callbacks from
     * background threads are delivered; past the deadline it fails with "timed out".
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /** The last started-service intent for the class (null if none); clears the record. */
    Intent take(Class<?> service) {
        // The last match wins, and every recorded start is then cleared, other classes included,
        // so a later take sees only services started after this call.
        Intent found = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        shadowOf(app).clearStartedServices();
        return found;
    }

    /** Runs the started intent of an IntentService on the test thread, as its worker would. */
    <T extends android.app.IntentService> void run(Class<T> service) {
        Intent intent = take(service);
        assertNotNull(service.getSimpleName() + " not started", intent);
        // handleIntent runs onHandleIntent synchronously; the idle then delivers the broadcasts it
        // sent.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        idle();
    }

    List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The suffix includes the dot so one action name cannot match the tail of another. The
            // value is the extra named X + extra, or null where a matching intent lacks it.
            if (intent.getAction().endsWith("." + action)) values.add(intent.getStringExtra(X + extra));
        }
        return values;
    }

    AudioCacheService startCache() {
        // The service is only created, never started, and commands reach it through direct
        // onStartCommand calls.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    Intent cacheAction(String action, String uri) {
        return new Intent("com.mivorio.dev883951.app1032951.AudioCache.action." + action).putExtra(X + "FROM_URI", uri);
    }

    PendingIntent playIntent() {
        Intent play = new Intent("com.mivorio.dev883951.app1032951.audio.action.PLAY").setClass(app, AudioService.class);
        // Request code 7 with no flags; firing this PendingIntent shows up as a started
        // AudioService with the PLAY action.
        return PendingIntent.getService(app, 7, play, 0);
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedThenAutoplaysAndIsCached() throws Exception {
        AudioCacheService cache = startCache();
        cache.onStartCommand(cacheAction("DOWNLOAD", TRACK).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", playIntent()), 0, 1);
        run(FileDownloader.class);

        // Status changes must arrive in exactly this order, with no repeats.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("STATUS_CHANGE", "STATUS"));
        assertEquals("audio/*", accept);
        String path = sent("DOWNLOADED", "TO_PATH").get(0);
        assertTrue(Arrays.equals(AUDIO, java.nio.file.Files.readAllBytes(new File(path).toPath())));
        // localPath is a bare file name; getItemPath turns it into the full path that the
        // DOWNLOADED broadcast carried.
        assertEquals(path, cache.getItemPath(cache.getItem(TRACK).localPath));
        assertTrue(cache.isItemCached(TRACK));
        Intent play = take(AudioService.class);
        assertEquals("com.mivorio.dev883951.app1032951.audio.action.PLAY", play.getAction());

        // Cached and present: no second request, nothing left counted, and the cached copy plays.
        accept = null;
        // After the idle the only started service is the play intent, and accept still being null
        // shows no request reached the server.
        assertTrue(cache.download(TRACK, false, true, playIntent()));
        idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals("com.mivorio.dev883951.app1032951.audio.action.PLAY", started.get(0).getAction());
        assertNull(accept);
        assertEquals(Arrays.asList(path), sent("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(TRACK).status);
        // With nothing left to download, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void withoutNetworkNothingIsQueued() {
        AudioCacheService cache = startCache();
        // A null active network means offline: queueDownload refuses, no downloader starts, the
        // URI is not tracked and no foreground notification is posted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(TRACK));
        assertNull(take(FileDownloader.class));
        assertFalse(cache.isItemTracked(TRACK));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    /** A waiting download that is cancelled is never fetched; the running one stops, and the queue goes on. */
    @Test
    public void cancelEndsTheRunningOrAWaitingDownloadAndTheQueueGoesOn() throws Exception {
        AudioCacheService cache = startCache();
        String uri = "http://localhost:8089/big.wav";
        String waiting = "http://localhost:8089/audio/waiting.wav";
        String last = "http://localhost:8089/audio/last.wav";
        assertTrue(cache.queueDownload(uri));
        // Unlike run(), intents here go through onStartCommand, so the IntentService worker thread
        // handles them one at a time in startId order while the test thread keeps going.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, take(FileDownloader.class)).create();
        downloader.get().onStartCommand(downloader.getIntent(), 0, 1); // queued for its worker thread
        cache.queueDownload(waiting);
        // Each queueDownload starts FileDownloader again, and that intent must be handed to the
        // same instance or it would never be processed.
        downloader.get().onStartCommand(take(FileDownloader.class), 0, 2);
        cache.queueDownload(last);
        downloader.get().onStartCommand(take(FileDownloader.class), 0, 3);
        // Waiting first on the server latch, then on the listener and the DOWNLOADING status,
        // guarantees the big file is mid-download and its partial file exists.
        assertTrue(bigPaused.await(20, TimeUnit.SECONDS));
        await(() -> downloader.get().progressListener != null
                && cache.getItem(uri).status == CacheItem.CacheItemStatus.DOWNLOADING);
        File partial = new File(cache.getItemPath(uri));
        assertTrue(partial.exists());

        // Each cancel also starts FileDownloader, and the intent is passed on so the running
        // instance sees it. The waiting item is cancelled first, while it is still queued behind
        // the big one.
        cache.cancelDownload(waiting);
        downloader.get().onStartCommand(take(FileDownloader.class), 0, 4);
        cache.cancelDownload(uri);
        downloader.get().onStartCommand(take(FileDownloader.class), 0, 5);
        // Only once the rest of big.wav can flow does the worker move past it, skip the cancelled
        // item and fetch last.wav.
        bigResume.countDown();
        await(() -> cache.isItemCached(last));
        await(() -> !partial.exists());

        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isItemCached(uri));
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getItem(waiting).status);
        assertFalse(new File(cache.getItemPath(waiting)).exists());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(last).status);
        // A cancelled download must not be reported with an ERROR status.
        assertFalse(sent("STATUS_CHANGE", "STATUS").contains("ERROR"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheFileOrReportsTheFailure() throws Exception {
        AudioCacheService cache = startCache();
        cache.onStartCommand(cacheAction("DOWNLOAD", TRACK), 0, 1);
        run(FileDownloader.class);
        File file = new File(cache.getItemPath(TRACK));
        assertTrue(file.exists());

        // Deletion is asynchronous, so the test waits for the DELETED broadcast. The item stays
        // tracked, with status READY.
        cache.onStartCommand(cacheAction("DELETE", TRACK), 0, 2);
        await(() -> !sent("DELETED", "FROM_URI").isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(TRACK));
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(TRACK).status);

        // A file that cannot be deleted: a directory that is not empty.
        String other = "http://localhost:8089/audio/other.wav";
        // A non-empty directory cannot be removed by File.delete, which forces the deletion to
        // fail.
        File dir = new File(cache.getItemPath("dir"));
        assertTrue(new File(dir, "child").mkdirs());
        cache.cacheMap.setFileName(other, "dir");
        cache.setItemFlag(other, true);
        // deleteItem accepts the request; the failure arrives later as an ERROR broadcast naming
        // the directory, and the item stays cached.
        assertTrue(cache.deleteItem(other));
        await(() -> !sent("ERROR", "ERROR_MESSAGE").isEmpty());
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), sent("ERROR", "ERROR_MESSAGE").get(0));
        assertTrue(cache.isItemCached(other));
    }

    @Test
    public void saveLoadAndMergeGoThroughTheHelperServices() throws Exception {
        AudioCacheService cache = startCache();
        // Setting the current file starts the loader; the first run finds no file yet.
        cache.setCurrentFile("save.dat");
        run(AudioCacheLoader.class); // no file yet
        cache.setItemStatus("k1", CacheItem.CacheItemStatus.QUEUED);
        // SAVE_CACHE starts AudioCacheSaver, which writes save.dat and broadcasts SAVED with the
        // file name.
        cache.onStartCommand(new Intent("com.mivorio.dev883951.app1032951.AudioCache.action.SAVE_CACHE"), 0, 1);
        run(AudioCacheSaver.class);
        assertEquals(Arrays.asList("save.dat"), sent("SAVED", "FILENAME"));
        assertTrue(app.getFileStreamPath("save.dat").exists());

        // A fresh service reads the file back through the loader.
        AudioCacheService.putCacheMap("save.dat", null);
        services.remove(0).destroy();
        // An item tracked before the first current file is merged into that file's map.
        AudioCacheService second = startCache();
        // k0 is tracked before any current file is set, and must survive the loader's merge.
        second.setItemStatus("k0", CacheItem.CacheItemStatus.QUEUED);
        second.setCurrentFile("save.dat");
        run(AudioCacheLoader.class);
        assertTrue(sent("LOADED", "FILENAME").contains("save.dat"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, second.getItem("k1").status);
        assertTrue(second.isItemTracked("k0"));

        // load() merges another file into the current map and deletes it.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("k2", CacheItem.CacheItemStatus.DOWNLOADED);
        other.save(app, "other.dat");
        // load() starts the loader, which merges other.dat into the current map and then deletes
        // the file, so the test waits for the deletion.
        second.load("other.dat");
        run(AudioCacheLoader.class);
        assertTrue(second.isItemTracked("k1") && second.isItemTracked("k2"));
        await(() -> !app.getFileStreamPath("other.dat").exists());
        // Loading a file that no longer exists starts no loader.
        second.load("other.dat");
        assertNull(take(AudioCacheLoader.class));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService cache = startCache();
        cache.setCurrentFile("first.dat");
        run(AudioCacheLoader.class);
        // The download is queued while first.dat is current; switching to second.dat before it
        // runs makes the finished download belong to a file that is no longer current.
        cache.download(TRACK, false, true, playIntent());
        Intent download = take(FileDownloader.class);
        cache.setCurrentFile("second.dat");
        // This drops the loader start for second.dat, so only services started by the download
        // itself remain.
        shadowOf(app).clearStartedServices();
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();
        // AudioCacheUpdater records the result in first.dat on disk: DOWNLOADED, flagged, with its
        // file present.
        run(AudioCacheUpdater.class);

        assertNotNull(take(AudioService.class));
        assertTrue(sent("DOWNLOADED", "FROM_URI").contains(TRACK));
        CacheItem item = AudioCacheMap.load(app, "first.dat").getItem(TRACK);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.flagged);
        assertTrue(new File(cache.getItemPath(item.localPath)).exists());
    }

    @Test
    public void missingCacheFileIsReportedOrRemembered() {
        AudioCacheService cache = startCache();
        // A missing current file is reported with exactly one ERROR broadcast.
        cache.setCurrentFile("none.dat");
        run(AudioCacheLoader.class);
        assertEquals(Arrays.asList(""), sent("ERROR", "FILE"));
        cache.load("gone.dat");
        run(AudioCacheLoader.class);
        // A missing file passed to load() raises no ERROR, and asking again starts no loader, so
        // the count stays at one.
        cache.load("gone.dat");
        assertNull(take(AudioCacheLoader.class));
        assertEquals(1, sent("ERROR", "FILE").size());
    }

    @Test
    public void refusedTypesAndHttpErrorsFailTheDownloadWithoutAFile() throws Exception {
        AudioCacheService cache = startCache();
        // page.html is served as text/html, and missing.wav has no handler, so the server answers
        // 404. Each ends in ERROR status with no file left behind.
        for (String uri : new String[]{"http://localhost:8089/page.html", "http://localhost:8089/missing.wav"}) {
            cache.queueDownload(uri);
            run(FileDownloader.class);
            assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
        List<String> messages = sent("ERROR", "ERROR_MESSAGE");
        // Messages arrive in the order of the loop: the first names the refused content type, the
        // second the status code.
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
    }

    @Test
    public void screenBindsTheCacheAndDrivesItFromItsMenuAndSyncPass() throws Exception {
        AudioCacheService cache = startCache();
        ActivityController<Audio610761> screen = open(Audio610761.class, cache);
        Audio610761 activity = screen.get();

        // This selection downloads TRACK and then starts PLAY.
        activity.onContextItemSelected(menu(11, 2));
        run(FileDownloader.class);
        assertTrue(cache.isItemCached(TRACK));
        assertEquals("com.mivorio.dev883951.app1032951.audio.action.PLAY", take(AudioService.class).getAction());

        // The pass run on reconnecting: a play mark on a track not playing becomes STOPPED, and
        // while online the downloaded track, whose file is there, keeps its flag; Download and
        // play then plays that copy.
        String stream = "http://localhost:8089/stream";
        cache.setItemStatus(stream, CacheItem.CacheItemStatus.PLAYING);
        // stop() then restart() runs the screen's sync pass.
        screen.stop().restart();
        await(() -> cache.getItem(stream).status == CacheItem.CacheItemStatus.STOPPED);
        assertTrue(cache.isItemCached(TRACK));
        activity.onContextItemSelected(menu(11, 2));
        assertEquals("com.mivorio.dev883951.app1032951.audio.action.PLAY", take(AudioService.class).getAction());

        File file = new File(cache.getItemPath(TRACK));
        // This selection removes TRACK from the cache and deletes its file.
        activity.onContextItemSelected(menu(19, 2));
        await(() -> !cache.isItemCached(TRACK));
        assertFalse(file.exists());

        // This selection queues TRACK and starts FileDownloader with it; the next one sends the
        // downloader a CANCEL action.
        activity.onContextItemSelected(menu(12, 2));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getItem(TRACK).status);
        assertEquals(TRACK, take(FileDownloader.class).getStringExtra(X + "FROM_URI"));
        activity.onContextItemSelected(menu(13, 2));
        assertEquals("com.mivorio.dev883951.app1032951.FileDownloader.action.CANCEL", take(FileDownloader.class).getAction());
    }

    /** Starts a screen with the cache and audio services ready to bind, as the system would. */
    <T extends android.app.Activity> ActivityController<T> open(Class<T> type, AudioCacheService cache) {
        // The cache is bound through an explicit intent, and the audio service through an intent
        // with the START action, each matched as registered here.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev883951.app1032951.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        idle();
        return screen;
    }

    @Test
    public void podcastScreenSyncPassKeepsPinsOnlyWhileOnline() throws Exception {
        // The feed has one item, whose enclosure is TRACK.
        server.createContext("/podcast.xml", ex -> send(ex, "application/rss+xml", ("<?xml version=\"1.0\"?>"
                + "<rss version=\"2.0\"><channel><title>W</title><item><title>Ep1</title><description>d</description>"
                + "<enclosure url=\"" + TRACK + "\" type=\"audio/wav\"/></item></channel></rss>").getBytes()));
        AudioCacheService cache = startCache();
        ActivityController<Audio610763> screen = open(Audio610763.class, cache);
        // Drains every started service, running only those whose class name ends in
        // _PlaylistManager and idling after each; all other starts are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.IntentService.class), intent).create().handleIntent();
            }
        }
        // With the feed loaded, this selection on row 0 queues the only episode.
        screen.get().onContextItemSelected(menu(12, 0));
        run(FileDownloader.class);
        assertTrue(cache.isItemCached(TRACK));

        // A PLAYING mark on a track that is not playing becomes STOPPED on restart, and while
        // online the cached copy is kept.
        cache.setItemStatus(TRACK, CacheItem.CacheItemStatus.PLAYING);
        screen.stop().restart();
        await(() -> cache.getItem(TRACK).status == CacheItem.CacheItemStatus.STOPPED);
        assertTrue(cache.isItemCached(TRACK));

        // Offline, the same restart un-caches TRACK.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.stop().restart();
        await(() -> !cache.isItemCached(TRACK));
    }

    static MenuItem menu(int group, int position) {
        // The value is passed as the RoboMenuItem's item id, and the group id is set separately.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void mapMergeLetsTheMapInUseWinButKeepsFilesOnlyTheReceiverHas() throws Exception {
        NetworkUtil.init(app);
        List<String> deleted = new ArrayList<>();
        // The deletion listener records each deletion as the key followed by its result.
        AudioCacheMap loaded = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + ok));
        AudioCacheMap inUse = new AudioCacheMap(null);
        new File(loaded.getDirectory()).mkdirs();
        assertTrue(new File(loaded.getFilePath("old.wav")).createNewFile());
        loaded.setFileName("a", "old.wav");
        loaded.setCached("a", true);
        loaded.setFileName("b", "kept.wav");
        loaded.setCached("b", true);
        loaded.setStatus("c", CacheItem.CacheItemStatus.QUEUED);
        inUse.setFileName("a", "new.wav");
        inUse.setCached("a", true);
        inUse.setStatus("a", CacheItem.CacheItemStatus.DOWNLOADED);
        inUse.setStatus("b", CacheItem.CacheItemStatus.PLAYING);

        // For a, the in-use map wins and loaded's old.wav is deleted successfully. For b, the
        // in-use map holds only a status, so the loaded file name and cached flag stay while the
        // status becomes PLAYING. c exists only in loaded and is kept.
        loaded.merge(inUse);
        assertEquals("new.wav", loaded.getItem("a").localPath);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, loaded.getStatus("a"));
        assertEquals(Arrays.asList("a true"), deleted);
        assertEquals("kept.wav", loaded.getItem("b").localPath);
        assertTrue(loaded.isCached("b"));
        assertEquals(CacheItem.CacheItemStatus.PLAYING, loaded.getStatus("b"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, loaded.getStatus("c"));
    }

    @Test
    public void mapStatusRules() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        // Progress for an untracked key creates no item.
        map.setProgress("p", 5);
        assertFalse(map.containsItem("p"));
        map.setStatus("k", CacheItem.CacheItemStatus.QUEUED);
        // Setting the status it already has notifies no listener, so QUEUED is reported once.
        map.setStatus("k", CacheItem.CacheItemStatus.QUEUED);
        map.setStatus("k", CacheItem.CacheItemStatus.DOWNLOADING);
        assertEquals(Arrays.asList("k QUEUED", "k DOWNLOADING"), changes);
        // getItem hands out an item whose status can be changed without touching the map, which
        // still reports DOWNLOADING.
        map.getItem("k").status = CacheItem.CacheItemStatus.ERROR;
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, map.getStatus("k"));
        // An unknown key gives an item with status NONE rather than null, and an item with no file
        // name gives no path.
        assertEquals(CacheItem.CacheItemStatus.NONE, map.getItem("unknown").status);
        assertEquals("", map.getFilePath("k"));
    }
}
