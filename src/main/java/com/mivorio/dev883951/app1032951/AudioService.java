/*
 * Runs playback as a bound and started service. Commands arrive in onStartCommand on the main
 * thread and go through play(int), which builds a fresh MediaPlayer per track, picks a cached,
 * asset or network source and prepares it asynchronously. onPrepared starts the player,
 * onCompletion asks the Playlist what follows, and onError stops. Every state change goes through
 * setState, which mirrors it into the playlist, broadcasts it and starts or stops the
 * once-a-second position broadcast. Playlists that managers load or expand reach the service
 * through static hooks that post onto the main thread.
 */
package com.mivorio.dev883951.app1032951;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one Playlist with a MediaPlayer. Activities bind to it and send PLAY, PAUSE,
 * STOP, PREV and NEXT as started intents; state, title, position and errors go back to them as
 * local broadcasts. The playlist is the caller's own object, so index and mode changes made by
 * either side are seen by both.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION_PLAY = "com.mivorio.dev883951.app1032951.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev883951.app1032951.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev883951.app1032951.audio.action.STOP";
    private static final String ACTION_PREV = "com.mivorio.dev883951.app1032951.audio.action.PREV";
    private static final String ACTION_NEXT = "com.mivorio.dev883951.app1032951.audio.action.NEXT";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev883951.app1032951.audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev883951.app1032951.audio.action.PLAY_IF_PAUSED";

    private static final String EXTRA_STATE = "com.mivorio.dev883951.app1032951.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev883951.app1032951.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev883951.app1032951.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev883951.app1032951.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev883951.app1032951.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev883951.app1032951.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev883951.app1032951.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev883951.app1032951.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev883951.app1032951.extra.AUDIO_ITEM";

    /**
     * The running instance, for the static hooks that the playlist managers call from their
     * worker threads.
     */
    private static volatile AudioService runningService;

    /**
     * The track played when an awaited playlist arrives, and by a PLAY that names no track.
     */
    public int startIndex;

    /**
     * Main-looper handler: position ticks and playlist handovers run on the same thread as
     * commands and player callbacks, so these fields need no locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release. Only then do getDuration, getPosition,
     * seekTo and resume touch the player.
     */
    private boolean prepared;
    /**
     * Set only for network sources, and cleared on every release.
     */
    private boolean streaming;
    /**
     * Set while a deferred PLAY waits for the playlist awaitedPlaylistId; cleared by the callers
     * through setAutoStart(false) when they take over.
     */
    private boolean autoStart;
    private String awaitedPlaylistId;
    /**
     * Taken from each start intent that carries it, otherwise kept, and echoed in every state
     * broadcast.
     */
    private int playerType;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof LocalBinder) {
                // Any other binder leaves cacheService null, and play then skips the cache lookup.
                cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Broadcasts the position once a second for as long as playback goes on.
     */
    private final Runnable positionUpdater = new Runnable() {
        public void run() {
            // Stops rescheduling once the state is no longer Playing. setState also removes
            // pending runs, so only one tick chain is live.
            if (playbackState == PlaybackState.Playing) {
                Intent intent = broadcastIntent("com.mivorio.dev883951.app1032951.broadcast.POSITION_CHANGED");
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set before binding, so the static hooks find this instance as soon as it exists.
        runningService = this;
        // The cache service connects asynchronously; until it does, a cached track plays from its
        // asset or the network.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatching, so state broadcasts caused by this command already carry
            // the new player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                // previous and advance move the playlist's index themselves; play runs only when
                // they report a move.
                if (playlist != null && playlist.previous()) {
                    play(playlist.currentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.currentIndex());
                }
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                // Unlike PAUSE, this answers with the paused item, so the sender can later send
                // PLAY_IF_PAUSED for the same track.
                if (isPlaying()) {
                    pause();
                    Intent paused = broadcastIntent("com.mivorio.dev883951.app1032951.broadcast.PAUSED");
                    paused.putExtra(EXTRA_AUDIO_ITEM, currentItem);
                    broadcastManager.sendBroadcast(paused);
                }
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                // Resumes only when the paused track is the one sent; a different or missing item
                // is ignored.
                if (isPaused() && currentItem != null && currentItem.isSameAs(item)) {
                    resume();
                }
            }
        }
        // After the process is killed, the service is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding. The hook is cleared only if it still points
        // here, so a newer instance is never cleared.
        releasePlayer();
        playbackState = PlaybackState.Stopped;
        if (runningService == this) {
            runningService = null;
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * A PLAY naming a playlist this service does not hold sends the enclosed load request and
     * plays the track once the manager hands the playlist over. A PLAY of the paused track
     * resumes it; any other PLAY starts the track from the beginning.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds playlist "a" and a PLAY names "b" with a load intent. The id
        // and index are stored, autoStart is set and the load is sent. Nothing plays until
        // playlistArrived receives "b". Without a load intent, such a PLAY is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                awaitedPlaylistId = playlistId;
                startIndex = index;
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled pending intent means no playlist will arrive, so the wait is
                    // dropped and isLoading turns false again.
                    autoStart = false;
                }
            }
            return;
        }
        // A negative index, such as an explicit -1, also means startIndex.
        if (index < 0) {
            index = startIndex;
        }
        // Items are compared by uri and title, so another index holding the same values also
        // resumes.
        if (isPaused() && playlist != null && currentItem != null && currentItem.isSameAs(playlist.getItem(index))) {
            resume();
        } else {
            play(index);
        }
    }

    /**
     * Plays a playlist item: the cached copy when the cache service holds one, an asset from
     * assets/<folder>/, anything else streamed from its URL.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // A missing item returns before the current player is released, so whatever plays keeps
        // playing.
        if (item == null) {
            return;
        }
        // The index is set first, so the playlist already shows the new track when the broadcasts
        // below go out.
        playlist.setCurrentIndex(index);
        // Releasing also removes the position ticks and resets prepared and streaming.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the source is set, so a source failure gives Preparing,
        // then Stopped and an ERROR.
        setState(PlaybackState.Preparing);
        Intent text = broadcastIntent("com.mivorio.dev883951.app1032951.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcastManager.sendBroadcast(text);
        broadcastManager.sendBroadcast(broadcastIntent("com.mivorio.dev883951.app1032951.broadcast.TRACK_CHANGED"));
        try {
            if (cacheService != null && cacheService.isItemCached(item.uri)) {
                // A cached copy wins over both asset and network.
                player.setDataSource(cacheService.getItemPath(item.uri));
            } else if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken the descriptor's data by the time it returns, so the
                // descriptor is closed right away.
                fd.close();
            } else {
                player.setDataSource(item.uri);
                // Set only after setDataSource accepted the URL.
                streaming = true;
            }
            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Does nothing unless paused with a prepared player.
        if (isPaused() && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started part; clients still bound keep the service alive until they
        // unbind.
        stopSelf();
    }

    /**
     * Stops and tells the screens which track could not be played.
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcastIntent("com.mivorio.dev883951.app1032951.broadcast.ERROR");
        // releasePlayer leaves currentItem as it is, so the message still names the failed track.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getTrackTitle()));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Mirrored into the shared playlist, so screens holding it read the same state.
            playlist.playbackState = state;
        }
        Intent intent = broadcastIntent("com.mivorio.dev883951.app1032951.broadcast.STATE_CHANGED");
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Pending ticks are removed on every change, and one is posted at once when playing. The
        // position therefore goes out immediately and then every second.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player but the current one are ignored.
        if (mp == player) {
            prepared = true;
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist decides what follows: the same track, the next one in play order, or nothing,
     * which stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Repeat and shuffle rules live in advance. When it returns false, the service stops
        // itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /**
     * Called by a playlist manager's worker thread after a load; hands the playlist to the
     * running service on the main thread.
     */
    public static void playlistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by a playlist manager's worker thread with the playlist it expanded.
     */
    public static void playlistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist arrived) {
        // Read once, so the instance checked is the one posted to. With no running service, the
        // playlist is dropped.
        final AudioService service = runningService;
        if (service != null && arrived != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    service.playlistArrived(arrived);
                }
            });
        }
    }

    /**
     * Plays startIndex of the awaited playlist; any other playlist is ignored.
     */
    private void playlistArrived(Playlist arrived) {
        // Acts only while autoStart is set. After setAutoStart(false), the awaited playlist is
        // ignored and does not become current.
        if (autoStart && arrived.id != null && arrived.id.equals(awaitedPlaylistId)) {
            autoStart = false;
            awaitedPlaylistId = null;
            playlist = arrived;
            play(startIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player, so currentItem can still come from
        // the previous list.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * Stopped, and not waiting for a playlist either.
     */
    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped && !isWaitingForPlaylist();
    }

    /**
     * Preparing a track, or waiting for the playlist of a deferred PLAY.
     */
    public boolean isLoading() {
        return playbackState == PlaybackState.Preparing || isWaitingForPlaylist();
    }

    private boolean isWaitingForPlaylist() {
        return autoStart && awaitedPlaylistId != null;
    }

    /**
     * The current track comes from the network, not from an asset or a cached file.
     */
    public boolean isStreaming() {
        // releasePlayer clears both, so this is false once the player is gone.
        return player != null && streaming;
    }

    /**
     * The player holds a track that has finished preparing (playing or paused).
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The player holds a track, prepared or still preparing.
     */
    public boolean hasTrack() {
        return player != null;
    }

    /**
     * Milliseconds, or -1 when no prepared track gives one.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Milliseconds, or -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Ignored until the track is prepared.
            player.seekTo(position);
        }
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF and shuffle reads SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings are exposed so callers can build intents that onStartCommand recognises.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
