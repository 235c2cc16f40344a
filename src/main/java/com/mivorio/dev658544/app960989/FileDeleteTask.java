/*
 * Runs a single File.delete on an AsyncTask and hands the boolean result to the callback.
 */
package com.mivorio.dev658544.app960989;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, and tells the callback on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false when nothing was deleted, for
        // example when the path does not exist or is a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, and unboxes the result for the callback.
        callback.onResult(deleted);
    }
}
