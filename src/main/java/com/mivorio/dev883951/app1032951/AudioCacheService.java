/*
 * Tracks cached audio items in an in-memory map keyed by source URI and coordinates four helper
 * services (a loader, a saver, a file downloader and an updater), starting each with an intent and
 * reacting to its local broadcasts. currentFile names the cache file that the active map belongs
 * to. savingFile and loadingFile stop a second save or load of the same name from starting until
 * the matching receiver clears them. Maps are handed to the saver through a static registry keyed
 * by file name, so startSaver registers the map before starting the saver. Status changes stamp
 * lastChangeTime and saver results stamp lastSaveTime, and comparing the two decides whether a
 * save is needed. Downloads are counted in activeDownloads and pendingDownloads, and the
 * foreground notification stays up until the count drops to zero.
 */
package com.mivorio.dev883951.app1032951;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a bound service, where clients get a LocalBinder around this instance, and as a
 * started service driven by action strings in onStartCommand; either way it works on the same
 * cacheMap and counters.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Starts empty, so the first setCurrentFile takes the switchToFile(..., true) branch and keeps
     * the map in use. It is also sent to the downloader as AUDIO_CACHE_FILENAME, which lets the
     * downloader receiver tell whether a result belongs to the active map.
     */
    private String currentFile = "";
    /**
     * Stays null until onCreate sets it to "" once the saver receiver is registered; a null or
     * empty value never equals a real file name, so startSaver's guard lets the first save
     * through.
     */
    private String savingFile;
    /**
     * Guard for startLoader, set before the loader starts and reset to "" by the loader receiver
     * on a finished, cancelled or failed plain load.
     */
    private String loadingFile;
    /**
     * After every save outcome, a non-empty name here is loaded and the field reset to "".
     * startLoader and the LOADED handler also clear it when they handle that same name.
     */
    private String pendingFile = "";

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and nulls the field, so a null field means not registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built lazily by getNotificationBuilder and reused for the first foreground notification and
     * every progress update, so text and progress set for one download carry over to the next
     * build.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Raised only in download() when an intent is handed to the downloader and lowered by
     * decrementActiveDownloads on terminal broadcasts; it is clamped at zero, where the service
     * saves and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Shared by every instance and lazily created as a ConcurrentHashMap. A name maps to the map
     * last registered for it; mergeCache removes entries once they have been merged.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns a map's delete outcome into either a DELETED broadcast carrying key and path, or an
     * item ERROR broadcast whose message is the formatted unable_to_delete_file string.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastItemError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map, created with the delete listener at field initialisation; onCreate replaces
     * it only when it is null or the EMPTY sentinel. switchToFile and mergeCache swap it, and
     * onDestroy sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Wall-clock milliseconds of the last status change or load; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFile, so a cancelled or failed save leaves
     * the changes counted as unsaved.
     */
    private long lastSaveTime;

    /**
     * Optional second listener; when non-null it is called after the local STATUS_CHANGE broadcast
     * for each status change.
     */
    private AudioCacheControl.ItemStatusListener statusListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, so it
     * counts as unsaved, and is then announced with the status enum name and the item key.
     */
    private AudioCacheControl.ItemStatusListener cacheListener = new AudioCacheControl.ItemStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.STATUS", status.name());
            localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILE", key);
            broadcastManager.sendBroadcast(localIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Runs only when the file, key and path are all non-empty. All extras of the
     * downloader intent are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the updater and
     * come back in its SAVED broadcast; the three explicit extras below then override any of the
     * same name.
     */
    private void startUpdater(String audioCacheFile, String key, String path, Intent intent) {
        // A missing file name, key or path means there is nothing for the updater to record, so no
        // service is started.
        if ((audioCacheFile == null) ||
                (audioCacheFile.isEmpty()) ||
                (key == null) ||
                (key.isEmpty()) ||
                (path == null) ||
                (path.isEmpty())) {
            return;
        }

        // The explicit component plus the SET_DOWNLOADED action lets the updater tell this request
        // apart from any other action it accepts.
        Intent serviceIntent = new Intent("com.mivorio.dev883951.app1032951.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);

        if (intent != null) {
            serviceIntent.putExtras(intent.getExtras());
        }

        serviceIntent.putExtra("com.mivorio.dev883951.app1032951.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
        serviceIntent.putExtra("com.mivorio.dev883951.app1032951.extra.KEY", key);
        serviceIntent.putExtra("com.mivorio.dev883951.app1032951.extra.PATH", path);
        // ContextCompat uses startForegroundService on Android 8.0 and later and plain
        // startService below.
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * A null map unregisters the name instead of storing null, which ConcurrentHashMap would
     * reject; an empty name is ignored in both cases.
     */
    public static void putCacheMap(String audioCacheFile, AudioCacheMap cacheMap) {
        if ((audioCacheFile == null) || (audioCacheFile.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(audioCacheFile, cacheMap);
        } else {
            cacheMaps.remove(audioCacheFile);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under the name; switchToFile and mergeCache treat null as not loaded.
     */
    public static AudioCacheMap getCacheMap(String audioCacheFile) {
        if ((audioCacheFile == null) || (audioCacheFile.length() <= 0) || (cacheMaps == null)) {
            return null;
        }
        return cacheMaps.get(audioCacheFile);
    }

    /**
     * A new LocalBinder wrapping this service is returned for each bind, so clients call the
     * AudioCacheControl methods directly in this process.
     */
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Called from onDestroy and when the last counted download finishes, so the active map is
     * written under currentFile only when a change is newer than the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            this.saveCache(this.currentFile);
        }
    }

    /**
     * Always saves this.cacheMap under the given name; setCurrentFile relies on this by saving the
     * old map under the old name before switching.
     */
    private void saveCache(String audioCacheFile) {
        this.startSaver(audioCacheFile, this.cacheMap);
    }

    /**
     * Persists a notfound_<name> flag in the private AudioCacheService preferences; load() reads
     * it and skips such names. apply() writes asynchronously, but the in-memory preference value
     * is updated at once.
     */
    private static void markNotFound(Context context, String audioCacheFile) {
        if ((audioCacheFile != null) && (audioCacheFile.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the file name travels in the intent, so the map is registered under that name first for
     * it to be reachable through getCacheMap. savingFile is set before the saver starts and is
     * cleared by the saver receiver on SAVED, CANCELLED or ERROR.
     */
    private void startSaver(String audioCacheFile, AudioCacheMap cacheMap) {
        if (audioCacheFile == null || audioCacheFile.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (audioCacheFile.equals(this.savingFile)) {
            return;
        }
        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(audioCacheFile, cacheMap);
        serviceIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILENAME", audioCacheFile);
        this.savingFile = audioCacheFile;
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * With no map registered under the name, the map in use (on load) or a fresh map is registered
     * and the loader started; its LOADED broadcast calls this again and takes the second branch.
     * currentFile changes at once, before loading finishes.
     */
    private void switchToFile(String audioCacheFile, boolean load) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(audioCacheFile);

        if (cacheMap == null) {
            // On a load the map already in use is kept and registered, so items tracked before the
            // file was read stay; otherwise the new file starts from an empty map.
            if (!load || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(this.mapListener);
            }
            this.cacheMap.statusListener = this.cacheListener;
            AudioCacheService.putCacheMap(audioCacheFile, this.cacheMap);
            this.startLoader(audioCacheFile);
        } else {
            // Listeners are reattached so deletes and status changes of the adopted map reach this
            // service.
            cacheMap.deleteListener = this.mapListener;
            cacheMap.statusListener = this.cacheListener;

            // The map in use is merged into the registered one before it replaces the field, so
            // items held only in memory are not lost.
            if (load && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }
        this.currentFile = audioCacheFile;
    }

    /**
     * Sets up the notification channel, makes sure a map with the status listener exists, and
     * registers the four receivers with the local broadcast manager.
     */
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.init(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0; the id audio_cache must match the one
        // used in getNotificationBuilder. The channel is low-importance, hidden on the lock
        // screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            String id = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser normally provides a map already; this covers the case where it is
        // null or the shared EMPTY sentinel, which must not receive this service's listeners.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }

        cacheMap.statusListener = this.cacheListener;

        // Every filter adds CATEGORY_DEFAULT, matching the category the helper services'
        // broadcasts are expected to carry, as every broadcast sent from this file does.
        if (this.downloaderReceiver != null) {
        } else {
            IntentFilter filter = new IntentFilter("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver != null) {
        } else {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev883951.app1032951.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev883951.app1032951.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev883951.app1032951.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Resetting the guard here means a save can start once the receiver that would
                // clear it is in place.
                savingFile = "";
            }
        }

        if (this.loaderReceiver != null) {
        } else {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev883951.app1032951.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev883951.app1032951.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev883951.app1032951.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev883951.app1032951.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Same for the load guard: loads are tracked only once their outcome can be
                // received.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver != null) {
        } else {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev883951.app1032951.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev883951.app1032951.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev883951.app1032951.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again to
     * the still-running service.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no helper result reaches a destroyed service.
     * saveIfChanged runs before cacheMap is nulled because saveCache reads that field; listeners
     * are detached because the map may stay in the static registry after this instance is gone.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every action returns START_NOT_STICKY, so a killed service is not restarted by the system.
     * START only brings the service up, and SET_ITEM and unknown actions do nothing further.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev883951.app1032951.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev883951.app1032951.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; with both empty, saveCache
            // reaches startSaver, which ignores the empty name.
            if (((audioCacheFile == null) || (audioCacheFile.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0))) {
                audioCacheFile = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev883951.app1032951.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always starts a save unless
            // one for the same name is already running.
            if ((!onlyIfChanged) || (hasUnsavedChanges())) {
                saveCache(audioCacheFile);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev883951.app1032951.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
            if (((audioCacheFile == null) || (audioCacheFile.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                audioCacheFile = currentFile;
            }
            // Starts a plain load without switching maps; the LOADED handler applies it only when
            // the name still equals currentFile.
            startLoader(audioCacheFile);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev883951.app1032951.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev883951.app1032951.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev883951.app1032951.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        } else {

            if (action.equals("com.mivorio.dev883951.app1032951.AudioCache.action.DELETE")) {
                String uri = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI");
                deleteItem(uri);
                return START_NOT_STICKY;
            } else {
                return START_NOT_STICKY;
            }
        }
    }

    /**
     * Strips everything up to the last '/', or, when there is none, the last '\\'. For example
     * "/music/a/song.mp3" gives "song.mp3", "C:\\x\\y.ogg" gives "y.ogg", a name without
     * separators is returned unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            // Pre-increment skips the separator itself; a path ending in a separator yields "".
            path = path.substring(++pos);
        }
        return path;
    }

    /**
     * For example, a change at 1000 and a save at 1200 gives false; a later change at 1500 makes
     * it true until the next SAVED.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * All broadcast helpers send through the LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process see them.
     */
    final void broadcastLoaded(String audioCacheFile) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILENAME", audioCacheFile);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", key);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shares the ERROR action with broadcastError; this one names the item and carries a message,
     * while broadcastError sends an empty FILE and no message.
     */
    final void broadcastItemError(String key, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILE", key);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String audioCacheFile) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILENAME", audioCacheFile);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent from the downloader receiver and again from the updater receiver, so one key can be
     * announced twice when both handle the same download.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", key);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * An empty name or the current name does nothing. With no current file the map in use is kept
     * for the new name (load = true). Otherwise the map is registered and saved under the old
     * name, then switchToFile(..., false) adopts a registered map or starts a fresh one. For
     * example, from "a" to "b": "a" is saved, and "b" loads into a new map unless it is already
     * registered.
     */
    public final void setCurrentFile(String audioCacheFile) {
        if (audioCacheFile.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (audioCacheFile.equals(this.currentFile)) {
                return;
            }
            if ((currentFile == null) || (currentFile.length() <= 0)) {
                switchToFile(audioCacheFile, true);
                return;
            }
            AudioCacheService.putCacheMap(currentFile, cacheMap);
            saveCache(currentFile);
        }
        switchToFile(audioCacheFile, false);
    }

    /**
     * Imports another cache file into the active one rather than switching: the loader is started
     * with MERGE_AND_DELETE, and the loader receiver hands the result to mergeCache. It skips
     * names flagged not found and the current name, and it does not use the loadingFile guard.
     */
    public final void load(String audioCacheFile) {
        if (audioCacheFile.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (audioCacheFile.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + audioCacheFile, false);
            }
        }
        if (notFound || audioCacheFile.equals(this.currentFile)) {
            return;
        }
        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILENAME", audioCacheFile);
        serviceIntent.putExtra("com.mivorio.dev883951.app1032951.extra.MERGE_AND_DELETE", true);
        startService(serviceIntent);
    }

    /**
     * A load already running for the same name is not started again; loadingFile is set before the
     * loader starts so the receiver can match its outcome.
     */
    final void startLoader(String audioCacheFile) {
        if (audioCacheFile == null || audioCacheFile.length() <= 0) {
            return;
        }
        if (audioCacheFile.equals(this.loadingFile)) {
            return;
        }
        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILENAME", audioCacheFile);
        this.loadingFile = audioCacheFile;
        startService(serviceIntent);
        // A load requested directly satisfies a queued pending one, so the saver receiver won't
        // start it a second time.
        if (audioCacheFile.equals(this.pendingFile)) {
            this.pendingFile = "";
        }
    }

    // Merges a loaded cache into the current one, then deletes its file and marks it as not found.
    private boolean mergeCache(String audioCacheFile) {
        if ((audioCacheFile == null) || (audioCacheFile.length() <= 0) || (audioCacheFile.equals(currentFile))) {
            return false;
        }
        AudioCacheMap mergeMap = AudioCacheService.getCacheMap(audioCacheFile);
        if (mergeMap == null) {
            return false;
        }

        if (mergeMap != null) {
            mergeMap.deleteListener = mapListener;
            mergeMap.statusListener = cacheListener;

            // The loaded map absorbs the current map's entries and then becomes the active map,
            // registered under currentFile.
            if (mergeMap != cacheMap) {
                if (cacheMap != null) {
                    mergeMap.merge(cacheMap);
                }
            }

            cacheMap = mergeMap;
            AudioCacheService.putCacheMap(currentFile, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs in the background and its outcome is not used.
        final String filePath = this.getFileStreamPath(audioCacheFile).getAbsolutePath();
        final File cacheFile = this.getFileStreamPath(audioCacheFile);
        if (cacheFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onDeleted(boolean success) {
                }
            }).execute(new String[]{filePath});
        }
        // Flagged so later load() calls for this name return early, even while the asynchronous
        // delete is still running.
        markNotFound(this, audioCacheFile);

        // Unregistering means a later getCacheMap for this name returns null, so the merged map is
        // reachable only under currentFile.
        if ((audioCacheFile != null) && (audioCacheFile.length() > 0) && (cacheMaps != null)) {
            cacheMaps.remove(audioCacheFile);
        }

        return true;
    }

    /**
     * Built once on the audio_cache channel as an ongoing service notification that alerts only
     * once, so progress updates through notify() don't sound or flash again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keys started by download() or reported DOWNLOADING; null when empty. download() returns true
     * at once for a key in the set, and terminal broadcasts remove the key before decrementing the
     * count.
     */
    private Set<String> pendingDownloads;

    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * The set is dropped when it empties, so isPendingDownload's null check also covers the empty
     * case.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * For example, two downloads make the count 2; the first result leaves 1 and the notification
     * stays. The second gives 0, so changes are saved and stopForeground(true) removes the
     * notification. An extra decrement at 0 is clamped back to 0 and repeats the save check and
     * the stop.
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Plain queueing: no overwrite and no autoplay, with the same return rules as download.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * handed to the downloader. It returns false with no map, an empty key, or no network, and in
     * those cases nothing is counted or broadcast.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }

        if ((cacheMap == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }
        // A cached item whose file still exists is not fetched again: it is marked READY,
        // announced as ALREADY_IN_CACHE, and autoplay fires at once. A cached entry whose file is
        // missing falls through to a fresh download.
        if ((!overwrite) && (cacheMap.isCached(key))) {
            String path = cacheMap.getFilePath(key);
            if (new File(path).exists()) {
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast.ALREADY_IN_CACHE");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", key);
                localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(localIntent);
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                return true;
            }
        }
        if (!NetworkUtil.isAvailable()) {
            return false;
        }
        // The directory is created and a fresh file name is stored before getFilePath is read for
        // TO_PATH, so the downloader writes to the newly generated path.
        cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        String path = cacheMap.generateFileName(key);
        cacheMap.setFileName(key, path);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", key);
        downloadIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH", cacheMap.getFilePath(key));
        downloadIntent.putExtra("com.mivorio.dev883951.app1032951.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file active now; if the user switches files before it
        // finishes, the receiver routes the result through startUpdater.
        downloadIntent.putExtra("com.mivorio.dev883951.app1032951.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.mivorio.dev883951.app1032951.extra.OVERWRITE", false);
        ArrayList<String> excludeContentTypes = new ArrayList<>();
        excludeContentTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev883951.app1032951.extra.UNACCEPTABLE_MIME_TYPES",
                excludeContentTypes);

        // Counted, and the foreground started, only for a download handed to the downloader.
        // Reusing one notification id means concurrent downloads share a single notification.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloadIntent);

        // Added after the downloader starts, so a repeat call for the same key returns true
        // without a second download or count.
        addPendingDownload(key);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The count and pending set change later, when
     * the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String key) {
        if ((cacheMap == null) || (key == null) || (key.length() <= 0)) {
            return;
        }
        CacheItem.CacheItemStatus status = cacheMap.getStatus(key);
        if ((status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
            Intent serviceIntent = new Intent("com.mivorio.dev883951.app1032951.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

            serviceIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", key);
            serviceIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TIMESTAMP", System.currentTimeMillis());
            serviceIntent.putExtra("com.mivorio.dev883951.app1032951.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(serviceIntent);
        }
    }

    /**
     * Returns false with no map, an empty key, no network, or an item not marked cached. When the
     * file exists it is deleted in the background and the map is updated in the callback;
     * otherwise the flags are reset at once. It returns true in both cases, and also when the path
     * is empty.
     */
    public final boolean deleteItem(final String key) {
        if ((cacheMap == null) || (key == null) || (key.length() <= 0) || (!NetworkUtil.isAvailable())) {
            return false;
        }
        if (!cacheMap.isCached(key)) {
            return false;
        }
        final String path = cacheMap.getFilePath(key);
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        // Only a confirmed delete clears the cached flag; on failure the item
                        // stays cached and an item error is broadcast.
                        if (success) {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastItemError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(new String[]{path});
                return true;
            }
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
        }
        return true;
    }

    /**
     * The item accessors from here on delegate to the active map. With no map (after onDestroy)
     * setters do nothing and getters fall back to CacheItem.empty(), false or "".
     */
    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int percentage) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percentage);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Handles outcomes for both plain loads and merge imports; the MERGE_AND_DELETE extra sent
     * back by the loader tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1032951.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
                if ((audioCacheFile != null) && (audioCacheFile.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev883951.app1032951.extra.MERGE_AND_DELETE", false);
                    // A merge import is announced as LOADED only when mergeCache actually adopted
                    // a registered map; the change stamp makes the merged content count as
                    // unsaved.
                    if (mergeAndDelete) {
                        if (mergeCache(audioCacheFile)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFile);
                        }
                    } else {
                        // A plain load is applied only if its name is still current; a result for
                        // a name switched away from is ignored.
                        if (audioCacheFile.equals(currentFile)) {
                            switchToFile(audioCacheFile, true);

                            if (audioCacheFile.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            // Stamping a change after the load makes hasUnsavedChanges true, so
                            // the next saveIfChanged writes the adopted map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFile);

                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev883951.app1032951.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
                if ((audioCacheFile != null) && (audioCacheFile.equals(loadingFile))) {
                    broadcastCancelled(audioCacheFile);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev883951.app1032951.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev883951.app1032951.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge import is flagged so load() won't ask for it again;
                // for a plain load of the tracked name it becomes a generic error broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, audioCacheFile);
                } else {
                    if ((audioCacheFile != null) && (audioCacheFile.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev883951.app1032951.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev883951.app1032951.extra.MERGE_AND_DELETE", false);
                // Errors from merge imports are dropped; only a failure of the tracked plain load
                // is reported.
                if (!mergeAndDelete) {
                    if ((audioCacheFile != null) && (audioCacheFile.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Outcomes for names other than savingFile are ignored. Each matching outcome clears the guard
     * and then starts any pending load, so the load follows the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1032951.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
                if ((audioCacheFile != null) && (audioCacheFile.equals(savingFile))) {
                    // Only a successful save advances lastSaveTime; it is stamped on receipt,
                    // before being re-announced as the service's own SAVED broadcast.
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILENAME", audioCacheFile);
                    broadcastManager.sendBroadcast(localIntent);

                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev883951.app1032951.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
                if ((audioCacheFile != null) && (audioCacheFile.equals(savingFile))) {
                    broadcastCancelled(audioCacheFile);

                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev883951.app1032951.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
                if ((audioCacheFile != null) && (audioCacheFile.equals(savingFile))) {
                    broadcastError();

                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * isCurrentFile compares the AUDIO_CACHE_FILENAME tag set in download() or by the downloader
     * with currentFile. Each event is applied to the active map only when that tag matches or the
     * map already tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = ((audioCacheFile != null) && (audioCacheFile.equals(currentFile)));
            if ("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((isCurrentFile) || (cacheMap.containsItem(key))) {
                        String path = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Keys reported as downloading become pending, so download() won't start
                        // them again and a later terminal broadcast can decrement the count.
                        addPendingDownload(key);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev883951.app1032951.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", key);
                        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    boolean counted = false;
                    if ((isCurrentFile) || (cacheMap.containsItem(key))) {
                        String path = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The decrement matches the increment in download(): a result counts only
                        // when it belongs to the current file or the key is still pending. For
                        // example, a download tagged with another file whose key is not pending
                        // updates the map without touching the count.
                        boolean pending = isPendingDownload(key);
                        if ((isCurrentFile) || (pending)) {
                            counted = true;
                        } else {
                            counted = false;
                        }
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        if (counted) {
                            decrementActiveDownloads();
                        }
                    }
                    // Downloads tagged with another cache file are passed to the updater together
                    // with all received extras. If the active map also tracks the key, both paths
                    // run: the count drops here, and the updater's SAVED later finds the key not
                    // pending and only broadcasts DOWNLOADED again.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH");
                        startUpdater(audioCacheFile, key, path, intent);
                    }
                }
            } else if ("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((isCurrentFile) || (cacheMap.containsItem(key))) {
                        String text = "";
                        // Missing byte counts default to 0. Both are cast to int for
                        // setProgress(max, progress, false), so 4000000 total and 1000000 current
                        // bytes draws a quarter-full bar.
                        long current = intent.getLongExtra("com.mivorio.dev883951.app1032951.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev883951.app1032951.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH");
                        if (path != null) {
                            text = fileNameOf(path);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        // Reusing the foreground notification id updates the notification shown by
                        // startForeground instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((isCurrentFile) || (cacheMap.containsItem(key))) {
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
                        // Cancellation lowers the count only for downloads this service counted,
                        // the same rule as DOWNLOADED.
                        if ((isCurrentFile) || isPendingDownload(key)) {
                            removePendingDownload(key);
                            decrementActiveDownloads();
                        }
                    }
                }
            } else if ("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((isCurrentFile) || (cacheMap.containsItem(key))) {
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.ERROR_MESSAGE");
                        // A downloader message becomes an item-specific error; without one a
                        // generic ERROR with an empty FILE is sent.
                        if ((message != null) && (message.length() > 0)) {
                            broadcastItemError(key, message);
                        } else {
                            broadcastError();
                        }
                        if ((isCurrentFile) || isPendingDownload(key)) {
                            removePendingDownload(key);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the updater's outcome for downloads tagged with a non-current cache file. SAVED is
     * announced as DOWNLOADED whether or not the key is pending, while CANCELLED and ERROR only
     * release a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1032951.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY", false);

                    // AUTOPLAY and AUTOPLAY_INTENT come back because startUpdater copied every
                    // extra of the downloader broadcast into the updater intent.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev883951.app1032951.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The count drops only for a key still pending; if the downloader receiver
                    // already released it, only the broadcast is sent.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(key, path);
                    }

                }
            } else if ("com.mivorio.dev883951.app1032951.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.mivorio.dev883951.app1032951.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }
}
