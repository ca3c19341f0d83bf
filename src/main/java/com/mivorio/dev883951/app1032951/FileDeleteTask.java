/*
 * Deletes each path on a background thread and reports one combined result to the callback on the
 * main thread through AsyncTask's onPostExecute.
 */
package com.mivorio.dev883951.app1032951;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback on the main thread whether
 * they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already missing counts as deleted. The non-short-circuit &= keeps
            // trying the remaining paths after a failure, and an empty path list yields true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
