/*
 * Persists a registered cache map on a worker thread and reports through a local broadcast whose
 * action ends in the result word. IntentService handles requests one at a time, so two saves never
 * overlap inside this service. The map is only looked up, never loaded, so a file with no
 * registered map is left as it is.
 */
package com.mivorio.dev883951.app1032951;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file and answers SAVED, CANCELLED
 * (no map registered, e.g. the file was merged away) or ERROR with FILENAME. Started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    /** Notification id of the saver and the updater, apart from the downloads' one. */
    static final int NOTIFICATION_ID = 0x5ca7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts service in the foreground on the "audio_cache" channel that AudioCacheService made. */
    static void startForeground(Service service) {
        // The same id and channel are used by the updater through this method, so both show the
        // same notification.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called as soon as the service is created, before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(audioCacheFile);
        String result = "CANCELLED";
        // CANCELLED covers only a missing map. A failed save gives ERROR and leaves the previous
        // file in place, because save writes a temp file first.
        if (cacheMap != null) {
            try {
                cacheMap.save(this, audioCacheFile);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent localIntent = new Intent("com.mivorio.dev883951.app1032951.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILENAME", audioCacheFile);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
