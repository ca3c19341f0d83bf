/*
 * Shows one audio playlist in a list with player controls and drives playback through a bound
 * AudioService, downloads through a bound AudioCacheService and ringtone changes through
 * SetRingtoneService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio610763_PlaylistManager, which reports back by
 * local broadcast and hands the result over through its static getLoadedPlaylist and
 * setLoadedPlaylist slot. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so service state reaches the UI only between
 * those two calls. Shuffle and repeat modes live in a named preferences file, and the list scroll
 * position in this activity's own preferences. Track details use two managed dialogs: preparing
 * dialog 3 starts a background lookup, and its result fills the trackInfo fields and opens dialog
 * 2.
 */
package com.mivorio.dev883951.app1032951;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-play and
 * context-menu listener; refreshList passes this instance three times to the PlaylistAdapter
 * constructor to wire those callbacks.
 */
public class Audio610763 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * One resolver is shared by all instances of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    /**
     * Obtained in onCreate, before onStart registers the three receivers on it, so they receive
     * only broadcasts sent through the same in-process local manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers one only when its field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the LocalBinder in playbackConnection.onServiceConnected and cleared only in
     * onDestroy, not on disconnection; almost every control path checks it for null before sending
     * an action.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives. serviceBinding is raised before
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when cacheConnection connects; download, queue, delete and cancel actions call it
     * directly when present and otherwise fall back to starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheControl cacheControl;
    /**
     * Started anew on each cache service connection and cancelled in onStop; its loop checks
     * isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Remember which ringtone action (1 ringtone, 2 notification, 3 alarm) and which row wait for
     * a permission, across the system settings screen and the permission dialog. A value of -1
     * means nothing is pending; every refusal, cancel and completed result sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The activity's working playlist. It is replaced by the manager's loaded or expanded
     * playlist, and by the service's own object when the service already holds a matching,
     * non-empty playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so that quick mode changes replace the shown text instead of queueing
     * one toast after another.
     */
    private Toast toast = null;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated when dialog 2 is first created and kept so onPrepareDialog, updateTrackInfo and
     * onSaveInstanceState can reach the dialog's fields and scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the details dialog. They are written by the lookup
     * callbacks, saved in onSaveInstanceState and restored in onCreate, so a recreated dialog 2
     * shows the same content at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup for this item is running behind the progress dialog. It is saved as
     * a Parcelable, and finding it on restore makes onCreate load the playlist with a maximum age
     * of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Held so that cancelling the progress dialog and onDestroy can cancel the running lookup; the
     * callbacks check isCancelled and return early.
     */
    AbstractTask trackInfoTask;
    /**
     * Written from the stream lookup's failure callback and read by isNewStatusHtml, which skips a
     * fresh network lookup for a stream whose uri equals this value. Declared volatile because it
     * is written by callback code and read on the UI thread.
     */
    volatile String lastFailedHtml;

    // Configurable options
    private int accentColor = 0xDFFFFFFF;
    /**
     * accentColor and iconTint start with the same placeholder ARGB value, and applyThemeColors
     * replaces both in onCreate. The accent tints play, pause, previous, next, the title and the
     * times, and marks an active mode indicator; iconTint marks an inactive one.
     */
    private int iconTint = 0xDFFFFFFF;
    /**
     * These flags gate the share action bar item and each context-menu entry; onCreateTrackMenu
     * adds an entry only when its flag is set, and onContextItemSelected checks it again before
     * acting.
     */
    private boolean shareItemVisible = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // UI stuff
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the service connection start track 0 once both the playlist and
     * the service are available; onCreate sets it to false.
     */
    private boolean needsPlaylistRefresh;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view, and do nothing to the menu while
     * it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the refresh item existed, so
     * onCreateOptionsMenu can start it later; it is saved in instance state and cleared by
     * stopRefreshAnimation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be open; the dialog's OK button and cancel clear it, so
     * onPrepareDialog and onSaveInstanceState then treat the details as closed.
     */
    boolean showingTrackInfo;
    /**
     * A value of -1 means no theme colour has been chosen; onCreate then fills in the default
     * accent, whose name is used as share text when no track text is available.
     */
    int themeColor = -1;

    private boolean blinkVisible = false;
    /**
     * Runs the blink runnable built in the constructor; a Paused broadcast or connection starts
     * it, and stopBlinking stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer;

    /**
     * Created during construction on the main thread, so posted runnables run there; lookup
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing, so it
     * survives recreation and can be compared with the no_track string.
     */
    private String statusText;
    private int toolbarColor;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * refreshList or onServiceConnected consumes it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The blinker toggles currentTimeView. It skips ticks until setCurrentTime has
     * looked that view up.
     */
    public Audio610763() {
        // Each tick shows or hides the current time from blinkVisible and then flips the flag;
        // because it starts false, the first tick hides the time, the second shows it, and so on.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    private static String getEventName() {
        // Lowercases the fixed prefix and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource, so the parent can
        // change without changing code.
        return getResources().getStringArray(R.array.parent_activity_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610763_activity_title);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared resolver with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ones requestRingtonePermission passes to
        // requestPermissions, and each maps to one RingtoneManager type. A grant replays
        // setRingtone for the remembered row; a refusal does nothing, and other codes go to the
        // base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes the base class handled, so a later result
        // cannot replay an old row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one used when the system write-settings screen is opened. Its result code
        // says nothing about the permission, so canWriteSettings is checked again; if it is
        // allowed and a request is pending, the storage permission step follows, otherwise the
        // pending request is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the menu item id, because onCreateTrackMenu adds every entry
        // with the row position as its id.
        int position = item.getItemId();
        // Item ids carry the row position (see onCreateTrackMenu). An id of -1 is not tied
        // to a row and goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids select the action: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track
        // info, 11 download and play, 12 queue download, 19 delete cached file, 13 cancel
        // download, 16 pause, 17 stop, 14 and 15 play, 18 rewind. Only groups 1 to 4 and 6 are
        // added by onCreateTrackMenu.
        switch (item.getGroupId()) {
            // Setting a ringtone needs the write-settings permission first; without it the user is
            // asked to open the system screen, and with it the storage permission step runs. Both
            // paths end in setRingtone, possibly after further callbacks, so the item is reported
            // handled at once.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            // Builds share text for the tapped row rather than the playing track. An empty text is
            // replaced by a message naming the theme colour. A missing playlist or item shows an
            // error toast and then breaks out, which still reports the item handled.
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppColors.getColorName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Only stores the row's item and shows the progress dialog; the lookup itself starts
            // when onPrepareDialog prepares dialog 3, which lets the same path restart a lookup
            // after recreation.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.stream.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Download and then play: the play request for the service is wrapped in a
            // PendingIntent that the cache service fires after the download, together with a
            // PendingIntent that loads the saved playlist file. Each PendingIntent gets a fresh
            // request code from IdGenerator so one does not replace another. Live streams and
            // items that cannot be downloaded fall through to break.
            case 11: {
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                    int requestCode = IdGenerator.next();
                    Playlist playlistRef = playlist;
                    String itemTitle = audioItem.title;
                    Intent playIntent = new Intent(
                            "com.mivorio.dev883951.app1032951.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TRACK_INDEX",
                            position);
                    // Player type 0 is the same value onStart and the play button send to the
                    // service.
                    playIntent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYER_TYPE", 0);
                    if (playlistRef != null) {
                        playIntent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYLIST_ID",
                                playlistRef.id);
                    }
                    playIntent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio610763_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TITLE", itemTitle);
                    }

                    // The load intent names the same JSON file that loadPlaylist and savePlaylist
                    // use, so the service can restore this playlist itself.
                    Intent loadIntent = Audio610763_PlaylistManager.createLoadIntent(this, "Audio610763_playlist.json");
                    playIntent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0));

                    PendingIntent pendingPlay = PendingIntent.getService(
                            this, requestCode, playIntent, 0);

                    if (pendingPlay != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD intent carrying the
                        // uri, the autoplay flag and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                        } else {
                            Intent dlIntent = new Intent(
                                    "com.mivorio.dev883951.app1032951.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI",
                                    audioItem.uri);
                            dlIntent.putExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY_INTENT",
                                    pendingPlay);
                            startService(dlIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        AnalyticsLogger
                                .logEvent("Audio",
                                        "Play",
                                        "Audio610763");
                        return true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Queues a download without playing afterwards, under the same downloadable and
            // not-live conditions as the download-and-play action.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent dlIntent = new Intent(
                                    "com.mivorio.dev883951.app1032951.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI",
                                    audioItem.uri);
                            dlIntent.putExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Removes the row's cached file, through the bound service or, when unbound, through a
            // DELETE intent that starts it.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev883951.app1032951.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback, so without
            // the service it breaks out.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Pause acts only when the service holds a playlist matching this one and the row is
            // playable. startIndex and auto-start are reset first, and the pause action is sent by
            // startService to the service's own class.
            case 16: {
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Stop works like pause, with the service's stop action.
            case 17: {
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Groups 14 and 15 both play the row and log the same analytics event.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsLogger
                        .logEvent("Audio",
                                "Play",
                                "Audio610763");
                return true;
            }
            // Rewind: when the service holds this playlist and the row is playable, playback seeks
            // to 0 and the row's cached progress is set to 0. Otherwise only the cached progress
            // is reset, and without a cache service nothing happens. The list is then redrawn so
            // rows show the reset progress.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isIndexValid = playlist.matches(audioService.getPlaylist())
                            && playlist.isPlayable(position);
                    if (isIndexValid) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    } else {
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break, including disabled actions and failed lookups, fall here and still
        // report the item as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers on it, and onCreate
        // always runs before onStart.
        this.localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Audio610763_activity_title);

        // The controls layout is inflated into the stub at run time; if inflation yields no view,
        // the stub is hidden so it takes no space.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps whatever id its own layout gives it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, since they live in the controls
        // layout; each one found sends its clicks to onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler view, since it is used without a null check. Fixed
        // size tells the RecyclerView that item changes never resize the list itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getDefaultAccent(this);
        }

        boolean isGettingStreamInfo = false;

        // Keys match those written in onSaveInstanceState. A restored pending item means a lookup
        // was cut off by recreation; its presence makes the playlist load use maximum age 0 and
        // lets onPrepareDialog start the lookup again.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.lastFailedHtml = savedInstanceState
                    .getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                isGettingStreamInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once so the controls do not flash the default text while
            // the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read once here and consumed by refreshList or
            // onServiceConnected, whichever has both the playlist and the service first.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.needsPlaylistRefresh = false;

        // When the manager is neither loading nor expanding, expandability is decided from the
        // track resource arrays. An expandable playlist is requested from the manager, and the
        // answer arrives by broadcast; any other playlist is built here synchronously.
        if (!Audio610763_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist
                            .isExpandable(this,
                                    R.array.Audio610763_track_types,
                                    R.array.Audio610763_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; while the details dialog or a
                // lookup is being restored the maximum age passed is 0 instead.
                long expirationMillis = 86400000;
                if (this.showingTrackInfo || isGettingStreamInfo) {
                    expirationMillis = 0;
                }

                loadPlaylist(expirationMillis);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays.
                // key and id match those used in expandPlaylist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio610763/playlist_1032951_883951_610763";
                builder = builder.setResources(this,
                        R.array.Audio610763_track_files,
                        R.array.Audio610763_track_titles,
                        R.array.Audio610763_track_descriptions,
                        R.array.Audio610763_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                // The playlist exists before any service connection, so onServiceConnected can
                // hand it to the service or adopt the service's matching copy.
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is busy, and its result will come as a broadcast. On a fresh start
            // expandability is worked out again; after recreation the saved flags are kept. A
            // running expansion shows the refresh animation.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio610763_track_types,
                        R.array.Audio610763_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio610763_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The display rotation at creation is recorded; the default display may be missing, hence
        // the null check.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the accent from the toolbar theme;
        // onToolbarSwatchReady later calls it again with the swatch's text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track details and dialog 3 the lookup progress; any other id goes to
        // the base class.
        switch (id) {
            case 2: {
                // The inflated view is kept because onPrepareDialog fills it each time the dialog
                // is shown, not here. OK and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                // An indeterminate progress dialog. Cancelling it, for example with back, cancels
                // the running lookup, forgets the pending item and removes the managed dialog; it
                // acts only while a task is running.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class receives the inflater and menu as well, so it can add its own items after
        // this menu's.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the action bar with its icon;
        // otherwise it is removed from the inflated menu.
        if (shareItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed. Keeping its reference
        // lets animation requests that came before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load fills the same banner container as onCreate.
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup makes its callbacks return early instead of touching dialogs of a
        // destroyed activity. The service reference is dropped here because onServiceDisconnected
        // leaves it set.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share prefers the service's view: the prepared service's track title, unless it is the
        // no_track text, followed by the current item's uri when that item can be shared. Example:
        // title "Song" and shareable uri "a.mp3" give the listening_to text for "Song" plus "
        // a.mp3". Without a prepared service the playlist's current item is used; if neither
        // yields text, the message names the theme colour.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.currentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppColors.getColorName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(share);

                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, because refreshList scrolls back
                // to the saved row after the PLAYLIST_EXPANDED broadcast replaces the list.
                savePlaybackPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsLogger
                        .logEvent("Audio",
                                "Refresh",
                                "Audio610763");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentItem() != null) {
                    // Scrolls so the current track's row comes into view; without a playlist or
                    // current item a toast explains why nothing moved.
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Menu choices set the mode with no toast, and handled stays false, so the base
                // class still receives the item afterwards.
                Playlist.ShuffleMode mode =
                        (item.getItemId() == R.id.shuffle_mode_on ?
                            Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
                setPlaylistMode(mode, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item is not handled here and
                // goes to the base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    if (item.getItemId() == R.id.repeat_mode_off) {
                        repeatMode = Playlist.RepeatMode.OFF;
                    } else if (item.getItemId() == R.id.repeat_mode_single) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    } else {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop: {
                // Stop sends the service's stop action and counts as handled even when no service
                // is bound.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        // Items not handled here go to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause keeps the scroll row and playback state even if the process dies
        // before onStop runs.
        savePlaybackPosition();
        this.configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so dialog 2 is filled from the current
        // trackInfo fields and dialog 3 starts a fresh lookup each time it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each optional field is shown with its heading and divider only when it has text,
                // and all three are hidden otherwise; the title falls back to track_has_no_title
                // when empty.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the description text was just set;
                                // a direct scrollTo would run before layout had measured it and
                                // could be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // For live streams a stream status lookup runs unless the stream's uri matches the
                // last failed value, in which case the details come from the item alone. Other
                // items get an asset or file metadata lookup.
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    boolean isStream = audioItem.stream.isLive();
                    if (isStream) {
                        if (isNewStatusHtml(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            // Both callbacks end in showTrackInfo. A failure first records the
                            // html it received, so a repeat request for the same stream skips the
                            // network, and then shows the details with the empty info.
                            StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                                @Override
                                public void getStatusCompleted(
                                        StreamInfoTask task,
                                        ShoutcastInfo result) {
                                    // A cancelled task, whether cancelled from the dialog or from
                                    // onDestroy, must not show dialogs, so its result is dropped.
                                    if (task.isCancelled()) {
                                        return;
                                    }
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void getStatusFailed(
                                        StreamInfoTask task,
                                        String html) {
                                    if (task.isCancelled()) {
                                        return;
                                    }
                                    lastFailedHtml = html;

                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            };
                            // Kept in trackInfoTask before execution so the progress dialog's
                            // cancel can stop it; the uri is the only argument.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                            break;
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = audioItem;
                        // The metadata callbacks clear the lookup state and post the dialog work
                        // to the handler, so the dialogs are changed on the main thread.
                        AbstractTask.Callback callback = new AbstractTask.Callback() {
                            @Override
                            public void getInfoCompleted(
                                    AbstractTask task,
                                    final AudioInfo result) {
                                if (task.isCancelled()) {
                                    return;
                                }
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            // A null result only removes the progress dialog and
                                            // shows no details. Otherwise an empty metadata title
                                            // falls back to the playlist title: no tag title with
                                            // an item titled "Intro" shows "Intro".
                                            if (result != null) {
                                                trackInfoTitle = result.title != null && result.title.length() > 0
                                                        ? result.title : audioItem.title;
                                                trackInfoArtist = result.artist;
                                                trackInfoAlbum = result.album;
                                                trackInfoYear = result.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void getInfoFailed(
                                    AbstractTask task,
                                    String error) {
                                if (task.isCancelled()) {
                                    return;
                                }
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // A failed file lookup closes the progress dialog and says so.
                                if (handler != null) {
                                    handler.post(new TrackInfoActivityToast(Audio610763.this));
                                }
                            }
                        };
                        // Asset items are opened through the asset manager and read from a file
                        // descriptor; all other items pass their uri to the file task.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder: folder "audio"
                                // and path "a.mp3" open "audio/a.mp3". A null or empty folder, or
                                // no playlist yet (a lookup restored while it loads), leaves the
                                // path unchanged.
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the details are shown from the item alone, through a posted
                                // runnable like the other paths.
                                AssetFileDescriptor afd = getAssets()
                                        .openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                                break;
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        break;
                    }
                } else {
                    // With no pending item there is nothing to look up, for example when dialog 3
                    // is shown again after its lookup ended; the progress dialog is removed
                    // through a posted runnable, after showDialog has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries in the shuffle and repeat submenus follow the stored modes, so the
        // menu shows the mode that getShuffleMode and getRepeatMode would return.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = submenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat off is the default check; only ONE_TRACK and ALL_TRACKS choose another
                // entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }

                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's last recorded status decides the refresh after
        // returning: a previously expanded playlist is expanded again, and a saved one is loaded
        // with a one-day maximum age.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio610763_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expirationMillis = 86400000;
                loadPlaylist(expirationMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark
        // again.
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a lookup is running, and its presence on restore
        // is what restarts the lookup.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the details are showing;
        // otherwise no offset is written, and onCreate's restore falls back to 0.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences
                .getPlayerType(this);

        // The playback service is bound with a START action; BIND_AUTO_CREATE creates the service
        // if it is not running. serviceBinding stays raised until onStop, so only one bind is in
        // flight.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev883951.app1032951.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The cache service is bound whenever it is not yet connected; its connection callback
            // loads the cache and starts a sync task.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // The filter covers every action that AudioServiceReceiver handles; receivers are
            // created only when absent, so repeated onStart calls never register twice.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev883951.app1032951.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev883951.app1032951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev883951.app1032951.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev883951.app1032951.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev883951.app1032951.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev883951.app1032951.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev883951.app1032951.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case the controls show the idle state;
        // onServiceConnected calls updatePlayerUi again once it is.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, in which case it writes the file itself.
        if (this.playlistExpandable) {
            boolean saving = Audio610763_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding releases the bind made in onStart; both flags are cleared so the next onStart
        // binds again.
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the title and seek bar references forces fresh lookups after the activity
        // returns, since updatePlayerUi and setTrackTitle look them up when null.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh action view and clears the pending-animation flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch colour of -1 means none was found; the controls bar keeps its background, and
        // the text colour is still passed on to become the accent.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and plays the playlist's current index, or 0
        // without a playlist. Previous and next go to the service only when it holds this
        // playlist; otherwise they move the local selection and redraw the list. The two
        // indicators change modes with a toast.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.mivorio.dev883951.app1032951.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    AnalyticsLogger
                            .logEvent("Audio",
                                    "Play",
                                    "Audio610763");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap advances repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    private void savePlaybackPosition() {
        // Without a layout manager there is no scroll position to save, so nothing is written.
        if (layoutManager == null) {
            return;
        }

        // Uses the first fully visible row. NO_POSITION means no row is fully visible and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        // getPreferences is private to this activity class and separate from the file
        // getPrefs uses for the modes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The scroll row is always stored; playback state and current track are stored
                // only with a playlist. commit writes synchronously before returning.
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onItemPlay(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        AnalyticsLogger
                .logEvent("Audio",
                        "Play",
                        "Audio610763");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Menu entries use the action number as group id and the row position as item id, which
        // onContextItemSelected decodes. The details entry needs an item, and the ringtone entry
        // needs telephony; the other entries depend only on their flags.
        if (playlist != null && playlist.hasItem(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The index is set on the playlist first, but the item is read from the adapter, and playing
     * needs both that item and a service. The service gets the playlist and a play action with the
     * position; the title view is dropped for a fresh lookup. Without a bound service the play
     * intent is also used to bind, and the UI refreshes when the connection arrives.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    Audio610763.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev883951.app1032951.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Ringtones need mounted external storage. Live streams cannot be used, and the phone ringtone
     * type needs telephony. The item, the playlist folder and the type go to SetRingtoneService,
     * whose outcome comes back as a local broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String extState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extState)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.hasItem(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (!audioItem.stream.isLive()) {
                    if (hasTelephony()
                            || ringtoneType != android.media.RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev883951.app1032951.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.mivorio.dev883951.app1032951.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev883951.app1032951.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * callers pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int textId = -1;
        switch(type) {
            case android.media.RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(textId);
    }

    /**
     * The view is looked up on first use; the blink runnable depends on this lookup, since it
     * skips ticks while currentTimeView is null.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still
     * carries the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds the share text from title, artist, album and year, joining the extras inside
     * parentheses. Example: title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)"; with no artist but album "B" they give "Song (B, 1999)". A shareable item adds a
     * space and its uri. Without a title the uri alone is used. The result is always wrapped in
     * the listening_to text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (audioItem.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
                nowPlaying = trackTitle;
            } else {
                String filePath = audioItem.uri;
                if (filePath != null && filePath.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }

        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private boolean canWriteSettings() {
        // Before API 23 (Marshmallow) writing system settings is granted at install, so no check
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony present, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone options.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles; Cancel or dismissal
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev883951.app1032951"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Without storage permission the system dialog is requested, with an explanation first when
     * the platform suggests one; the answer comes to onRequestPermissionsResult with the same
     * code. With the permission already granted, the ringtone is set at once and the pending state
     * cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The listener runs later, so it reads pendingRequestCode,
                                    // which still holds this request's code unless a cancel has
                                    // cleared it.
                                    ActivityCompat.requestPermissions(Audio610763.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                       }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 become the ringtone, notification and alarm types, the same mapping
            // onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1: {
                    setRingtone(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex,
                            android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age. It answers
     * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.action.LOAD",
                null,
                this,
                Audio610763_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILENAME", "Audio610763_playlist.json");

        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);

        startService(intent);
    }

    /**
     * Expansion gets a playlist template with the same key, id and current modes through the
     * manager's static slot, plus the resource array ids to build from. SAVE_AFTER_EXPANDING has
     * the result written to the shared file, and the answer is PLAYLIST_EXPANDED or an ERROR
     * carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio610763_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio610763/playlist_1032951_883951_610763";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio610763_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio610763_track_files);

        intent.putExtra(
                "com.mivorio.dev883951.app1032951.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio610763_track_titles);

        intent.putExtra(
                "com.mivorio.dev883951.app1032951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio610763_track_descriptions);

        intent.putExtra(
                "com.mivorio.dev883951.app1032951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio610763_track_types);

        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILENAME", "Audio610763_playlist.json");

        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE request is
     * started, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.action.SAVE", null,
                this, Audio610763_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILENAME",
                "Audio610763_playlist.json");

        Audio610763_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * The adapter is created on the first call and given the new playlist afterwards, and the list
     * scrolls back to the saved row. With both a playlist and a service, a pending auto-play index
     * plays when the service is stopped, or paused on another playlist. Example: index 2 with the
     * service paused on this same playlist plays nothing, yet the index is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio610763));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh nothing further is needed, and the flag is already
                // false.
                if (!needsPlaylistRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * With the refresh item present its action view is expanded at once; otherwise the flag is
     * kept so onCreateOptionsMenu starts the animation when the item appears.
     */
    private void startRefreshAnimation() {
        boolean setFlag = true;
        if (refreshMenuItem != null) {
            setFlag = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = setFlag;
    }

    /**
     * The stored name defaults to OFF; a stored value that is not a RepeatMode name makes valueOf
     * throw. The fallback from playlist, then service, then OFF applies only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String value = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The new mode goes to the service, the playlist, the indicator and the preferences file in
     * turn; a toast appears only for a non-empty message, so menu choices stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Same scheme as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * One named preferences file holds both modes; it is separate from getPreferences, which holds
     * the scroll row and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev883951.app1032951.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Switching to shuffle reorders the local playlist. The service's playlist gets the mode too,
     * but is shuffled only when it is not the same playlist, so one list is not shuffled twice.
     * Switching to sequential only sets the mode, with no reorder call here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.sameAs(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Shuffle on tints the icon with the accent; off or any other mode resets the icon and
        // uses iconTint.
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, both
        // tinted with the accent; OFF and any other mode use the plain icon with iconTint.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(colorPrimary);
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and while the service holds this playlist; exactly one
        // of the two buttons is visible.
        boolean showPause = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on each call because onStop drops the reference.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With the service on this playlist, a prepared track sets the bar's maximum to the
            // duration, fills the title if none is shown, shows position and duration, and starts
            // the one-second updater while playing. Without that condition the controls reset to
            // the idle state and blinking stops.
            if (this.audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // A title is taken from the service only when none is shown or it shows the
                    // no_track text, so text from now-playing broadcasts is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getTrackTitle());
                    }

                    String timeText;
                    int position = this.audioService.getPosition();
                    // A position of -1 means the service has none, so the bar sits at 0 and the
                    // time reads "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTime(timeText);

                    duration = this.audioService.getDuration();
                    timeText = duration != -1
                            ? TimeFormatter.format(duration) : "0:00";
                    this.setTotalTime(timeText);

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Repeats itself every second while the service reports playing and stops rescheduling once it
     * does not; nothing happens while the seek bar reference is null.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another playlist's
     * playback leaves these controls alone. STATE_CHANGED must carry a PlaybackState name, or
     * valueOf throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev883951.app1032951.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateValue = intent
                        .getStringExtra("com.mivorio.dev883951.app1032951.extra.STATE");
                intent.getIntExtra("com.mivorio.dev883951.app1032951.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new track's title, switches to the pause button and
                    // resets the position so the old time is not shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets position and buttons and blanks the title, unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // Paused blinks the time display until a later state calls
                            // stopBlinking.
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each one can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev883951.app1032951.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev883951.app1032951.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev883951.app1032951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text shows no_track. While the service is stopped and a title
                // other than no_track is shown, the incoming text is replaced by an empty string,
                // the same rule the Stopped state applies.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev883951.app1032951.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev883951.app1032951.broadcast.ERROR".equals(action)) {
                // Service errors take over the title line; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; otherwise it stops the timer and
        // makes sure the time ends up visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a LocalBinder that exposes the service in serviceReference.
            LocalBinder binder = (LocalBinder)service;
            // The service is read from the binder's serviceReference. The UI refreshes at once,
            // and a paused service on this playlist starts the blink.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // A non-empty service playlist that matches this one replaces it, so both sides share
            // one object; an absent or empty service playlist is replaced with this one. A
            // non-matching, non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Pending auto-play wins over the refresh start, and both flags are consumed here
                // so refreshList does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            // The cache service is given its current file name and then loaded from this
            // activity's cache file before the sync task runs, so the task sees this playlist's
            // cache records.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.load("Audio610763_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio610763.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheControl = null;
        }
    };

    /**
     * The lookup state is cleared at once and the dialog work is posted. Stream info other than
     * the shared empty instance, compared by identity, adds the stream name to the title after two
     * line breaks and builds the status block; otherwise only the title is shown. Example: title
     * "Radio" and name "Jazz" give "Radio", a blank line and "Jazz". Artist, album and year are
     * always emptied on this path.
     */
    private void showTrackInfo(final AudioItem sourceItem,
                               final ShoutcastInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        String nameText = streamInfo.getName();
                        if (nameText.length() > 0) {
                            trackInfoTitle = sourceItem.title + line + line + nameText;
                        } else {
                            trackInfoTitle = sourceItem.title;
                        }
                        // A non-zero status reads as online. The lines that follow give current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // separated by the system line separator.
                        trackInfoShoutcast =
                            getString(streamInfo.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                                    + line
                                    + getString(R.string.metadata_current_listeners,
                                    streamInfo.currentListeners,
                                    streamInfo.uniqueListeners)
                                    + line
                                    + getString(R.string.metadata_peak_listeners,
                                    streamInfo.peakListeners)
                                    + line
                                    + getString(R.string.metadata_max_listeners,
                                    streamInfo.maxListeners)
                                    + line
                                    + getString(R.string.metadata_bitrate,
                                    streamInfo.bitrate);
                    } else {
                        trackInfoTitle = sourceItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = sourceItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatusHtml(sourceItem.uri);
                }
            });
        }
    }

    /**
     * Forwards the stream info downloaded for one item to the details dialog, as showTrackInfo.
     */
    void handleTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        showTrackInfo(item, trackInfo);
    }

    /**
     * Ends the lookup's progress state once its result is in: no task and no pending item is
     * left, so a recreation no longer restarts the lookup.
     */
    void hideIndeterminateProgress() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Has the options menu built again.
     */
    void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Shows new trackInfo fields from the top, and in an open details view at once, each empty
     * field with its heading and line hidden (as onPrepareDialog does).
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
        // Without an inflated details view only the scroll reset takes effect; the fields are used
        // the next time onPrepareDialog fills the dialog.
        if (trackInfoView != null) {
            TextView title = trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            showTrackInfoRow(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
            showTrackInfoRow(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
            showTrackInfoRow(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
            showTrackInfoRow(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line,
                    R.id.shoutcast_text);
            showTrackInfoRow(trackInfoDescription, R.id.description_heading, R.id.description_line,
                    R.id.description_text);
        }
    }

    private void showTrackInfoRow(String text, int headingId, int lineId, int textId) {
        // Needs trackInfoView to be set, which the caller checks. Heading, divider and text share
        // one visibility, and text is set only when shown, so a hidden row keeps its old text.
        boolean shown = text != null && text.length() > 0;
        for (int id : new int[]{headingId, lineId, textId}) {
            View view = trackInfoView.findViewById(id);
            if (view != null) {
                view.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }
        TextView textView = trackInfoView.findViewById(textId);
        if (shown && textView != null) {
            textView.setText(text);
        }
    }

    private boolean isNewStatusHtml(String path) {
        // A null path is never new. With no recorded failure every path is new; otherwise a path
        // is new only when it differs from the recorded value, so "a" against recorded "b" gives
        // true, and "b" gives false.
        boolean isNew = (path != null);
        if (isNew) {
            String badHtml = this.lastFailedHtml;
            if (badHtml != null) {
                isNew = !path.equals(badHtml);
            }
        }
        return isNew;
    }

    private boolean isCachedFilePresent(String file) {
        // Turns the cache's local name into a full path through the cache service and checks that
        // the file exists; without the service, or for a null or empty name, the answer is false.
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getItemPath(file)).exists();
    }

    // Carries the service's current track and playback state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Runs only with a service and a loaded playlist. A service playlist that is identical to
        // the loaded one keeps its index; one that does not match it leaves the service untouched.
        // Example: service index 3 pointing at another track in the loaded list leads to a search
        // by item, then by uri; if that finds nothing the index stays unset.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // If the service's current index does not point at its current item in the
                    // loaded playlist, the item is looked up there by item first, then by path. An
                    // index that is not valid there is ignored.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.hasItem(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied over even when the index step was
                // skipped, before the loaded playlist is handed to the service.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the service holds a playlist that matches this activity's one; it does not say
     * whether audio is actually playing. Most control updates and every service broadcast are
     * gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private void showToast(String text) {
        // Empty text shows nothing. The single toast is created once with empty text and then
        // reused, so a new message replaces the old one on screen.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves OK and Cancel and tells them apart by the button argument. Back or
        // tapping outside goes to the cancel listener, so every way out is handled.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A colour of -1 makes the accent come from the toolbar theme's default colour when the theme
     * attribute resolves; otherwise the previous accent stays. Any other value becomes the accent
     * directly. iconTint is then derived from the toolbar theme and accent, or equals the accent
     * without one, before every control is recoloured.
     */
    private void applyThemeColors(int normalColor) {
        if (normalColor == -1) {
            int resourceId = ThemeAttributes.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (resourceId != 0) {
                android.content.res.Resources.Theme toolbarTheme = ThemeAttributes.resolveTheme(this, resourceId);
                normalColor = ThemeAttributes.getDefaultColor(toolbarTheme);
                this.accentColor = normalColor;
            }
        } else {
            this.accentColor = normalColor;
        }

        int resourceId = ThemeAttributes.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (resourceId != 0) {
            android.content.res.Resources.Theme toolbarTheme = ThemeAttributes.resolveTheme(this, resourceId);
            this.iconTint = ThemeAttributes.resolveToolbarColor(toolbarTheme,
                    this.accentColor);
        } else {
            this.iconTint = this.accentColor;
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Runs in the background over this activity's playlist and brings cache records in line with
     * the files on disk and with current playback. It returns true when anything changed, and
     * onPostExecute then redraws the list. It reads the activity's fields directly and holds the
     * activity while it runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio610763 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist hostPlaylist = activity.playlist;
            boolean signalUI = false;
            // Nothing is checked without a playlist or a cache service. Network state is read
            // once, so every item is judged against the same online and Wi-Fi values.
            if (hostPlaylist != null && activity.audioCacheService != null) {
                boolean online = NetworkUtil.isOnline();
                boolean onWifi = NetworkUtil.isWifi();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is not on this playlist the current item is the empty one,
                    // so no row matches as current.
                    AudioItem currentItem = isPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    // The loop ends early once onStop cancels the task, and items are read by
                    // index from the activity's live playlist.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A flagged item is unflagged when offline or its file is gone. An
                                // unflagged downloaded item is flagged when online with its file
                                // present, and otherwise marked NONE. Both cases count as a
                                // change.
                                if (cacheItem.flagged) {
                                    if (!(online && activity.isCachedFilePresent(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        signalUI = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (online && activity.isCachedFilePresent(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    signalUI = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // On Wi-Fi, queued items that can still be downloaded and are not
                                // live are queued again. PLAYING or STREAMING records are marked
                                // STOPPED unless they belong to the track the service is playing
                                // from this playlist.
                                if (onWifi && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheItemStatus.STOPPED);
                                    signalUI = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // alone.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    signalUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheItemStatus.PAUSED);
                                    signalUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag and downloaded-status rules apply.
                    // Items needing no change skip ahead with continue, so only real updates set
                    // signalUI.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isItemTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.flagged) {
                                    if (online && activity.isCachedFilePresent(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && activity.isCachedFilePresent(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                signalUI = true;
                            }
                        }
                    }
                }
            }

            return signalUI;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean; rows are redrawn only for an uncancelled task
            // that changed something while the list still exists.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, hand the
     * service the current index and state, rebuild the list and, when synced, give the service the
     * new playlist. NOT_LOADED falls back to expanding from resources. Among errors, only a failed
     * expansion stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // synced is computed before the playlist is replaced: the service had no playlist
                // or one matching the old list, so it should follow the new one.
                boolean synced = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(
                        playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610763_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back at once so the file carries the modes
                    // just applied.
                    savePlaylist();

                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // Repeats the paused-blink check from the service connection, since replacing
                    // the playlist can make the service's playlist match this one.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, minus the save, because the expand request already
                // asked the manager to save after expanding.
                boolean synced = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(
                        playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610763_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist was handed over, so the refresh
                // spinner never stays on after an expand answer.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1032951.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev883951.app1032951.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
