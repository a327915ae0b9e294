/*
 * Counterpart of TrackInfoFailedRunnable for when there is no item. It removes the same dialog id
 * 3 and shows a fixed long toast with no format argument, since there is no title to name.
 */
package com.garvevik.dogwhining;

import android.widget.Toast;

/**
 * Takes the screen's progress dialog away when there is no item to show the info of.
 */
public class TrackInfoMissingRunnable implements Runnable {
  private final Audio94065 activity;

  public TrackInfoMissingRunnable(Audio94065 activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.track_info_missing, Toast.LENGTH_LONG).show();
  }
}
