/*
 * Names the running and finished states of the playlist manager's loads, expands and saves.
 */
package com.garvevik.dogwhining;

/**
 * The state of the playlist manager's last load, expand or save.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
