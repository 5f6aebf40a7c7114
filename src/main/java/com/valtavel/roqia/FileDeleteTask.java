/*
 * Deletes the given paths on a worker thread and hands one pass/fail flag to the callback on the
 * main thread. AsyncTask carries the Boolean from doInBackground to onPostExecute.
 */
package com.valtavel.roqia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /**
         * @param success
         *    true when none of the given files exists any more.
         */
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty or all-blank path list reports success. One failed delete turns
        // it false for good, yet the loop still tries the remaining paths.
        boolean success = true;
        for (String path : paths) {
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as deleted.
                if (file.exists() && !file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
