/*
 * Deletes the first path passed to the task on a background thread and hands the outcome to the
 * callback on the UI thread.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and says on the UI thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already absent counts as deleted, so deleting the same path a second time
        // still reports success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
