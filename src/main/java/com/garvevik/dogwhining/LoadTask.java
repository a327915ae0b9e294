/*
 * Runs a subclass's load on a background thread, turning any IOException or runtime failure into
 * null before handing the result to the callback on the main thread.
 */
package com.garvevik.dogwhining;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata off the main thread and hands it to its callback, or null when it
 * could not be read. A cancelled task hands nothing.
 */
public abstract class LoadTask<P> extends AsyncTask<P, Void, TrackMetadata> {
  private final TrackInfoCallback callback;

  LoadTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  abstract TrackMetadata load(P source) throws IOException;

  @SafeVarargs
  @Override
  protected final TrackMetadata doInBackground(P... sources) {
    try {
      return load(sources[0]);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    callback.onLoaded(metadata);
  }

  /**
   * The first number in text, or 0 when there is none.
   */
  static int number(String text) {
    // The regex keeps the first run of digits: "Track 12 of 20" gives "12" and "abc" gives "".
    String digits = text == null ? "" : text.replaceAll("^\\D*(\\d*).*$", "$1");
    return digits.isEmpty() ? 0 : Integer.parseInt(digits);
  }
}
