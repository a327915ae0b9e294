/*
 * Runs on IntentService's worker thread, one request at a time. It turns a saved cache file back
 * into an AudioCacheMap and registers it with AudioCacheService under the file's name, where
 * AudioCacheSaver, AudioCacheUpdater and AudioService can later find it with getCache. The outcome
 * goes out as a local broadcast whose action ends in the result word.
 */
package com.garvevik.dogwhining;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named in FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR. Each answer
 * carries FILENAME and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {
  /**
   * Uses the same extra name as AudioCacheSaver, so one file name can pass between the loader, the
   * saver and their receivers.
   */
  private static final String EXTRA_FILENAME = "com.garvevik.dogwhining.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.garvevik.dogwhining.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    String result;
    // A missing or empty name gives ERROR without touching storage; getFileStreamPath resolves the
    // name inside the app's private files folder.
    File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
    if (file == null) {
      result = "ERROR";
    } else if (!file.exists()) {
      result = "FILE_NOT_FOUND";
    } else {
      // Try-with-resources closes the stream whether or not reading succeeds.
      try (InputStream in = new FileInputStream(file)) {
        AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in));
        result = "LOADED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    // For example, a successful load sends the action ending ".broadcast.LOADED".
    Intent answer = new Intent("com.garvevik.dogwhining.AudioCacheLoader.broadcast." + result);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra(EXTRA_FILENAME, filename);
    // MERGE_AND_DELETE is never acted on here; it is only passed back, as false when it was
    // absent.
    answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }
}
