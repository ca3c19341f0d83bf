/*
 * Lets the file lookup read assets, whose descriptors have no path: open copies the asset into a
 * file and returns that path for FileInfoTask to read.
 */
package com.mivorio.dev883951.app1032951;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Looks up an asset track, given its AssetFileDescriptor. The asset is copied to a file in the
 * cache directory (java.io.tmpdir), whose path MediaMetadataRetriever can open; the next asset
 * lookup overwrites it.
 */
class AssetInfoTask extends FileInfoTask {

    AssetInfoTask(final FileTaskListener listener) {
        super(listener);
    }

    AssetInfoTask(final Callback callback) {
        super(callback);
    }

    @Override
    String open(final Object source) throws IOException {
        final File file = new File(System.getProperty("java.io.tmpdir"), "track_info_asset");
        // try-with-resources closes both streams before the path is returned, so the copy is fully
        // written when it is read.
        try (InputStream in = ((AssetFileDescriptor) source).createInputStream();
             OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[16384];
            int count;
            // read returns -1 only at end of stream. Only count bytes are written each pass, so a
            // short last read adds no stale buffer bytes.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file.getPath();
    }
}
