/*
 * Downloads files one request at a time on the service's worker thread and reports every stage as
 * a local broadcast. Cancels arrive through onStartCommand on the main thread and are stored per
 * uri with their time in a shared concurrent map. The worker checks that map before starting,
 * after each chunk and at the end. A cancel stops only requests stamped no later than it, so a
 * newer request for the same uri still runs.
 */
package com.garvevik.dogwhining;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, sending ACCEPT_HEADER and refusing an
 * answer whose type is in UNACCEPTABLE_MIME_TYPES. It answers DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES of TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each answer
 * carries the extras of the request. CANCEL stops a running or queued download of FROM_URI that
 * was asked for before the cancel.
 */
public class FileDownloader extends IntentService {
  private static final String EXTRA_PREFIX = "com.garvevik.dogwhining.extra.";
  private static final String ACTION_CANCEL = "com.garvevik.dogwhining.FileDownloader.action.CANCEL";
  /**
   * The time of the latest cancel of each uri.
   */
  private final Map<String, Long> cancels = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel is recorded at once on the main thread, since the worker is busy downloading.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
      if (uri != null) {
        // A cancel without TIMESTAMP takes the current time, so it stops every request stamped up
        // to now.
        cancels.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
      }
    }
    // The cancel is still queued by the superclass; onHandleIntent then drops it.
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(String uri, long timestamp) {
    Long cancelTime = cancels.get(uri);
    // Example: a request stamped 1000 and a cancel at 1500 give true; a new request stamped 2000
    // gives false.
    return cancelTime != null && cancelTime >= timestamp;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
    String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
    // A request without TIMESTAMP has 0, so any recorded cancel of its uri stops it.
    long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
    if (isCancelled(fromUri, timestamp)) {
      answer("CANCELLED", intent);
      return;
    }
    answer("DOWNLOADING", intent);
    File file = new File(toPath);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException(code + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      List<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
      // The type is cut at its first ';', trimmed and lowercased, so "Audio/MPEG; charset=x" is
      // compared as "audio/mpeg"; the refused list must hold lowercase types.
      if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
        answer("ERROR", intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
            getString(R.string.error_download_mime_type, fromUri)));
        return;
      }
      // This is -1 when the server sends no length, and TOTAL_BYTES is then -1.
      long total = connection.getContentLength();
      long done = 0;
      long lastProgress = 0;
      file.getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[16384];
        // read gives -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
          // Breaking leaves a partial file, which the check after the loop deletes.
          if (isCancelled(fromUri, timestamp)) {
            break;
          }
          out.write(buffer, 0, n);
          done += n;
          // lastProgress starts at 0, so the first chunk always reports; after that there is at
          // most one PROGRESS every 250 ms.
          if (System.currentTimeMillis() - lastProgress >= 250) {
            lastProgress = System.currentTimeMillis();
            // A copy is sent so the progress extras don't stay on the request that later answers
            // carry.
            answer("PROGRESS", new Intent(intent).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
          }
        }
      }
      if (isCancelled(fromUri, timestamp)) {
        file.delete();
        answer("CANCELLED", intent);
      } else {
        answer("DOWNLOADED", intent);
      }
    } catch (IOException | RuntimeException e) {
      // Any failure, including a malformed uri, removes the partial file.
      file.delete();
      answer("ERROR", intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void answer(String result, Intent request) {
    Intent intent = new Intent("com.garvevik.dogwhining.FileDownloader.broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every request extra, such as FROM_URI, is copied so receivers can tell which download
    // answered.
    intent.putExtras(request);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
