/*
 * Loads one saved cache map on a worker thread and reports through a local broadcast whose action
 * ends in the result word. Any failure other than a missing file becomes ERROR. The
 * MERGE_AND_DELETE flag is only carried back, for the receiver to act on.
 */
package com.mivorio.dev883951.app1032951;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String audioCacheFile = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FILENAME");
        String result = "LOADED";
        try {
            // putCacheMap runs only if load returns, so a damaged or missing file leaves no
            // half-read map registered.
            AudioCacheService.putCacheMap(audioCacheFile, AudioCacheMap.load(this, audioCacheFile));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.mivorio.dev883951.app1032951.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FILENAME", audioCacheFile);
        localIntent.putExtra("com.mivorio.dev883951.app1032951.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev883951.app1032951.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
