/*
 * Deletes one file on a background thread and passes File.delete's result to the callback on the
 * main thread.
 */
package com.garvevik.dogwhining;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, then reports whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onDeleted(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used; a missing file gives false.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    callback.onDeleted(result);
  }
}
