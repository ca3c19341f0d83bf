/*
 * Marks a finished download in the cache on a worker thread. It prefers the in-memory map, so
 * screens see the change, and falls back to the saved file when no map is registered. Any other
 * action is ignored, with no broadcast.
 */
package com.mivorio.dev883951.app1032951;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, its file PATH) as cached and DOWNLOADED in the
 * cache file AUDIO_CACHE_FILENAME, through its registered map or else the file itself, and saves
 * that file. Answers SAVED, CANCELLED (no such cache) or ERROR, carrying all the request's extras.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev883951.app1032951.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(audioCacheFile);
            if (cacheMap == null) {
                // A map loaded here is not registered, so its changes reach only the file written
                // below. A FileNotFoundException from this load becomes CANCELLED.
                cacheMap = AudioCacheMap.load(this, audioCacheFile);
            }
            // Only the file name is stored, since getFilePath resolves names against the cache
            // directory. The status is set last, so its listener runs once the name and flag are
            // already in place.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cacheMap.save(this, audioCacheFile);
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.mivorio.dev883951.app1032951.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can tell which key and file the answer is
        // about.
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
