/*
 * Carries a screen and an item from a metadata task back to that screen. A non-null result is
 * shown. A null result is handled like a failure, which clears the screen's loadTask and
 * pendingItem and then runs TrackInfoFailedRunnable directly on the calling thread.
 */
package com.garvevik.dogwhining;

/**
 * Shows the track-info dialog of the screen once a task has read the item's metadata; a failed
 * read takes the progress dialog away and says so.
 */
public class TrackInfoCallback {
  final Audio94065 activity;
  final AudioItem item;

  public TrackInfoCallback(Audio94065 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  void onLoaded(TrackMetadata metadata) {
    if (metadata != null) {
      activity.showTrackInfo(item, metadata);
    } else {
      onFailed();
    }
  }

  void onFailed() {
    // Both screen fields are cleared before the notice runs, so the screen no longer holds the
    // task or the pending item.
    activity.loadTask = null;
    activity.pendingItem = null;
    new TrackInfoFailedRunnable(activity, item).run();
  }
}
