/*
 * Receives a cache key together with the CacheItem status that key now has.
 */
package com.garvevik.dogwhining;

public interface StatusListener {
  void onStatusChanged(String key, CacheItem.Status status);
}
