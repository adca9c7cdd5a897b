/*
 * Deletes the file at the first path on an AsyncTask worker thread and passes File.delete's result
 * to the callback on the main thread; false covers both a missing file and a failed delete.
 */
package com.alneRia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
