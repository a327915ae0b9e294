/*
 * Plain value holder that the fetch tasks fill field by field. Counts default to 0 and description
 * to "", so absent figures read as zero or empty.
 */
package com.garvevik.dogwhining;

/**
 * What is known of a track beyond its playlist entry: a stream's status and listener figures, its
 * bitrate in kbps and a description such as the title now playing.
 */
public class TrackMetadata {
  /**
   * Callers must not write to this object: it is one instance returned by every empty() call, and
   * its fields are public.
   */
  private static final TrackMetadata EMPTY = new TrackMetadata();

  public int online;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  String description = "";

  /**
   * The shared instance that stands for no metadata.
   */
  public static TrackMetadata empty() {
    return EMPTY;
  }

  public String getDescription() {
    return description;
  }
}
