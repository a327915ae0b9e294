/*
 * Wraps the failure notice as a Runnable so it can be posted or run in place;
 * TrackInfoCallback.onFailed runs it in place.
 */
package com.garvevik.dogwhining;

import android.widget.Toast;

/**
 * Takes the screen's progress dialog away and says that the item's info could not be read.
 */
public class TrackInfoFailedRunnable implements Runnable {
  private final Audio94065 activity;
  private final AudioItem item;

  public TrackInfoFailedRunnable(Audio94065 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void run() {
    // Dialog id 3 is the same id that TrackInfoMissingRunnable removes.
    activity.removeDialog(3);
    // The item's title fills the format argument of the string resource.
    Toast.makeText(activity, activity.getString(R.string.track_info_failed, item.title),
        Toast.LENGTH_LONG).show();
  }
}
