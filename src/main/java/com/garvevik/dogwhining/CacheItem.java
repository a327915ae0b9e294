/*
 * Holds one uri's cache state, downloaded file and saved playback position; it is serializable so
 * an entry can be stored whole.
 */
package com.garvevik.dogwhining;

import java.io.Serializable;

/**
 * The audio cache's entry for one uri.
 */
public class CacheItem implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Status {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED,
    ERROR
  }

  private static final CacheItem EMPTY = new CacheItem();

  public Status status = Status.NONE;
  /**
   * The downloaded file's path, or "" when none was given.
   */
  public String path = "";
  /**
   * Set while the downloaded file is kept.
   */
  public boolean pinned;
  /**
   * The saved playback position, in milliseconds.
   */
  public int value;

  /**
   * Returns the same shared instance on every call, not a new entry.
   */
  public static CacheItem empty() {
    return EMPTY;
  }
}
