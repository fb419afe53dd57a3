package com.ixlerel.dev2092.app87824;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    /**
     * @param callback may be null
     */
    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
