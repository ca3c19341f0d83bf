/*
 * Checks on a background thread that a track URL answers HTTP 200, then reports on the main thread
 * either the URL or, for a Callback, the AudioInfo read from it. The constructor sets exactly one
 * of listener and callback. doInBackground stores path, info or error in fields, and onPostExecute
 * reads them afterwards to pick the report.
 */
package com.mivorio.dev883951.app1032951;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a remote file track. A FileTaskListener is handed the URL itself, once the server has
 * answered for it; an AbstractTask.Callback is handed the metadata read from it.
 */
class FileInfoTask extends AbstractTask {

    private final FileTaskListener listener;
    private final Callback callback;
    private String path;
    private AudioInfo info;
    private Exception error;

    FileInfoTask(final FileTaskListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    FileInfoTask(final Callback callback) {
        this.listener = null;
        this.callback = callback;
    }

    /**
     * Returns a path or URL that MediaMetadataRetriever can open for the source. A URL is kept
     * as it is, but only when its server answers for it.
     */
    String open(final Object source) throws IOException {
        // The source must be a String; any other type throws ClassCastException, which
        // doInBackground catches and reports as an error.
        final String uri = (String) source;
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Only 200 is accepted, so answers such as 204 or 206 are reported as errors. The
            // finally block disconnects before the URL is returned or the exception leaves.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + ": " + uri);
            }
        } finally {
            connection.disconnect();
        }
        return uri;
    }

    @Override
    protected Void doInBackground(final Object... sources) {
        try {
            path = open(sources[0]);
            if (callback != null) {
                info = AudioInfo.read(path);
            }
        } catch (Exception e) {
            // Any failure ends here, including one in AudioInfo.read; onPostExecute reports its
            // toString() text.
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        if (listener != null) {
            if (error == null) {
                listener.onFileComplete(path);
            } else {
                listener.onFileError(error.toString());
            }
        } else if (error == null) {
            callback.getInfoCompleted(this, info);
        } else {
            callback.getInfoFailed(this, error.toString());
        }
    }
}
