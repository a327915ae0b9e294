/*
 * Saves a registered cache map to the app's private file of the same name, with the service in the
 * foreground while it works. A map that was never loaded or registered is reported as ERROR, and
 * nothing is written. AudioCacheUpdater extends this class, keeping the foreground notification
 * and changing only its text and the work it does.
 */
package com.garvevik.dogwhining;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files and answers SAVED or ERROR with FILENAME. It runs as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
  /**
   * Must match AudioCacheLoader's extra, so both services and their receivers agree on the file
   * name key.
   */
  static final String EXTRA_FILENAME = "com.garvevik.dogwhining.extra.FILENAME";

  public AudioCacheSaver() {
    this("AudioCacheSaver");
  }

  /**
   * Lets a subclass give its worker thread its own name.
   */
  AudioCacheSaver(String name) {
    super(name);
  }

  /**
   * The text of the notification shown while the service runs in the foreground.
   */
  int getNotificationText() {
    // Overridden by AudioCacheUpdater; read once, in onCreate.
    return R.string.saving_audio_cache;
  }

  @Override
  public void onCreate() {
    // The service enters the foreground once, when it is created, before any queued intent is
    // handled.
    super.onCreate();
    // The notification goes on the channel that AudioCacheService creates.
    startForeground(R.id.audio_cache_notification,
        new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(getString(getNotificationText()))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .build());
  }

  @Override
  public void onDestroy() {
    // Removes the notification once IntentService has worked through its queue and stops.
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    boolean saved = false;
    // Without a registered map nothing is written, so any earlier file stays as it was.
    if (cache != null) {
      // MODE_PRIVATE replaces the file's previous contents.
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        cache.writeTo(out);
        saved = true;
      } catch (IOException e) {
        // The failure is only logged; receivers learn of it from the ERROR action.
        e.printStackTrace();
      }
    }
    Intent answer = new Intent("com.garvevik.dogwhining.AudioCacheSaver.broadcast."
        + (saved ? "SAVED" : "ERROR"));
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra(EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }
}
