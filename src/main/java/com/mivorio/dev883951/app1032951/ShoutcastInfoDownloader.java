/*
 * Builds the status page address from a stream uri, requests it over HTTP with a browser user
 * agent and bounded timeouts, and returns the whole body as text. The connection is released
 * whether the call returns or throws.
 */
package com.mivorio.dev883951.app1032951;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, "stream uri/7.html".
 */
final class ShoutcastInfoDownloader {

    /**
     * Told the status of one stream, or why it is missing; the status codes -1 and -3 mark a
     * cause worth remembering.
     */
    interface DownloadListener {
        void onError(String cause, int status);

        void onInfoDownloaded(ShoutcastInfo shoutcastInfo);
    }

    private ShoutcastInfoDownloader() {
    }

    /**
     * Returns the page text, or null when the server answers without it (any status but 200).
     * Network failures throw.
     */
    static String download(final String streamUri) throws IOException {
        final String page = streamUri.endsWith("/") ? streamUri + "7.html" : streamUri + "/7.html";
        final HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Allows 15 s to connect and 30 s between reads; running out throws an IOException to the
        // caller.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Shoutcast servers send the page only to clients that name themselves as a browser;
        // others get the audio stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The body is gathered as bytes and decoded once at the end, so a UTF-8 character
            // split across two 4096-byte reads still decodes whole.
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on every path: a 200 answer, a null return and a thrown exception.
            connection.disconnect();
        }
    }
}
