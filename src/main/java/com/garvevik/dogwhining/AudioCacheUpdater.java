/*
 * Marks one finished download as downloaded and saved in a named cache file. The foreground
 * notification and save pattern come from AudioCacheSaver. It updates the map AudioCacheService
 * holds under that name when there is one, otherwise the one stored in the file, otherwise a fresh
 * map, and then writes the map back in full. The answer broadcast copies every extra of the
 * request, so receivers can act on the same key and flags.
 */
package com.garvevik.dogwhining;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME and saves that file. It answers SAVED or ERROR
 * with every extra it was handed, the autoplay ones included. It runs as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
  private static final String EXTRA_PREFIX = "com.garvevik.dogwhining.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  int getNotificationText() {
    return R.string.updating_audio_cache;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is ignored, and no answer is broadcast.
    if (intent == null
        || !"com.garvevik.dogwhining.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
    String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
    boolean saved = false;
    try {
      // A registered map is changed in place, so the running cache sees the change at once. The
      // file is read only when no map is registered, and a fresh map with the default capacity and
      // no delete listener is used only when neither exists.
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      File file = getFileStreamPath(filename);
      if (cache == null && file.exists()) {
        try (InputStream in = new FileInputStream(file)) {
          cache = AudioCacheMap.readFrom(in);
        }
      } else if (cache == null) {
        cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
      }
      // setPath creates the entry if needed, and setStatus then tells the map's status listener,
      // if it has one.
      cache.setPath(key, path);
      cache.setDownloaded(key, true);
      cache.setStatus(key, CacheItem.Status.DOWNLOADED);
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        cache.writeTo(out);
      }
      saved = true;
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }
    Intent answer = new Intent("com.garvevik.dogwhining.AudioCacheUpdater.broadcast."
        + (saved ? "SAVED" : "ERROR"));
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every extra of the request, so receivers still get KEY, PATH and any autoplay values.
    answer.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }
}
