/*
 * Holds one playable track: display fields plus a uri whose meaning depends on Source. It travels
 * as JSON through toJson and fromJson and between components as a Parcelable. Both forms carry the
 * source by its enum name. Cache lookups use keyOf, which ignores the uri's query, while equals
 * compares every field.
 */
package com.garvevik.dogwhining;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One sound of a playlist: an asset under the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

  public enum Source {
    ASSET, REMOTE, LIVE;

    public boolean isLive() {
      return this == LIVE;
    }

    /**
     * The source named by a track type ("asset", "remote" or "live"). Any other type gives REMOTE
     * for a uri with a scheme and ASSET otherwise.
     */
    static Source of(String trackType, String uri) {
      try {
        return valueOf(trackType.trim().toUpperCase(Locale.US));
      } catch (RuntimeException e) {
        return uri != null && uri.contains("://") ? REMOTE : ASSET;
      }
    }
  }

  /**
   * empty() hands out this same instance every time.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

  public String title;
  /**
   * Unlike title, uri and description, these are never set by the constructor, so they start as
   * "".
   */
  public String album = "";
  public String artist = "";
  public String year = "";
  public String uri;
  public String description;
  public Source source;

  public AudioItem(String title, String uri, String description, Source source) {
    this.title = title;
    this.uri = uri;
    this.description = description;
    this.source = source;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  /**
   * True for LIVE as well as REMOTE, whereas isCacheable is true only for REMOTE.
   */
  public boolean isRemote() {
    return source != Source.ASSET;
  }

  public boolean isAsset() {
    return source == Source.ASSET;
  }

  /**
   * Only remote files are kept in the audio cache; assets are on the device and live streams
   * have no end.
   */
  public boolean isCacheable() {
    return source == Source.REMOTE;
  }

  /**
   * The cache key of a uri: the uri without its query and fragment. Null gives "".
   */
  public static String keyOf(String uri) {
    return uri == null ? "" : uri.split("[?#]", 2)[0];
  }

  /**
   * True when both items are there and their uris have the same key.
   */
  public static boolean isSameTrack(AudioItem a, AudioItem b) {
    // Because keys drop the query, two uris that differ only in their query count as the same
    // track.
    return a != null && b != null && a.uri != null && b.uri != null
        && keyOf(a.uri).equals(keyOf(b.uri));
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    return source == other.source && StringUtils.equalsNullSafe(uri, other.uri)
        && StringUtils.equalsNullSafe(title, other.title)
        && StringUtils.equalsNullSafe(album, other.album)
        && StringUtils.equalsNullSafe(artist, other.artist)
        && StringUtils.equalsNullSafe(year, other.year)
        && StringUtils.equalsNullSafe(description, other.description);
  }

  @Override
  public int hashCode() {
    // Hashes the uri alone, which stays consistent with equals because equal items always have
    // equal uris.
    return uri == null ? 0 : uri.hashCode();
  }

  JSONObject toJson() throws JSONException {
    return new JSONObject().put("title", title).put("album", album).put("artist", artist)
        .put("year", year).put("uri", uri).put("description", description)
        .put("source", source.name());
  }

  static AudioItem fromJson(JSONObject json) {
    AudioItem item = new AudioItem(json.optString("title"), json.optString("uri"),
        json.optString("description"), Source.of(json.optString("source"), json.optString("uri")));
    item.album = json.optString("album");
    item.artist = json.optString("artist");
    item.year = json.optString("year");
    return item;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order here must match the read order in createFromParcel.
    out.writeString(title);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(uri);
    out.writeString(description);
    out.writeString(source.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      String title = in.readString();
      String album = in.readString();
      String artist = in.readString();
      String year = in.readString();
      // Java evaluates these arguments left to right, so uri, description and source are read in
      // the order they were written; the source name came from name(), so valueOf matches it
      // exactly.
      AudioItem item = new AudioItem(title, in.readString(), in.readString(),
          Source.valueOf(in.readString()));
      item.album = album;
      item.artist = artist;
      item.year = year;
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
