/*
 * Downloads the files named in incoming intents one at a time on the IntentService worker thread.
 * It reports each stage as a local broadcast (downloading, progress, downloaded, error, cancelled)
 * that carries the request's own extras. onStartCommand runs on the main thread and catches cancel
 * actions before they reach the queue. A cancel either flags the running download, through the
 * shared volatile fields and the current progress listener, or records the URL in cancelledUrls so
 * onHandleIntent drops that request when it comes up. onHandleIntent reads the request, calls
 * downloadFile, which holds a Wi-Fi lock while HttpDownloader fetches the file, and then
 * broadcasts the outcome.
 */
package com.mivorio.dev883951.app1032951;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Listener of the latest download, replaced by each downloadFile call; the main thread reads
     * it to set its cancel flag.
     */
    DownloadProgressListener progressListener;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a cancel or by onDestroy on the main thread and read on the worker after downloadFile
     * returns; reset at the start of every handled request.
     */
    private volatile boolean cancelled;
    /**
     * URL of the request last taken by onHandleIntent; it is not cleared when that request ends.
     */
    private volatile String currentUrl;
    /**
     * TIMESTAMP extra of that request, 0 when absent; compared with a cancel's timestamp to tell
     * whether the cancel came after it.
     */
    private volatile long requestTimestamp;
    /** Cancels of downloads still waiting in the queue: the time of each cancel by URL. */
    private final Map<String, Long> cancelledUrls = new ConcurrentHashMap<>();

    /**
     * Broadcasts that the download of the given URI was cancelled.
     *
     * @param fromUri String containing the URI of the cancelled download.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras first lets receivers match the broadcast to their request;
        // FROM_URI is put afterwards so it overrides any copied value.
        if (originalIntent != null) {
            final Bundle originalIntentExtras = originalIntent.getExtras();
            if (originalIntentExtras != null) {
                broadcastIntent.putExtras(originalIntentExtras);
            }
        }
        broadcastIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            final Bundle originalIntentExtras = originalIntent.getExtras();
            if (originalIntentExtras != null) {
                broadcastIntent.putExtras(originalIntentExtras);
            }
        }
        broadcastIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", fromUri);
        // The message is null when the IOException carried none.
        broadcastIntent.putExtra("com.mivorio.dev883951.app1032951.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written, or the existing file when overwrite is false and it already
     * exists, with no DOWNLOADING broadcast in that case. Returns null when fromUri or toPath is
     * null, or after an IOException, in which case an ERROR broadcast has already gone out.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // Target is a directory, so derive the file name from the URI
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Thrown before the try block, so it leaves this method without an ERROR broadcast
                // and without touching the Wi-Fi lock.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Get a handle to the WifiManager
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Acquire a resource handle.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Appforge-FileDownloader");
        try {
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees the
                    // lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String absolutePath = toFile.getAbsolutePath();
                // Notify of downloading
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        final Bundle originalIntentExtras = originalIntent.getExtras();
                        if (originalIntentExtras != null) {
                            broadcastIntent.putExtras(originalIntentExtras);
                        }
                    }
                    broadcastIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH", absolutePath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // A fresh listener per download keeps an earlier download's cancel flag from
                // carrying over; it holds a copy of the request intent for its PROGRESS
                // broadcasts.
                progressListener = new DownloadProgressListener(fromUri,
                        new Intent(originalIntent));
                // Progress reports and the cancel flag pass between HttpDownloader and this
                // service through the listener.
                HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableTypes, progressListener);
            }
            catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                // Null tells onHandleIntent not to send DOWNLOADED.
                toFile = null;
            }
        }
        finally {
            // Runs whether the download succeeded or threw, including exceptions other than
            // IOException.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return toFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to be set before any request is
        // handled.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download as cancelled so its next progress callback returns true to
        // HttpDownloader.
        cancelled = true;
        final DownloadProgressListener progressListener = this.progressListener;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset per request, so a cancel aimed at an earlier download does not end this one.
        cancelled = false;
        currentUrl = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.mivorio.dev883951.app1032951.extra.TIMESTAMP", 0L);
        // A download cancelled while it waited ends here, unless the cancel is older than it.
        final Long cancelTime = currentUrl == null ? null : cancelledUrls.remove(currentUrl);
        // A timestamp of 0 on either side counts as unknown and the cancel applies. Otherwise the
        // cancel must be no older than the request: a request stamped 500 is dropped by a cancel
        // stamped 600 but runs after one stamped 400. remove consumes the entry either way, so it
        // affects only one request.
        if (cancelTime != null && (cancelTime == 0L || requestTimestamp == 0L || cancelTime >= requestTimestamp)) {
            broadcastCancelled(currentUrl, intent);
            return;
        }
        String toPath = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra("com.mivorio.dev883951.app1032951.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev883951.app1032951.extra.OVERWRITE", true);

        if (currentUrl == null || toPath == null) {
            // Bail - required parameters not here
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloadedFile = downloadFile(currentUrl, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);

        // Checked first, so a download cancelled midway reports CANCELLED even if a file came
        // back. A null file sends nothing here, because downloadFile has already broadcast the
        // ERROR.
        if (cancelled) {
            broadcastCancelled(currentUrl, intent);
        }
        else if (downloadedFile != null) {
            String fromUri = currentUrl;
            final String absolutePath = downloadedFile.getAbsolutePath();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                final Bundle originalIntentExtras = intent.getExtras();
                if (originalIntentExtras != null) {
                    broadcastIntent.putExtras(originalIntentExtras);
                }
            }
            broadcastIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TO_PATH", absolutePath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev883951.app1032951.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev883951.app1032951.extra.TIMESTAMP", 0L);
                // Zero on either side counts as a match. Otherwise the cancel must be no older
                // than the running request: a cancel stamped 600 applies to a request stamped 500,
                // and one stamped 400 does not.
                final boolean currentRequest = timestamp == 0L || requestTimestamp == 0L
                        || timestamp >= requestTimestamp;
                // A null URI cancels whatever download is running. An empty one matches neither
                // branch and is ignored.
                if ((fromUri == null)
                        || (fromUri.length() > 0 && fromUri.equals(currentUrl) && currentRequest)) {
                    cancelled = true;
                    final DownloadProgressListener progressListener = this.progressListener;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUrl, intent);
                } else if (fromUri.length() > 0) {
                    // Kept for a URL that is not running now, or whose cancel is older than the
                    // running request, until that URL's request is handled; a second cancel for
                    // the same URL replaces the stored time.
                    cancelledUrls.put(fromUri, timestamp);
                }
                // A cancel is not queued as a download.
                return START_NOT_STICKY;
            }
        }
        // Any other intent is queued by IntentService for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader's callbacks into PROGRESS broadcasts and carries the cancel flag that
     * the main thread sets.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Written on the main thread and read on the worker, hence volatile.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressInterval() {
            // This is the threshold for how often we will report back our
            // progress.
            return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                // We're not cancelled, so let's broadcast an update.
                final String fromUri = this.fromUri;
                final long totalBytes = this.totalBytes;
                final Intent originalIntent = this.originalIntent;
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev883951.app1032951.FileDownloader.broadcast.PROGRESS");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        final Bundle originalIntentExtras = originalIntent.getExtras();
                        if (originalIntentExtras != null) {
                            broadcastIntent.putExtras(originalIntentExtras);
                        }
                    }
                    broadcastIntent.putExtra("com.mivorio.dev883951.app1032951.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev883951.app1032951.extra.PROGRESS_BYTES", progress);
                    broadcastIntent.putExtra("com.mivorio.dev883951.app1032951.extra.TOTAL_BYTES", totalBytes);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // Returned on every call, handing the current cancel flag back to HttpDownloader.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
