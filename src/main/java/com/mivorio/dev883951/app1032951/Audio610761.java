/*
 * Shows one audio playlist as a scrolling list under a bar of player controls, drives playback
 * through a bound AudioService and keeps per-track download and play status in a bound
 * AudioCacheService. The playlist is either built straight from resource arrays in onCreate or
 * requested from Audio610761_PlaylistManager, whose LOADED and EXPANDED broadcasts install it into
 * the list adapter and, when it matches, into the playback service. onStart binds both services
 * and registers three local broadcast receivers, and onStop undoes all of it, so service
 * connections and receivers are live only between those two calls. Playback broadcasts drive the
 * seek bar, times, title and play/pause buttons, but only while the service is playing this
 * activity's playlist. Ringtone actions from the context menu pass through a write-settings step
 * and then a storage-permission step that remember the pending track in two fields, while the
 * track-info action runs a background lookup shown through two managed dialogs.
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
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
import java.util.HashMap;

public class Audio610761 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Bundle keys under which onSaveInstanceState stores the track-info dialog state and onCreate
     * reads it back; each put and get pair must use the same key, or the value comes back as its
     * default.
     */
    private static final String TRACK_INFO_TRACK = "GettingTrackInfo";
    private static final String TRACK_INFO_SHOWN = "ShowingTrackInfo";
    private static final String TRACK_INFO_BADHTML = "LastBad7Html";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh-progress flags and the title text; onCreate restores them before
     * deciding whether the playlist needs loading.
     */
    private static final String DOWNLOAD_PROGRESS = "StartProgressWhenActionReady";
    private static final String DOWNLOAD_ACTION = "NeedRefreshAction";
    private static final String DOWNLOAD_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LISTING_TEXT = "StatusText";

    /**
     * REQUEST_CODE_WRITE_SETTINGS identifies the return from the system write-settings screen in
     * onActivityResult. The three codes after it serve both as runtime-permission request codes
     * and as context-menu group ids, so onContextItemSelected and onRequestPermissionsResult both
     * switch on them. They must stay distinct from SHARE_GROUP_ID, TRACK_INFO_GROUP_ID and the
     * group numbers 11 to 19 handled in onContextItemSelected.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    /**
     * Context-menu group ids for sharing and for the track-info dialog; the menu item id that goes
     * with them carries the track position.
     */
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;

    private static boolean loggingEnabled = true;
    /**
     * Ids for the managed dialogs: DIALOG_TRACK_INFO is the indeterminate progress dialog shown
     * while a lookup runs, DIALOG_TRACK_TEXT the result dialog. They belong to the showDialog id
     * space, so DIALOG_TRACK_INFO sharing the value 3 with REQUEST_CODE_ALARM causes no clash.
     */
    static final int DIALOG_TRACK_INFO = 3;
    static final int DIALOG_TRACK_TEXT = 2;

    /**
     * One resolver shared by every instance of the activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    /**
     * -1 means no accent has been chosen yet; onCreate replaces it with the app's default accent,
     * whose color name is the fallback share text.
     */
    int accentColor = -1;

    /**
     * Builds the string "audio_event" by lowercasing the fixed word and appending the suffix.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The ringtone request waiting on a permission prompt or on the write-settings screen: the
     * action code and the playlist position. -1 in either field means nothing is pending, and
     * every outcome of the prompts (grant, refusal or cancel) resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Sets a ringtone, notification sound or alarm sound for a playlist position once
     * WRITE_EXTERNAL_STORAGE is held. Without the permission it stores the request, explains it in
     * a confirm dialog when the system asks for a rationale, and requests the permission;
     * onRequestPermissionsResult then receives the same request code and reads the stored
     * position. With the permission it dispatches at once and clears the pending fields. It is
     * reached only after canWriteSettings has passed, either from the context menu or from
     * onActivityResult.
     */
    private void checkStoragePermissionThenSetRingtone(
            final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog: OK requests the permission, while Cancel, any other button
                // or dismissing the dialog drops the pending request.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Passes the stored code, which onRequestPermissionsResult
                                // switches on to choose the ringtone type.
                                ActivityCompat.requestPermissions(Audio610761.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio610761.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns with the pending fields still set, because the permission callback needs the
            // stored track position.
            return;
        }
        // Maps the request code to a RingtoneManager type; a code other than the three listed sets
        // nothing, and the pending fields are still cleared below.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_CODE_NOTIFICATION: {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_CODE_ALARM: {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Builds share text for one item: the title followed by whichever of artist, album and year
     * are non-empty, comma-separated in parentheses, then the item's uri when it is shareable, all
     * placed into the listening_to format string. For title "Song", no artist, album "Live" and
     * year "1999" the inner text is "Song (Live, 1999)". An item without a title falls back to its
     * uri alone, and a null item formats an empty string.
     */
    private String buildListeningText(final AudioItem currentItem) {
        String status = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three extra fields is present;
                // a title on its own is used as it stands.
                if (hasArtist || hasAlbum || hasYear) {
                    status = title + " (";
                    if (hasArtist) {
                        status += artist;
                        if (hasAlbum) {
                            status += ", " + album;
                        }
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            status += album;
                            if (hasYear) {
                                status += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                status += year;
                            }
                        }
                    }
                    status += ")";
                } else {
                    status = title;
                }
                // Only titled items get the uri appended; an untitled item already uses the uri as
                // its whole text, so it is not repeated.
                if (currentItem.isShareable()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += currentItem.uri;
                }
            } else {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    status = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether a real title is already
     * showing, and it survives recreation through the LISTING_TEXT key.
     */
    private String statusText;

    /**
     * Set when the playback service connects and set to null only in onDestroy, so it can still
     * point at the service after onServiceDisconnected; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The reconciliation task started on each cache-service connection; onStop cancels it and
     * drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheControl cacheControl;

    /**
     * Brings the cache service's per-item records into line with the playlist, the network state
     * and what the playback service is doing, off the main thread. The activity field must be set
     * before execute, since every step reads the playlist and both services through it. The result
     * is a Boolean telling whether any record changed, and onPostExecute redraws the list only in
     * that case.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio610761 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is read once, so every item in this pass is judged against the
                // same online and Wi-Fi values.
                boolean online = NetworkUtil.isOnline();
                boolean onWifi = NetworkUtil.isWifi();
                if (activity.audioService != null) {
                    // When the service is playing some other playlist, each item is compared with
                    // an empty item instead of the service's current track.
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked per item so that cancel(true) from onStop ends the pass between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean currentlyPlaying = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.isItemTracked(uri)) {
                            // A record is fetched only for uris the cache service tracks;
                            // untracked items go straight to the playback-status step below.
                            CacheItem item = activity.cacheService.getItem(uri);
                            // A flagged item keeps its flag only while online and its local file
                            // still exists on disk. In every other case the flag is cleared.
                            if (item.flagged) {
                                boolean keepFlag = false;
                                if (online &&
                                        activity.cacheService != null &&
                                        item.localPath != null &&
                                        item.localPath.length() > 0) {
                                    File file = new File(activity.cacheService.getItemPath(item.localPath));
                                    if (file.exists()) {
                                        keepFlag = true;
                                    }
                                }
                                if (!keepFlag) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else {
                                // An unflagged DOWNLOADED item gets flagged while online when its
                                // file exists. Otherwise it is dropped back to NONE.
                                if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean needApplyFlag = false;
                                    if (online &&
                                            activity.cacheService != null &&
                                            item.localPath != null &&
                                            item.localPath.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(item.localPath));
                                        if (file.exists()) {
                                            needApplyFlag = true;
                                        }
                                    }
                                    if (needApplyFlag) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            // The branch below depends on the status of the record fetched at the
                            // start of this item, before any status change made above.
                            CacheItem.CacheItemStatus status = item.status;
                            // Queued items are re-queued only on Wi-Fi, and only when they are
                            // downloadable and not live streams.
                            if (onWifi && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                    status == CacheItem.CacheItemStatus.STREAMING) &&
                                    (!playlistIsPlaying || !currentlyPlaying)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current item of this playlist gets STREAMING or PLAYING
                        // according to how the service is playing it, or PAUSED when paused; in
                        // any other playback state its record is left alone. This step runs for
                        // tracked and untracked uris alike.
                        if (playlistIsPlaying && currentlyPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (activity.cacheService.isItemTracked(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.flagged) {
                                boolean keepFlag = false;
                                if (online &&
                                        activity.cacheService != null &&
                                        item.localPath != null &&
                                        item.localPath.length() > 0) {
                                    File file = new File(activity.cacheService.getItemPath(item.localPath));
                                    if (file.exists()) {
                                        keepFlag = true;
                                    }
                                }
                                if (!keepFlag) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else {
                                if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean needApplyFlag = false;
                                    if (online &&
                                            activity.cacheService != null &&
                                            item.localPath != null &&
                                            item.localPath.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(item.localPath));
                                        if (file.exists()) {
                                            needApplyFlag = true;
                                        }
                                    }
                                    if (needApplyFlag) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds. AsyncTask calls
            // onCancelled rather than this method after a cancellation, and the isCancelled test
            // guards the redraw as well.
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives the playback-service binding. After refreshing the controls it reconciles
     * playlists: if the service already holds a non-empty playlist that matches this one, the
     * activity adopts the service's object, so the current index and state come from the service;
     * if the service holds nothing, this playlist is handed over; a non-matching service playlist
     * stays with the service. Pending auto-play requests then run, an explicit track index taking
     * precedence over track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to its service; get() may yield null, which the checks
            // below allow for.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // While this playlist is paused the time display stops blinking, as the Paused
                    // broadcast does in AudioServiceReceiver.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                if (existing != null && existing.size() != 0) {
                    if (playlist.matches(existing)) {
                        playlist = existing;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // recyclerView.getAdapter() is null until refreshList has run, hence the
                        // check.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existing);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An AutoPlayTrack index from the launching intent is used once and then reset to
                // -1; it also cancels a pending play of track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayPending = false;
                    autoPlayTrack = -1;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Icons are refreshed from the stored modes once the service is attached.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache-service binding. It points the service at its current file name and loads
     * this activity's cache file before starting PlaylistCacheTask, so the task works on the
     * records of this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.load("Audio610761_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio610761.this;
            cacheTask.execute();
        }

        // cacheService keeps its last reference here, so code that tests it for null may still
        // reach it.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheControl = null;
        }
    };

    /**
     * The playlist on screen. It is null until built in onCreate or delivered by the playlist
     * manager, and onServiceConnected may replace it with the service's own matching object.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * ARGB white with alpha 0xDF; applyThemeColors replaces both colors once the toolbar theme is
     * known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int inactiveColor = 0xDFFFFFFF;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Set while a bind to the playback service is outstanding so onStart does not bind twice;
     * onStop clears it only when the service had been bound.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * Switches for the context-menu actions; each is checked again when its item is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The refresh menu item, or null when the options menu has not been built or the refresh
     * action was removed; showRefreshProgress uses null to postpone the progress display.
     */
    private MenuItem refreshItem;
    private boolean refreshAction;

    /**
     * playlistExpandable marks a playlist whose resources must be expanded by the playlist
     * manager, which switches on the load, save and refresh paths. progressRunning remembers that
     * refresh progress should show once the menu exists.
     */
    private boolean playlistExpandable;
    private boolean progressRunning;
    /**
     * The visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Each tick shows or hides the current-time view and flips blinkVisible, so two ticks make one
     * on-off cycle; ticks with no view looked up do nothing.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * From API 23 on, writing system settings needs the user's grant, checked through
     * Settings.System.canWrite; earlier releases have no such runtime check, so the result there
     * is always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Reports true when no TelephonyManager is available and otherwise only when the phone type is
     * not PHONE_TYPE_NONE. It hides the ringtone menu entry and blocks setting a ringtone on
     * devices without telephony.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = true;
        if (manager != null) {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Tints the player controls. A menuColor of -1 means the toolbar theme's default color is
     * used; any other value becomes the active color. The inactive color is derived from the
     * toolbar theme and the active color, or equals the active color when there is no toolbar
     * theme. Buttons, title and times get the active color and the shuffle and repeat indicators
     * the inactive one; updateShuffleIcon and updateRepeatIcon later re-tint those two by mode.
     */
    private void applyThemeColors(final int menuColor) {
        if (menuColor == -1) {
            int toolbarTheme = ThemeAttributes.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttributes.getDefaultColor(ThemeAttributes.resolveTheme(this,
                        toolbarTheme));
            }
        } else {
            activeColor = menuColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttributes.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.resolveToolbarColor(ThemeAttributes.resolveTheme(this,
                    toolbarTheme), activeColor);
        }
        // Views are looked up afresh here; the cached fields such as playButton are not touched.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.action.LOAD", null,
                this, Audio610761_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILENAME", "Audio610761_playlist.json");
        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns the display name for a RingtoneManager type. The labelled block lets each case leave
     * with id assigned; any other type throws IllegalArgumentException, so callers must pass one
     * of the three types.
     */
    private String getRingtoneTypeName(final int type) {
        int id;
        initBlock:
        {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE: {
                    id = R.string.ringtone;
                    break initBlock;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    id = R.string.notification_sound;
                    break initBlock;
                }
                case RingtoneManager.TYPE_ALARM: {
                    id = R.string.alarm_sound;
                    break initBlock;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        }
        return getString(id);
    }

    /**
     * Puts the playlist into the list: the first call creates the adapter, later calls swap in the
     * new playlist. It then scrolls to the position stored under listIndex by savePlaybackState
     * and finally runs any deferred auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio610761);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the shared mode file
        // returned by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Deferred auto-play starts only if the service is loading, or if it is paused on another
        // playlist, as in Audio610763, so this playlist's paused track is not restarted.
        // autoPlayTrack is consumed whether or not playback starts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    private boolean retainedInstance;

    /**
     * True only when the service is bound, a playlist exists and the service's playlist matches
     * it. Broadcast handling, the seek bar, play/pause visibility and the routing of previous and
     * next all depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks the view up lazily and keeps it; a missing view makes the call a no-op.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the text survives while the view
     * is missing. titleView is cleared in playTrack and onStop, which makes the next call look it
     * up again.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Passes the playlist through the manager's static setter, since the intent carries only the
     * file name, then starts the SAVE action. The PLAYLIST_SAVED reply is accepted by the receiver
     * without any action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.action.SAVE", null,
                this, Audio610761_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILENAME", "Audio610761_playlist.json");
        Audio610761_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. valueOf never returns
     * null, so the playlist and service fallbacks are reached only when no preferences object is
     * returned; an unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (-1 when there is none, saved as 0), the playlist's
     * playback state and its current index in the activity's own preferences. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes, opened by getPrefs.
     */
    private static String PREFS_NAME = "com.mivorio.dev883951.app1032951.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Requests a fresh build of the playlist from the resource arrays. The builder supplies only
     * key, source, modes and id; the manager receives the resource ids of the file, title,
     * description and type arrays through the intent, builds the items and, because of
     * SAVE_AFTER_EXPANDING, saves the result. Progress stays visible until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio610761_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        // Same key and id as the resource-built playlist in onCreate.
        builder.key = "Audio610761/playlist_1032951_883951_610761";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio610761_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio610761_track_files);
        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio610761_track_titles);
        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio610761_track_descriptions);
        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio610761_track_types);
        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILENAME", "Audio610761_playlist.json");
        intent.putExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Request to start track 0 once both service and playlist are available; onServiceConnected
     * and refreshList consume it.
     */
    private boolean autoPlayPending;

    /**
     * Reuses one Toast object, updating its text before each show; null or empty text shows
     * nothing.
     */
    private void showToast(String text) {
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

    /**
     * Shows the shuffle state: SEQUENTIAL and any other mode reset the drawable and use the
     * inactive color, SHUFFLE keeps the drawable and uses the active color. shuffleMode must not
     * be null, because a switch on a null enum throws NullPointerException.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses drawable and tint by repeat mode: ONE_TRACK gets the repeat-one icon in the active
     * color, ALL_TRACKS the plain repeat icon in the active color, and OFF the plain icon in the
     * inactive color. In the ALL_TRACKS case the colorPrimary filter is replaced by the next
     * setColorFilter call, so the active color is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeAttributes.resolveColor(this,
                            R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, the indicator and
     * the shared preferences. The options menu passes a null message, so only the indicator button
     * shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, shuffling it when the mode is SHUFFLE,
     * then to the service's playlist. The service's list is shuffled only when sameAs says it
     * differs from the activity's list, which was shuffled just above. Switching to SEQUENTIAL
     * only sets the mode field here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioPlaylist.sameAs(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) showToast(message);
        }
    }

    /**
     * Receiver with an empty handler; no instance of it is created or registered in this class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Turns playback-service broadcasts into UI updates, but returns at once unless the service is
     * playing this activity's playlist, so playback started from another screen leaves these
     * controls alone. The PLAYER_TYPE extra is read and discarded.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev883951.app1032951.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.STATE");
                intent.getIntExtra("com.mivorio.dev883951.app1032951.extra.PLAYER_TYPE", 0);
                // The state extra must hold an exact PlaybackState name; a missing or unknown
                // value makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }
                    // On stop the title is blanked unless it already shows the no_track text,
                    // which leaves statusText empty.
                    case Stopped: {
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // While preparing, the pause button shows and the progress resets to zero
                    // before the track's position is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    }
                }
                // Every state change redraws the list, so per-row play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev883951.app1032951.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar's maximum, which updatePlayerUi
                // sets from getDuration.
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.mivorio.dev883951.app1032951.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev883951.app1032951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is shown as the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(Audio610761.this.getString(R.string.no_track))) {
                        // don't change text when playback has stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev883951.app1032951.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev883951.app1032951.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the title text; a missing message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone results, but neither branch changes anything on
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1032951.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev883951.app1032951.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED install the new playlist with
     * the stored modes, pass it to adoptPlaylist, refresh list and icons, and push it to the
     * service when the service had no playlist or had one matching the previous playlist. LOADED
     * also saves the playlist and refreshes the controls; EXPANDED hides the refresh progress.
     * NOT_LOADED starts an expansion, and among errors only ERROR_EXPANDING does anything, hiding
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    updateServicePlaylist = true;
                    if (audioService.getPlaylist() != null) {
                        // Worked out before the playlist field is replaced, so it compares the
                        // service's list with the old playlist: a service holding the previous
                        // version of this list gets the new one, while a service holding another
                        // list keeps it.
                        updateServicePlaylist = audioService.getPlaylist().matches(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static getter rather than in the
                // broadcast; a null result leaves everything as it was.
                Playlist newPlaylist = Audio610761_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once, carrying the current shuffle and
                    // repeat modes.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        // updateServicePlaylist is true only when audioService was non-null, so
                        // this call cannot reach a null service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    updateServicePlaylist = true;
                    if (audioService.getPlaylist() != null) {
                        updateServicePlaylist = audioService.getPlaylist().matches(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio610761_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager delivered no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev883951.app1032951.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be an exact PlaylistStatus name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the playlist to the audio service, keeping its current track in step with the service's playlist.
    private void adoptPlaylist(Playlist playlist) {
        // Nothing is handed over without a bound service or a playlist.
        if (audioService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }
        // When the service holds no playlist the index and state steps are skipped and the
        // playlist is simply handed over below.
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.validate();
            // isIdentical is tested against this.playlist, which the callers have just set to the
            // same object as the parameter. A service list that is neither identical to it nor
            // matching it stays with the service, and the method returns without handing anything
            // over.
            if (!audioPlaylist.isIdentical(this.playlist)) {
                if (!audioPlaylist.matches(playlist)) {
                    return;
                }
                // The service playlist's own index is trusted only while it points at the item the
                // service reports as current in the new playlist. Otherwise the current item is
                // looked up in the new playlist, first by item and then by uri, because the two
                // lists are separate objects. For example, if the service plays the item whose uri
                // is at position 5 of the reloaded list, the index becomes 5.
                int currentIndex = audioPlaylist.currentIndex();
                if (currentIndex == -1 || !AudioItem.isSameTrack(playlist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = playlist.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOf(item.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (playlist.hasItem(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }
            // The service's playback state is copied onto the playlist whenever the service holds
            // a playlist, identical or not.
            playlist.playbackState = audioService.getPlaybackState();
        }
        // startIndex is reset to 0 after the handover, as at the other places that call
        // setPlaylist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Supplies the layout that holds the recycler, the controls stub and the ad area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primaryDark of -1 means the swatch gave no dark color, and the controls keep their
     * background; toolbarTextColor goes to applyThemeColors, where -1 selects the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryDark, final int toolbarTextColor) {
        if (primaryDark != -1) {
            toolbarColor = primaryDark;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610761_activity_title);
    }

    /**
     * Asks the shared resolver with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parent_activity_classes);
    }

    /**
     * Loads the banner into contentAdLayout, the same layout onCreate fills when the activity is
     * created.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Sets up the views and decides how the playlist arrives. After wiring the controls and the
     * recycler it restores saved dialog and refresh state and reads an AutoPlayTrack extra, then
     * takes one of three paths: while the manager is already loading or expanding it only waits
     * for that broadcast; an expandable playlist is requested with loadPlaylist; otherwise the
     * playlist is built from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio610761_activity_title);
        ViewStub actionLayoutStub = findViewById(R.id.music_controls);
        if (actionLayoutStub != null) {
            actionLayoutStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
            actionLayoutStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden so it takes no space.
            if (actionLayoutStub.inflate() == null) {
                actionLayoutStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }
        // recyclerView must exist in the layout, since it is used without a null check here and in
        // several handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppColors.getDefaultAccent(this);
        }
        boolean pendingUpdate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWN);
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_BADHTML);
            trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_TRACK);
            // A saved trackInfoItem means a lookup was running when the activity was recreated.
            pendingUpdate = trackInfoItem != null;
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            // Restored title text is pushed to the view at once, before the services connect.
            statusText = savedInstanceState.getString(LISTING_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(DOWNLOAD_PROGRESS);
            refreshAction = savedInstanceState.getBoolean(DOWNLOAD_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(DOWNLOAD_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already busy, no new request is sent; its pending broadcast will
        // deliver the playlist.
        boolean loadingOrExpanding = Audio610761_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio610761_track_types,
                    R.array.Audio610761_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                boolean needFreshPlaylist = !showingTrackInfo && !pendingUpdate;
                // A normal start accepts a saved playlist up to 86,400,000 ms old, which is one
                // day; when a track-info dialog or lookup is being restored the age limit is
                // passed as 0 instead.
                long maxAgeMillis = needFreshPlaylist ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist needs no service round trip: its items come straight
                // from the four resource arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio610761/playlist_1032951_883951_610761";
                Playlist.Builder resourceBuilder = builder.setResources(this,
                        R.array.Audio610761_track_files,
                        R.array.Audio610761_track_titles,
                        R.array.Audio610761_track_descriptions,
                        R.array.Audio610761_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Without saved state the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio610761_track_types,
                        R.array.Audio610761_track_files);
                refreshAction = playlistExpandable;
            }
            // A running expansion shows progress at once, or as soon as the menu exists.
            if (Audio610761_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // The current display rotation is stored in rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Tints with the theme default; onToolbarSwatchReady may tint again with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without the item,
     * progressRunning is set so onCreateOptionsMenu can show it later; with the item the flag is
     * cleared because the expanded view now carries the state.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the action view when the item exists and clears the deferred flag in every case.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and playback state when the activity leaves the
        // foreground.
        savePlaybackState();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    }

    /**
     * Syncs seek bar, times, title and play/pause buttons with the service. When this playlist is
     * active it enables seeking, sets the maximum to the duration, shows position and total time,
     * schedules progressUpdater while playing and installs a seek listener; otherwise it disables
     * the bar, zeroes the times, shows no_track, starts blinking and redraws the list. The seek
     * bar is looked up on every call because onStop clears the field.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service title replaces the text only when no title view is cached, no
                    // text is recorded, or the text is the no_track placeholder; otherwise the
                    // now-playing or error text already shown stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String currentTime = "0:00";
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports none, and the bar starts at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    duration = audioService.getDuration();
                    // A duration of -1 leaves the total time at 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service plays, so
                        // one post here starts the cycle.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the receiver and
                        // progressUpdater, so only drags seek; the time text follows the drag even
                        // when another playlist is playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                // audioService is non-null in this branch because of the test above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause while isPlaying is true and this playlist is
     * active, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying &&
                isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Track index requested by the launching intent, -1 when none is pending.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Saves the track-info dialog state, the refresh flags and the title text; onCreate reads them
     * back, not onRestoreInstanceState. The description's scroll offset is saved only while the
     * dialog is showing, so otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_TRACK, trackInfoItem);
        }
        outState.putString(TRACK_INFO_BADHTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWN, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESC, trackDescription);
        outState.putBoolean(DOWNLOAD_PROGRESS, progressRunning);
        outState.putBoolean(DOWNLOAD_ACTION, refreshAction);
        outState.putBoolean(DOWNLOAD_EXPANDABLE, playlistExpandable);
        outState.putString(LISTING_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkedItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedMenuItem = shuffleMenu.findItem(checkedItem);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem checkedMenuItem = repeatMenu.findItem(checkedItem);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share is pinned to the bar with its icon when enabled and removed
     * otherwise; refresh stays only when refreshAction is set, and a progress display postponed
     * earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist. Previous and next go through the service
     * only when this playlist is active; otherwise they just move the playlist's cursor and
     * redraw, so a start track can be picked without playing. Shuffle toggles between its two
     * modes and repeat cycles through three.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent so the service plays this
                    // list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev883951.app1032951.extra.TRACK_INDEX", playlist != null ?
                            playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                    AnalyticsLogger.logEvent("Audio", "Play", "Audio610761");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                Playlist.ShuffleMode newMode;
                String message;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, message);
            } else if (id == R.id.indicator_repeat) {
                String message;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.RepeatMode newMode = repeatMode;
                // Each press moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, message);
                        break;
                    }
                    case ONE_TRACK: {
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, message);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Row-tap callback from the adapter; negative indexes are ignored.
     */
    @Override
    public void onItemPlay(final int index) {
        if (index < 0) return;
        playTrack(index);
        getEventAction();
        getActivityTitleForAnalytics();
        AnalyticsLogger.logEvent("Audio", "Play", "Audio610761");
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id the action, which onContextItemSelected decodes. Track info is offered only for a
     * non-null item and the ringtone entry only on devices with telephony; an invalid position
     * yields an empty menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.hasItem(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(REQUEST_CODE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_CODE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_CODE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts a track. The playlist cursor moves first, so the current index changes even when no
     * item or service is available. The item is looked up through the adapter; with an item and a
     * service the playlist is handed over, a play intent for the index is sent, and the title view
     * is dropped so the next title is looked up afresh. If the service is not bound, the same
     * intent is used to bind, with bindPending keeping onStart from binding again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev883951.app1032951.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Dispatches a context-menu choice: the item id is the row position and the group id the
     * action. Ringtone-type actions go through canWriteSettings and then the storage permission,
     * share builds text for the row, and track info opens the progress dialog. Groups 11 to 19
     * drive playback and the download cache for the row. A case that breaks out still reaches the
     * return true after the switch.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case REQUEST_CODE_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSetRingtone(REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                }
                case REQUEST_CODE_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSetRingtone(REQUEST_CODE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;
                }
                case REQUEST_CODE_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSetRingtone(REQUEST_CODE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
                        }
                        return true;
                    }
                    break;
                }
                case SHARE_GROUP_ID: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String status = buildListeningText(audioItem);
                                // Empty text falls back to the accent color's name in the same
                                // format.
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to,
                                            AppColors.getColorName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                case TRACK_INFO_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            trackInfoItem = audioItem;
                            // trackInfoItem is set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrack(position);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    AnalyticsLogger.logEvent("Audio", "Play", "Audio610761");
                    return true;
                }
                // Pause, and stop in the next case, act only when the service is playing this
                // playlist and the row is playable.
                case 16: {
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                // Restarts the row from zero: if this playlist is active and the row playable, the
                // service seeks to 0 and the cached progress is reset; otherwise only the cached
                // progress is reset. The list is redrawn when anything changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Downloads the row and plays it afterwards. A play intent carrying the index,
                // player type, playlist id, manager prefix, title and a pending reload of the
                // playlist file is wrapped in a PendingIntent and handed to the download. Each
                // PendingIntent gets its own IdGenerator code: the system treats PendingIntents
                // with equal request codes and equal intents, extras aside, as one, and with flags
                // 0 the existing one keeps its old extras. Live streams and non-downloadable items
                // fall through without action.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent autoPlayIntent = new Intent("com.mivorio.dev883951.app1032951.audio.action.PLAY",
                                        null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TRACK_INDEX", position);
                                autoPlayIntent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    autoPlayIntent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                autoPlayIntent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio610761_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio610761_PlaylistManager.createLoadIntent(
                                        this, "Audio610761_playlist.json");
                                autoPlayIntent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadIntent, 0));
                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                        requestCode, autoPlayIntent, 0);
                                if (autoPlayPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // DOWNLOAD action starts the cache service with the same uri
                                    // and autoplay intent.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true,
                                                autoPlayPendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev883951.app1032951.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY_INTENT",
                                                autoPlayPendingIntent);
                                        startService(intent);
                                    }
                                    getEventAction();
                                    getActivityTitleForAnalytics();
                                    AnalyticsLogger.logEvent("Audio", "Play", "Audio610761");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Queues the download without any autoplay intent; with no bound cache service the
                // DOWNLOAD action carries AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev883951.app1032951.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the case breaks out.
                case 13: {
                    if (playlist != null &&
                            cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Deletes the cached copy, through the bound service or a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev883951.app1032951.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles the options menu. Cases that leave handled false, including the shuffle items and
     * the repeat items when there is no playlist, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentItem() != null) {
                    // Scrolls to the playlist's current track; without one a toast says there is
                    // none.
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Saves the scroll position before requesting a fresh expansion, so refreshList can
            // return to it.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                AnalyticsLogger.logEvent("Audio", "Refresh", "Audio610761");
                handled = true;
                break;
            }
            // Builds share text from the service's current track when it has one, even if it
            // belongs to another playlist, appending the uri for shareable items; otherwise from
            // this playlist's current item through buildListeningText. Empty text falls back to
            // the accent color's name.
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    status = audioService.getTrackTitle();
                    if (status != null && status.length() > 0 &&
                            !status.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, status);
                    } else {
                        status = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.currentIndex() != -1) {
                            status = buildListeningText(playlist.getCurrentItem());
                        }
                    }
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to,
                            AppColors.getColorName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult continues the stored request; Cancel
     * or dismissing the dialog clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev883951.app1032951"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Shows a confirm dialog whose OK and Cancel buttons share one listener, which switches on the
     * button id; dismissing by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The screen's resultCode is not consulted; the permission is re-checked with
     * canWriteSettings. When it is granted and a request is pending, the storage-permission step
     * runs next; when it is refused, the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (permissionRequestCode != -1 &&
                        permissionTrackIndex != -1) {
                    checkStoragePermissionThenSetRingtone(permissionRequestCode,
                            permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the storage-permission answer. The request code names the ringtone type and the
     * stored field gives the track; only the first grant result is checked, and an empty result
     * array sets nothing. The pending fields are cleared for every code, including codes passed on
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. It
     * requires mounted external storage, a playlist, a valid position, a non-live stream and, for
     * the ringtone type, a phone; each missing condition shows a toast instead. The playlist
     * folder travels with the item.
     */
    private void setRingtone(final int trackIndex,
                             final int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.hasItem(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev883951.app1032951.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev883951.app1032951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev883951.app1032951.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback service with the START action unless it is bound or a bind is pending,
     * binds the cache service unless bound, and registers the three receivers with the local
     * broadcast manager, so only broadcasts sent inside this process arrive. The null checks keep
     * a receiver from being registered twice. updatePlayerUi then shows the idle state until the
     * service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev883951.app1032951.audio.action.START",
                    null, Audio610761.this, AudioService.class);
            intent.putExtra("com.mivorio.dev883951.app1032951.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev883951.app1032951.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev883951.app1032951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev883951.app1032951.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev883951.app1032951.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev883951.app1032951.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev883951.app1032951.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev883951.app1032951.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Runs only for expandable playlists. After resuming ads, the manager's stored status picks
     * the follow-up: EXPANDED requests a new expansion and SAVED reloads with a one-day age limit;
     * any other status does nothing more.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio610761_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Copies the service position to the seek bar and time text once per second while the service
     * is playing. The cycle ends when the service stops playing or when audioService or seekBar is
     * null, and onStop clears seekBar, which ends it. A position of -1 is passed to the bar as is,
     * and the time shows 0:00.
     */
    private Runnable progressUpdater =
            new Runnable() {
                public void run() {
                    if (audioService == null) {
                        return;
                    }
                    if (seekBar == null) {
                        return;
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            };

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops cached views. After
     * this, broadcasts no longer reach the activity, and the next onStart binds and registers
     * afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio610761_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Starts the blink timer only when the time view has been looked up, and shows the view so the
     * cycle begins visible.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and time text, looking the bar up again if the field was cleared.
     */
    private void resetSeekBarAndTime() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // TRACK INFO

    boolean showingTrackInfo;

    /**
     * Scroll offset of the description in the result dialog; it and showingTrackInfo, which marks
     * the dialog as open, are saved across recreation.
     */
    int trackInfoScrollY;

    /**
     * Text fields shown by DIALOG_TRACK_TEXT; onPrepareDialog hides each section whose text is
     * empty.
     */
    String trackTitle;

    String trackAlbum, trackArtist, trackYear, trackShoutcast;

    /**
     * The item whose info is being looked up; set before the progress dialog opens and cleared
     * when the lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;

    String trackDescription;

    /**
     * Content view of the result dialog, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Creates the managed dialogs. The result dialog's OK button and its cancel both clear
     * showingTrackInfo, so a closed dialog is not shown again after recreation. The progress
     * dialog's cancel listener stops a running lookup, drops its item and removes the dialog; it
     * does nothing when no task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_TEXT: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog drops the managed instance, so the next lookup creates
                            // a fresh one.
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Stops any running lookup and drops the item and the service reference before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Fills or starts the dialogs each time they are shown. For the result dialog each optional
     * section shows heading, divider and text only when its text is non-empty, and the title falls
     * back to track_has_no_title. For the progress dialog it starts the lookup for trackInfoItem:
     * a live stream fetches its status page and an asset or file has its tags read; with no item
     * it closes the progress dialog and shows the result dialog with empty fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_TEXT) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String text = trackTitle;
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    title.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling earlier may be limited by the old content height.
                            scrollView.post(new Runnable() {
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    // hasNewHtml is false for the uri whose fetch failed last, so a stream that
                    // just failed is not fetched again and shows basic info directly. For example,
                    // a failed fetch of stream A stores A; reopening A skips the fetch, while
                    // stream B is fetched, and a failure there stores B instead.
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TextTaskListener listener = new TextTaskListener() {

                            public void onTextComplete(String result) {
                                ShoutcastInfo info = null;
                                try {
                                    // A parse failure is logged and leaves info null, which
                                    // showTrackInfo treats as no stream details.
                                    info = ShoutcastInfo.parse(result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                showTrackInfo(item, info);
                            }

                            public void onException(Exception e) {
                                e.printStackTrace();
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            public void onFileError(String result) {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            public void onNotSaved(String result) {
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    FileTaskListener listener = new FileTaskListener() {

                        public void onFileComplete(String filename) {
                            // Reads album, album artist and year from the file; each extraction is
                            // guarded on its own, so one failure keeps the others. On API 14 and
                            // later the overload taking an empty header map is used. Empty values
                            // are left out of the tags passed to TrackTagsCallback, and the scroll
                            // offset resets for the new text.
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            String artist = null;
                            String album = null;
                            String year = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                retriever.setDataSource(filename, new HashMap<String, String>());
                            } else {
                                retriever.setDataSource(filename);
                            }
                            try {
                                album =
                                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // The artist shown comes from the album-artist key.
                                artist =
                                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                year =
                                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // release() declares IOException since API 29.
                            try {
                                retriever.release();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            retriever = null;
                            TrackTags tags = new TrackTags();
                            if (artist != null && artist.length() > 0) {
                                tags.artist = artist;
                            }
                            if (album != null && album.length() > 0) {
                                tags.album = album;
                            }
                            if (year != null && year.length() > 0) {
                                tags.year = year;
                            }
                            trackInfoScrollY = 0;
                            new TrackTagsCallback(Audio610761.this, item).onTagsRead(tags);
                        }

                        // A file error ends the lookup and posts the basic info for the item to
                        // the main handler.
                        public void onFileError(String result) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoScrollY = 0;
                            if (handler != null) {
                                handler.post(new ShowBasicInfoRunnable(Audio610761.this, item));
                            }
                        }

                        public void onNotSaved(String result) {
                        }
                    };

                    // Asset items are opened through the asset manager with a non-empty playlist
                    // folder prefixed, so folder "audio" and uri "a.mp3" open "audio/a.mp3". If
                    // openFd throws, the lookup ends and basic info is shown.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        String path;
                        try {
                            path = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoScrollY = 0;
                            if (handler != null) {
                                handler.post(new ShowBasicInfoRunnable(Audio610761.this, item));
                            }
                        }

                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                // The no-item path below is skipped once a lookup or a direct result has been
                // arranged.
                return;
            }
            // With no item, the dialog swap is posted to the handler so it runs after
            // onPrepareDialog returns. The optional fields are emptied, but trackTitle keeps its
            // previous value.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO);
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackShoutcast = "";
                        trackDescription = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_TEXT);
                    }
                });
            }
        }
    }

    /**
     * The uri of the last stream whose fetch failed; volatile, so a write from any thread is
     * visible to others, and it is saved in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null uri other than the last failed one; a null uri gives false.
     */
    private boolean hasNewHtml(String uri) {
        boolean newHtml = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Ends the lookup and shows its result. The task and item are cleared on the calling thread,
     * and the dialog work is posted to the main handler. Without stream info, or with the shared
     * empty instance (compared by identity), the title is the item's title and the stream section
     * is empty; otherwise the stream name follows the title after a blank line and the status
     * lines give online state, current and total listeners, peak, maximum and bitrate. Artist,
     * album and year are cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO);
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // On Android the line.separator property is "\n", so title "Song" with
                        // stream name "Radio" becomes "Song\n\nRadio".
                        String lineSep = System.getProperty("line.separator");
                        String title = item.title;
                        String streamName = info.getName();
                        if (streamName.length() > 0) {
                            title += lineSep + lineSep + streamName;
                        }
                        trackTitle = title;
                        trackShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners, info.currentListeners,
                                                info.totalListeners) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_TEXT);
                    hasNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * The running lookup task, or null; it is cancelled from the progress dialog, onDestroy and
     * cancelTrackInfoLoad.
     */
    AbstractTask trackInfoTask;

    /**
     * Ends the track-info lookup, as cancelling the progress dialog does: the running task is
     * cancelled and dropped with its item. Dialogs are left to the caller.
     */
    void cancelTrackInfoLoad() {
        // The task is cancelled with interruption allowed; trackInfoItem is cleared even when no
        // task was running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
    }

    /**
     * Cancels a stream-status download that is still running.
     */
    void cancelShoutcastLoad() {
        // Only a StreamInfoTask is cancelled; file and asset lookups keep running, and
        // trackInfoItem stays set.
        if (trackInfoTask instanceof StreamInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /**
     * Lets the screen follow the device's rotation again.
     */
    void unlockOrientation() {
        // SCREEN_ORIENTATION_UNSPECIFIED hands the orientation choice back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
