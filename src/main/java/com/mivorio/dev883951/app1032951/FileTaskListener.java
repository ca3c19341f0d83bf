/*
 * Callback that FileInfoTask calls on the main thread with the opened track path or with an error
 * message.
 */
package com.mivorio.dev883951.app1032951;

/**
 * Told, on the main thread, a path or URL that MediaMetadataRetriever can open for a track, or
 * why there is none.
 */
interface FileTaskListener {

    void onFileComplete(String filename);

    void onFileError(String result);
}
