/*
 * Exercises AudioService through the Audio610761 screen. setUp registers a fake duration for each
 * audio source with ShadowMediaPlayer, wires both services' binders, records local broadcasts in
 * sent and builds the screen. Each test clicks views or picks menu items, lets deliver pass the
 * resulting start intents to the service, advances the main looper's clock with wait, and then
 * checks the recorded states, service getters and views. The tests rely on row 0 lasting 5 s, row
 * 2 being FILE_URL and row 3 being the 3 s stream.
 */
package com.mivorio.dev883951.app1032951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name: broadcasts are P + "broadcast." + name, and extras
     * are P + "extra." + name.
     */
    private static final String P = "com.mivorio.dev883951.app1032951.";
    private static final String FILE_URL = "http://localhost:8089/audio/track3.wav";
    private static final String STREAM_URL = "http://localhost:8089/stream";

    private Application app;
    private AudioService service;
    private AudioCacheService cacheService;
    private Audio610761 activity;
    /**
     * Every recorded broadcast in arrival order; states and last read it, and a test may clear it
     * to look only at a later stretch.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // An asset descriptor is told apart by the offset of the asset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Durations in ms: track1 5000, track2 6000, the file URL 4000 and the stream 3000; the
        // waits in the tests are built on these.
        asset("track1.wav", 5000);
        asset("track2.wav", 6000);
        media(FILE_URL, 4000);
        media(STREAM_URL, 3000);
        // The screens bind the audio service with START or PLAY intents and the cache service with a
        // plain intent; each gets the service's own binder.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class);
        // Binders come from the instances before create and are registered before the screen is
        // built, so its binds connect during setup; create then runs onCreate on those same
        // instances.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        cacheService = cache.create().get();
        service = audio.create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR", "PAUSED"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent matches when all of its categories are in the filter, so adding DEFAULT admits
        // broadcasts that carry it as well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        // The screen comes last, so its binds meet the registered binders and deliver hands its
        // start intents to service.
        activity = Robolectric.buildActivity(Audio610761.class).setup().get();
        deliver(service);
    }

    private static void media(String source, int duration) {
        // The second MediaInfo argument is a 100 ms preparation delay, which is why playing a row
        // is followed by wait(100).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 100));
    }

    /** Plays the system's part: started intents for the audio service reach it; others are kept. */
    private void deliver(AudioService target) {
        // Each delivered intent is followed by idle, so any start it triggers joins the queue;
        // target lets a fresh service instance receive the intents instead of service.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                target.onStartCommand(intent, 0, 1);
            } else {
                otherStarts.add(intent);
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int millis) {
        // Advances the main looper's clock, running delayed work such as the end of preparation,
        // position updates and the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        // Returns the newest match, or null when none was sent, which the PAUSED check relies on.
        Intent found = null;
        for (Intent intent : sent) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void asset(String name, int duration) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd("Audio610761/" + name);
        media("asset@" + fd.getStartOffset(), duration);
        fd.close();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver(service);
    }

    /** Plays a row through its context menu entry and waits until it is prepared. */
    private void playRow(int position) {
        menu(15, position);
        wait(100);
    }

    private void menu(int groupId, int position) {
        // The item id carries the row position and the group id selects the action;
        // onContextItemSelected is called directly, with no context menu opened.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(groupId);
        activity.onContextItemSelected(item);
        deliver(service);
    }

    @Test
    public void bindingSharesOnePlaylistObjectOnBothScreens() {
        // The screen's audioService and playlist fields must be the bound instance and its own
        // playlist object; the second screen's idle lets its bind connect.
        assertSame(service, ReflectionHelpers.getField(activity, "audioService"));
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        assertSame(playlist, service.getPlaylist());
        assertEquals(4, playlist.size());
        Audio610763 other = Robolectric.buildActivity(Audio610763.class).setup().get();
        idle();
        assertSame(service, ReflectionHelpers.getField(other, "audioService"));
    }

    @Test
    public void clickingARowPlaysItsAssetAndTheScreenFollows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        deliver(service);
        // Before preparation ends only Preparing has been sent, and duration and position read -1
        // while loading, yet the title already shows.
        assertEquals("[Preparing]", states().toString());
        assertTrue(service.isLoading());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getPosition());
        assertEquals("Morning Bell", text(R.id.track_title));
        assertEquals("Morning Bell", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));

        // The 100 ms wait equals the preparation delay, after which Playing follows and the
        // duration becomes the registered 5000 ms, shown as 0:05.
        wait(100);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(0, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(5000, service.getDuration());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("0:05", text(R.id.time_total));

        wait(2000);
        // After 2000 ms more, the position in whole seconds is 2, so a few ms either way still
        // passes.
        assertEquals(2, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1) / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void urlTracksStreamUnlessTheCacheServiceHoldsACopy() {
        playRow(2);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(4000, service.getDuration());

        // Marking FILE_URL cached with a file name makes the service play the local path; its
        // registered 7000 ms tells it apart from the 4000 ms stream.
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheService.putCacheMap("test_cache.dat", map);
        cacheService.setCurrentFile("test_cache.dat");
        map.setCached(FILE_URL, true);
        map.setFileName(FILE_URL, "track3.wav");
        media(map.getFilePath(FILE_URL), 7000);
        playRow(2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(7000, service.getDuration());
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        playRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        click(R.id.next);
        wait(100);
        assertEquals("Soft Chime", service.getTrackTitle());
        click(R.id.prev);
        wait(100);
        assertEquals("Morning Bell", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Only the listener is called, with fromUser true as a drag reports it; the service then
        // reports 3 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3, service.getPosition() / 1000);
        menu(18, 0);
        assertEquals(0, service.getPosition() / 1000);
        menu(16, 0);
        assertTrue(service.isPaused());
        menu(17, 0);
        assertTrue(service.isStopped());

        playRow(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver(service);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Row 3 is the last row and lasts 3000 ms; in the repeat mode the screen starts with, its
        // end stops playback.
        playRow(3);
        wait(3000);
        assertTrue(service.isStopped());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // With repeat all, the end of row 3 wraps to row 0, and the extra 100 ms covers that row's
        // preparation.
        playRow(3);
        wait(3000);
        wait(100);
        assertEquals(0, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // Clearing sent leaves only what the repeat produces: the end of row 0 after 5000 ms
        // restarts row 0, giving one Preparing and one Playing.
        sent.clear();
        wait(5000);
        wait(100);
        assertEquals(0, service.getPlaylist().currentIndex());
        assertEquals("[Preparing, Playing]", states().toString());
    }

    @Test
    public void shuffledEndOfTrackFollowsTheShuffledOrderThenStops() {
        playRow(0);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The play order the shared playlist gives, made to differ from the sequential one.
        Playlist playlist = service.getPlaylist();
        List<Integer> order = new ArrayList<>();
        // Walks advance(MANUAL) from row 0 until it returns false to record the shuffled order,
        // reshuffling while that order equals the sequential one so the check can tell them apart,
        // then rewinds to index 0.
        while (order.isEmpty() || order.equals(Arrays.asList(0, 1, 2, 3))) {
            playlist.shuffle();
            order.clear();
            order.add(0);
            while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                order.add(playlist.currentIndex());
            }
            playlist.setCurrentIndex(0);
        }
        List<Integer> played = new ArrayList<>();
        // Each track gets its full registered duration plus the preparation delay; the loop ends
        // when the last track of the shuffled order finishes and playback stops.
        while (service.isPlaying()) {
            played.add(service.getPlaylist().indexOf(service.getCurrentItem()));
            wait(service.getDuration());
            wait(100);
        }
        assertEquals(order, played);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatFailsShowsTheErrorInTheTitle() {
        // Setting STREAM_URL as a data source now throws, so row 3 fails and the service stops and
        // sends ERROR with the row's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM_URL), new IOException("unreachable"));
        playRow(3);
        assertTrue(service.isStopped());
        assertEquals("Could not play Local Radio", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Could not play Local Radio", text(R.id.track_title));
    }

    @Test
    public void deferredPlayLoadsThePlaylistThenPlaysTheTrack() throws Exception {
        Playlist playlist = service.getPlaylist();
        Audio610761_PlaylistManager manager = Robolectric.buildService(Audio610761_PlaylistManager.class).create().get();
        // Handing the manager the shared playlist before the save intent lets the file hold that
        // playlist for the later load.
        Audio610761_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(Audio610761_PlaylistManager.ACTION_SAVE);
        save.putExtra(Audio610761_PlaylistManager.EXTRA_FILENAME, "Audio610761_playlist.json");
        manager.onHandleIntent(save);

        // The deferred play entry for row 2 starts another service with an AUTOPLAY_INTENT
        // PendingIntent; otherStarts is searched for it and then emptied, so the later search sees
        // only new starts.
        menu(11, 2);
        PendingIntent autoplay = null;
        for (Intent intent : otherStarts) {
            if (intent.hasExtra(P + "extra.AUTOPLAY_INTENT")) {
                autoplay = intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
            }
        }
        otherStarts.clear();
        // A service that holds no playlist, as after a restart, receives the play request.
        AudioService restarted = Robolectric.buildService(AudioService.class).create().get();
        // Sending the PendingIntent queues a start that deliver hands to restarted; holding no
        // playlist, it stays loading and queues a LOAD for the manager.
        autoplay.send();
        deliver(restarted);
        assertTrue(restarted.isLoading());
        assertNull(restarted.getPlaylist());

        Intent load = null;
        for (Intent intent : otherStarts) {
            if (Audio610761_PlaylistManager.ACTION_LOAD.equals(intent.getAction())) {
                load = intent;
            }
        }
        // Running the load by hand, then idling and waiting out preparation, leaves a playlist
        // with the saved id and row 2 playing.
        manager.onHandleIntent(load);
        idle();
        wait(100);
        assertEquals(playlist.id, restarted.getPlaylist().id);
        assertEquals("Evening Tune", restarted.getTrackTitle());
        assertTrue(restarted.isPlaying());
    }

    @Test
    public void pauseIfPlayingAnswersWithTheItemAndPlayIfPausedResumesIt() {
        service.onStartCommand(new Intent(P + "audio.action.PAUSE_IF_PLAYING"), 0, 1);
        idle();
        assertNull(last("PAUSED"));

        playRow(1);
        service.onStartCommand(new Intent(P + "audio.action.PAUSE_IF_PLAYING"), 0, 1);
        idle();
        assertTrue(service.isPaused());
        // The PAUSED broadcast carries the paused AudioItem, and handing that item back with
        // PLAY_IF_PAUSED resumes playback.
        AudioItem item = last("PAUSED").getParcelableExtra(P + "extra.AUDIO_ITEM");
        assertEquals("Soft Chime", item.title);

        Intent resume = new Intent(P + "audio.action.PLAY_IF_PAUSED");
        resume.putExtra(P + "extra.AUDIO_ITEM", item);
        service.onStartCommand(resume, 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
    }
}
