/*
 * Lists the operations on cache entries, which are keyed by track uri, and on the cache folder
 * that a client reaches once bound to the cache service.
 */
package com.garvevik.dogwhining;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheApi {
  void setItemStatus(String key, CacheItem.Status value);

  /**
   * Records a status together with the playback position it was reached at.
   */
  void setItemStatusAt(String key, int position, CacheItem.Status value);

  void setItemValue(String key, int value);

  void setItemDownloaded(String key, boolean value);

  boolean download(String fromUrl, boolean overwrite, boolean autoplay,
      PendingIntent completionIntent);

  boolean delete(String key);

  boolean isCached(String key);

  String getItemPath(String key);

  String getItemFileName(String key);

  String getCacheDirectory();

  boolean hasItem(String key);

  CacheItem getItem(String key);

  boolean downloadItem(String fromUrl);
}
