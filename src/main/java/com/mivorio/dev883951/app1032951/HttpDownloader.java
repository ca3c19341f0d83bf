/*
 * Streams an HTTP response body into a file. The status and content type are checked before any
 * file is created, and progress goes to a ProgressListener as bytes arrive. The partial flag is
 * set just before the file is opened, so the finally block deletes the file on an exception or a
 * cancellation. The connection is always disconnected.
 */
package com.mivorio.dev883951.app1032951;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP. A failed or cancelled download leaves no file behind.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        /** Bytes to receive between two onProgress calls. */
        int getProgressInterval();

        /** Told the bytes received so far; returning true cancels the download. */
        boolean onProgress(long progress);

        /** Told the size of the body before it is read (-1 when unknown). */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Sends acceptHeader (if any) as Accept, refuses a non-2xx answer or a MIME type listed in
     * unacceptableTypes with an IOException, and returns normally when the listener cancels.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        boolean partial = false;
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Parameters are dropped and the case is lowered before the lookup, so
            // unacceptableTypes entries must be lower case with no parameters. For example,
            // 'Text/HTML; charset=utf-8' is looked up as 'text/html'.
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLength());
            // An interval of 0 or less is treated as 1, which reports after every buffer read.
            long interval = Math.max(1, listener.getProgressInterval());
            partial = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16384];
                long count = 0;
                long reported = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    count += read;
                    // Progress is reported at most once per read, and only once at least interval
                    // bytes have arrived since the last report. For example, with an interval of
                    // 40000 and full 16384-byte reads, reports come at 49152 and 98304 bytes;
                    // bytes after the last report are not reported.
                    if (count - reported >= interval) {
                        reported = count;
                        if (listener.onProgress(count)) {
                            // Cancelling returns while partial is still true. The streams close
                            // first, then the finally block deletes the file.
                            return;
                        }
                    }
                }
            }
            partial = false;
        } finally {
            connection.disconnect();
            if (partial) {
                toFile.delete();
            }
        }
    }
}
