/*
 * Stores the audio cache's entries in insertion order, with a fixed capacity. Every setter goes
 * through itemFor, so setting a field on an unknown key adds an entry, and that insertion can
 * evict the eldest one and delete its file. The whole map is saved and restored with Java
 * serialization through writeTo and readFrom. Both listeners are transient, so a restored map has
 * neither until its holder sets them again.
 */
package com.garvevik.dogwhining;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by uri, in the order they were added. Past its capacity it
 * drops the eldest entry and deletes that entry's file. Each status change goes to the
 * statusListener.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
  private static final long serialVersionUID = 1L;

  /**
   * With capacity 0, any put leaves the size at 1, which is above 0, so the entry is evicted at
   * once and this map stays empty.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Kept through serialization, so a map read back keeps its capacity.
   */
  private final int capacity;
  public transient StatusListener statusListener;
  public transient DeleteListener deleteListener;

  public interface DeleteListener {
    void onFileDeleted(String key, String path, boolean success);
  }

  public AudioCacheMap(int capacity, DeleteListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  /**
   * LinkedHashMap calls this after each insertion. With capacity 2, adding a third key makes the
   * size 3, so the first-added entry is dropped.
   */
  @Override
  protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
    if (size() <= capacity) {
      return false;
    }
    String path = eldest.getValue().path;
    if (path != null && path.length() > 0) {
      File file = new File(path);
      // A file that is already gone counts as a successful delete.
      boolean success = !file.exists() || file.delete();
      if (deleteListener != null) {
        deleteListener.onFileDeleted(eldest.getKey(), path, success);
      }
    }
    // The entry is dropped even when its file could not be deleted; only the listener learns of
    // the failure.
    return true;
  }

  /**
   * Creates and stores an empty item on first use, which is why setters can add entries and
   * trigger eviction.
   */
  private CacheItem itemFor(String key) {
    CacheItem item = get(key);
    if (item == null) {
      item = new CacheItem();
      put(key, item);
    }
    return item;
  }

  /**
   * Takes in the entries of other; where both have a key, other's entry wins.
   */
  public synchronized void merge(AudioCacheMap other) {
    // Locks this map first and then other; each put that putAll makes can evict past this map's
    // capacity.
    synchronized (other) {
      putAll(other);
    }
  }

  public synchronized void setStatus(String key, CacheItem.Status status) {
    CacheItem item = itemFor(key);
    // Setting the status an item already has does not notify the listener.
    if (item.status != status) {
      item.status = status;
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  }

  /**
   * Sets the status together with the position it was reached at.
   */
  public synchronized void setStatusAt(String key, int position, CacheItem.Status status) {
    // The position is stored before setStatus runs, so a listener that reads the item sees the new
    // position. The lock is reentrant, so the nested synchronized call does not block.
    itemFor(key).value = position;
    setStatus(key, status);
  }

  public synchronized void setValue(String key, int value) {
    itemFor(key).value = value;
  }

  public synchronized void setDownloaded(String key, boolean downloaded) {
    itemFor(key).pinned = downloaded;
  }

  public synchronized void setPath(String key, String path) {
    itemFor(key).path = path;
  }

  /**
   * A path under getDirectory() that no earlier download used: the time followed by the uri's
   * file name.
   */
  public String generatePath(String key) {
    String name = AudioItem.keyOf(key);
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return getDirectory() + "/" + System.currentTimeMillis() + "_" + name;
  }

  /**
   * True when the entry's file is downloaded and kept.
   */
  public synchronized boolean isCached(String key) {
    CacheItem item = get(key);
    return item != null && item.pinned;
  }

  public synchronized boolean contains(String key) {
    return containsKey(key);
  }

  /**
   * The path of the entry with this key, or the key itself when it is an entry's path; "" for
   * anything else.
   */
  public synchronized String getPath(String key) {
    // The scan over values is only needed when the key is not a uri, so a path that is already
    // stored is given back unchanged.
    CacheItem item = get(key);
    if (item == null) {
      for (CacheItem entry : values()) {
        if (entry.path != null && entry.path.equals(key)) {
          return key;
        }
      }
    }
    return item != null ? item.path : "";
  }

  public String getFileName(String key) {
    String path = getPath(key);
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * The folder downloads go to: the app's folder on external storage.
   */
  public String getDirectory() {
    // A fixed folder under the external storage root; nothing here creates it.
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.garvevik.dogwhining/files/audio_cache").getPath();
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = get(key);
    // A missing key gives CacheItem.empty() and adds no entry, unlike the setters.
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItem.Status getStatus(String key) {
    return getItem(key).status;
  }

  synchronized void writeTo(OutputStream out) throws IOException {
    // The object stream is only flushed, not closed, so the caller still owns and closes out.
    ObjectOutputStream objects = new ObjectOutputStream(out);
    objects.writeObject(this);
    objects.flush();
  }

  static AudioCacheMap readFrom(InputStream in) throws IOException {
    try {
      // Class errors become IOException, so callers need only one catch.
      return (AudioCacheMap) new ObjectInputStream(in).readObject();
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException(e);
    }
  }
}
