/*
 * Shared base of the background metadata lookups: subclasses do the AsyncTask work and give a
 * Callback either the AudioInfo that was read or an error text. Each call passes the task itself,
 * so one listener can tell lookups apart.
 */
package com.mivorio.dev883951.app1032951;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (stream status, asset and file metadata). Each runs one lookup in
 * the background and reports on the main thread; a cancelled lookup reports nothing. Params are
 * plain objects so that both the String and the AssetFileDescriptor lookups share this type.
 */
abstract class AbstractTask extends AsyncTask<Object, Void, Void> {

    /**
     * Told the metadata read for an asset or file, or that it could not be read.
     */
    interface Callback {
        void getInfoCompleted(AbstractTask task, AudioInfo result);

        void getInfoFailed(AbstractTask task, String error);
    }
}
