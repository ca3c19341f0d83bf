/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its playlist folder and the sound type from the extras, and picks the public folder and
 * media-store flag for that type. open then supplies a stream, and store copies it into shared
 * storage and returns the registered uri. That uri becomes the default for the type. Any exception
 * along the way, including an unknown type or a missing track, is logged and reported as a single
 * ERROR broadcast.
 */
package com.mivorio.dev883951.app1032951;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track's audio (an
 * asset under the playlist folder, the cached copy of a remote file, or the remote file itself) is
 * copied into the matching public folder, added to the media store and made the default of its
 * type. The outcome is broadcast locally as RINGTONE_SET or ERROR. The caller holds WRITE_SETTINGS
 * and the storage permission.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and nothing is broadcast for it.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra("com.mivorio.dev883951.app1032951.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev883951.app1032951.SetRingtoneService.AUDIO_FOLDER");
        // -1 is none of the RingtoneManager types, so a missing extra reaches the default branch
        // and ends as ERROR.
        final int type = intent.getIntExtra("com.mivorio.dev883951.app1032951.SetRingtoneService.RINGTONE_TYPE", -1);
        try {
            final String directory;
            final String column;
            // Each type picks its public folder and the media-store column that is set to true for
            // it.
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    column = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            if (item == null) {
                throw new IllegalArgumentException("No track");
            }
            final Uri uri;
            final InputStream in = open(item, folder);
            try {
                // The stored file name is the last path segment of the track uri; for example,
                // "podcasts/ep12.mp3" gives "ep12.mp3".
                uri = store(in, new File(item.uri).getName(), item.title, directory, column);
            } finally {
                // The source is closed whether store succeeds or fails.
                in.close();
            }
            // Reached only after the copy and the media-store insert have succeeded. A
            // SecurityException here is caught like any other failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("com.mivorio.dev883951.app1032951.SetRingtoneService.RINGTONE_SET");
        } catch (Exception e) {
            Log.w(TAG, "Could not set the sound", e);
            broadcast("com.mivorio.dev883951.app1032951.SetRingtoneService.ERROR");
        }
    }

    /**
     * Opens the track's audio: an asset relative to the playlist folder, the copy that the audio
     * cache holds for a remote file, or else the remote file. Live streams and feeds have none.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            // Example: folder "news" and uri "intro.mp3" open the asset "news/intro.mp3". A null
            // or empty folder opens the uri from the asset root.
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        if (!item.isDownloadable()) {
            throw new IOException("Not a sound file: " + item.uri);
        }
        // A null map, a uri that is not cached, or a cached entry whose file is gone all fall back
        // to downloading.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            final File cached = new File(cacheMap.getFilePath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // The response code is read first, so a non-200 answer fails before any bytes are copied.
        // The connection is disconnected only on that path; otherwise the stream stays open until
        // the caller closes it.
        final int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies the audio into the public folder as a sound of the given kind, registered in the media
     * store, and returns its content uri. From API 29 the media store names and opens the file.
     */
    private Uri store(InputStream in, String name, String title, String directory, String column)
            throws IOException {
        final ContentResolver resolver = getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(column, true);
        Uri uri;
        // From API 29 the file is placed through RELATIVE_PATH and written through the media
        // store's output stream. A failed copy deletes the new entry, so no empty sound stays
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert skips the copy and ends in the IOException below.
            if (uri != null) {
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
        } else {
            // Before API 29 the file is written straight into the public folder, overwriting one
            // of the same name, and its absolute path goes in DATA so the insert registers that
            // file. mkdirs does nothing when the folder already exists.
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            final File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("The media store refused " + name);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null, which is reported as an IOException instead of a
        // NullPointerException.
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closes only the output. The caller owns the input and closes it.
            out.close();
        }
    }

    private void broadcast(String action) {
        final Intent intent = new Intent(action);
        // Every category on the intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
