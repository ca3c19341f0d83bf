/*
 * Reads tag metadata into a small holder; read releases the retriever even when opening or reading
 * throws.
 */
package com.mivorio.dev883951.app1032951;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The metadata of one audio file; a field is null when the file does not carry it.
 */
class AudioInfo {

    /**
     * Each is the raw string from extractMetadata, null when the tag is absent. year is not
     * parsed.
     */
    String title, artist, album, year;

    /**
     * Reads the title, artist, album and year of a local file or a remote URL. Throws when the
     * source cannot be opened.
     */
    static AudioInfo read(final String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A local path is opened here; a URL is opened by the media framework itself.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            final AudioInfo info = new AudioInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            try {
                // A failing release is only logged, so it cannot replace the result or the
                // exception from the try block.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
