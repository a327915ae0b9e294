/*
 * Sets a sound as a system default on the service's worker thread, one request at a time. setSound
 * picks the shared folder from the type and builds the MediaStore values. It then writes the file
 * and its MediaStore entry in the order the platform version needs, and copy streams the bytes
 * from the asset or the remote file. Any failure ends as an ERROR broadcast; the answer holds only
 * its action.
 */
package com.garvevik.dogwhining;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a sound the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). It copies AUDIO_ITEM (an asset under AUDIO_FOLDER, or a remote file) to
 * the shared folder for that kind of sound, adds the copy to the MediaStore and sets it as the
 * default. It answers RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.garvevik.dogwhining.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Stays false when setSound throws, so an exception also answers ERROR.
    boolean set = false;
    try {
      // A missing AUDIO_ITEM throws inside setSound, which answers ERROR.
      set = setSound((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
          intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
          intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }
    Intent answer = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  private boolean setSound(AudioItem item, String folder, int type) throws IOException {
    // Any type other than notification or alarm uses the ringtones folder.
    String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : Environment.DIRECTORY_RINGTONES;
    String uri = AudioItem.keyOf(item.uri);
    // The file name is the text after the last '/': "sounds/bark.mp3" gives "bark.mp3", and a name
    // without '/' is kept whole.
    String name = uri.substring(uri.lastIndexOf('/') + 1);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    String mimeType = URLConnection.guessContentTypeFromName(name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
    // At most one of the three flags is true, and none is for a type other than these three.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    ContentResolver resolver = getContentResolver();
    Uri soundUri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android 10 the MediaStore places the file in the folder; it is written through the
      // new entry.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
      soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (soundUri == null) {
        return false;
      }
      try (OutputStream out = resolver.openOutputStream(soundUri)) {
        copy(item, folder, out);
      } catch (IOException | RuntimeException e) {
        // The entry made above is removed so no empty sound remains, then the failure goes on to
        // answer ERROR.
        resolver.delete(soundUri, null, null);
        throw e;
      }
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      File file = new File(dir, name);
      // A missing folder is created; if that fails nothing is written.
      if (!dir.isDirectory() && !dir.mkdirs()) {
        return false;
      }
      // An earlier file of the same name is overwritten.
      try (OutputStream out = new FileOutputStream(file)) {
        copy(item, folder, out);
      }
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
      // Removing any entry for the same path keeps the insert from adding a second one.
      resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
          new String[]{file.getAbsolutePath()});
      soundUri = resolver.insert(contentUri, values);
      if (soundUri == null) {
        return false;
      }
    }
    // Reached only once the entry exists, so the default points at a written sound.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    return true;
  }

  /**
   * Copies the item, an asset under folder (as the screen opens it) or a remote file, to out.
   */
  private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
    // An asset opens under folder: "audio" and "bark.mp3" give "audio/bark.mp3", and a null or
    // empty folder opens the uri alone; any other item is read from its URL.
    try (InputStream in = item.isAsset()
        ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
        : new URL(item.uri).openStream()) {
      byte[] buffer = new byte[16384];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
  }
}
