/*
 * Handles a status page that could not be read by marking its uri in lastBad7Html, then showing
 * the item with empty metadata.
 */
package com.garvevik.dogwhining;

/**
 * The callback of a live stream's status page. A page that can't be read is remembered in the
 * screen's lastBad7Html, so it is not asked for again, and the dialog shows the title alone.
 */
public class MetadataCallback extends TrackInfoCallback {
  public MetadataCallback(Audio94065 activity, AudioItem item) {
    super(activity, item);
  }

  @Override
  void onFailed() {
    activity.lastBad7Html = item.uri;
    activity.showTrackInfo(item, TrackMetadata.empty());
  }
}
