/*
 * Holds a screen's tracks with the current index, repeat and shuffle modes and the settings it was
 * built with. A playlist comes from a PlaylistBuilder or PlaylistExpander, whose build copies the
 * fields over, or from a loaded PlaylistStore, whose JSON the constructor reads.
 * PlaylistStore.save writes toJson back, so both must use the same keys. previous and advance move
 * currentIndex under the repeat mode, and the setters keep it between -1 and size()-1. Expander
 * and store carry volatile states that another thread may set to CANCELLED, and their loops check
 * it.
 */
package com.garvevik.dogwhining;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sounds of a screen, with the current track, the repeat and shuffle modes and the settings
 * that it was built with.
 */
public class Playlist {

  public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  public enum ShuffleMode {
    SEQUENTIAL
  }

  public enum PlaylistType {
    MANUAL
  }

  /**
   * Why the playlist moves on: a user's request, or the end of the current track.
   */
  public enum AdvanceReason {
    MANUAL, TRACK_ENDED
  }

  /**
   * Folder under the assets that asset tracks are read from.
   */
  static final String DEFAULT_TRACKS_FOLDER = "audio";

  public PlaylistType playlistType = PlaylistType.MANUAL;
  public String playlistId;
  public String id;
  public String name;
  public List<String> titles;
  public List<String> descriptions;
  public List<String> trackTypes;
  public String folder;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public List<AudioItem> items = new ArrayList<>();
  public String sourceClassName;
  public String defaultTracksFolder;
  public boolean shuffleTracks;
  public boolean longPlaybackMode;
  public int volumePercentage = 100;
  /**
   * Playback position in the current track, in milliseconds.
   */
  public int position;
  private int currentIndex = -1;

  private Playlist() {
  }

  /**
   * Builds the playlist that store read from its file.
   */
  public Playlist(PlaylistStore store, Context context) {
    // json is set only by a load that completed, so the store must have been loaded first.
    JSONObject json = store.json;
    // valueOf throws IllegalArgumentException for a name that no constant has.
    playlistType = PlaylistType.valueOf(json.optString("playlistType", playlistType.name()));
    // toJson's put removes a key whose value is null, so a null field is saved as a missing key
    // and read back here as null.
    playlistId = json.optString("playlistId", null);
    id = json.optString("id", null);
    name = json.optString("name", null);
    folder = json.optString("folder", null);
    defaultTracksFolder = json.optString("defaultTracksFolder", null);
    sourceClassName = json.optString("sourceClassName", null);
    shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
    repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
    // A missing flag reads as false, and a missing position below reads as 0.
    shuffleTracks = json.optBoolean("shuffleTracks");
    longPlaybackMode = json.optBoolean("longPlaybackMode");
    volumePercentage = json.optInt("volumePercentage", volumePercentage);
    position = json.optInt("position");
    titles = strings(json.optJSONArray("titles"));
    descriptions = strings(json.optJSONArray("descriptions"));
    trackTypes = strings(json.optJSONArray("trackTypes"));
    JSONArray array = json.optJSONArray("items");
    // A missing items array leaves the list empty.
    for (int i = 0; array != null && i < array.length(); i++) {
      items.add(AudioItem.fromJson(array.optJSONObject(i)));
    }
    // Checked against the items just read: a saved 5 with 3 items gives -1.
    currentIndex = isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex") : -1;
  }

  /**
   * null stays null, so a missing list stays missing through toJson and this constructor.
   */
  private static List<String> strings(JSONArray array) {
    if (array == null) {
      return null;
    }
    List<String> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      list.add(array.optString(i));
    }
    return list;
  }

  /**
   * Writes the same keys the constructor reads; a key renamed in one must change in the other.
   */
  JSONObject toJson() throws JSONException {
    JSONArray array = new JSONArray();
    for (AudioItem item : items) {
      array.put(item.toJson());
    }
    return new JSONObject().put("playlistType", playlistType.name()).put("playlistId", playlistId)
        .put("id", id).put("name", name).put("folder", folder)
        .put("defaultTracksFolder", defaultTracksFolder).put("sourceClassName", sourceClassName)
        .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
        .put("shuffleTracks", shuffleTracks).put("longPlaybackMode", longPlaybackMode)
        .put("volumePercentage", volumePercentage).put("position", position)
        .put("titles", titles == null ? null : new JSONArray(titles))
        .put("descriptions", descriptions == null ? null : new JSONArray(descriptions))
        .put("trackTypes", trackTypes == null ? null : new JSONArray(trackTypes))
        .put("items", array).put("currentIndex", currentIndex);
  }

  /**
   * Whether the playlist is built by the playlist manager's expand, from the app's bool resource
   * playlist_expandable, rather than on the screen.
   */
  public static boolean isExpandable(Context context) {
    return context.getResources().getBoolean(R.bool.playlist_expandable);
  }

  public int size() {
    return items == null ? 0 : items.size();
  }

  /**
   * True when other is the same playlist, with the same id and source: its tracks and state may
   * then replace this one's.
   */
  public boolean shouldUpdateFrom(Playlist other) {
    // Compares only playlistId and sourceClassName, not id or the tracks.
    return other != null && StringUtils.equalsNullSafe(playlistId, other.playlistId)
        && StringUtils.equalsNullSafe(sourceClassName, other.sourceClassName);
  }

  /**
   * The current track's index, or -1 when there is none.
   */
  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * An index outside the list leaves the current index as it is.
   */
  public void setCurrentIndex(int index) {
    if (isValidIndex(index)) {
      currentIndex = index;
    }
  }

  /**
   * Brings a current index past the end of the list back to its last track.
   */
  public void normalizeIndex() {
    // Example: index 5 with 3 tracks becomes 2; with no tracks it becomes -1.
    if (currentIndex >= size()) {
      currentIndex = size() - 1;
    }
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < size();
  }

  public boolean canPlayAt(int index) {
    return getItem(index) != null;
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public String getItemUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /**
   * Moves to the track before the current one. From the first track it wraps to the last with
   * ALL_TRACKS and stays otherwise. Returns false for an empty list.
   */
  public boolean previous() {
    if (size() == 0) {
      return false;
    }
    // Traces: from index 2 to 1; from 0 under OFF or ONE_TRACK it stays 0 yet returns true; from 0
    // under ALL_TRACKS it goes to size()-1; from -1 it goes to 0.
    if (currentIndex > 0) {
      currentIndex--;
    } else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex < 0) {
      currentIndex = currentIndex < 0 ? 0 : size() - 1;
    }
    return true;
  }

  /**
   * Moves to the track that plays next and returns false when there is none. A track that ended
   * under ONE_TRACK plays again; past the last track ALL_TRACKS wraps to the first, and OFF stops.
   */
  public boolean advance(AdvanceReason reason) {
    if (size() == 0) {
      return false;
    }
    // Only a track end repeats under ONE_TRACK; a manual next still moves on.
    if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
        && currentIndex >= 0) {
      return true;
    }
    // From -1 this moves to 0.
    if (currentIndex + 1 < size()) {
      currentIndex++;
      return true;
    }
    if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = 0;
      return true;
    }
    // The index stays on the last track.
    return false;
  }

  /**
   * Builds a playlist from its header fields and the four track arrays.
   */
  public static class PlaylistBuilder {
    /**
     * NONE for a playlist that no expander builds; the others are an expander's progress.
     */
    public enum PlaylistExpanderState {
      NONE, STARTED, WORKING, COMPLETE, CANCELLED
    }

    public String playlistId;
    public String id;
    public String name;
    public PlaylistType playlistType = PlaylistType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String sourceClassName;
    public PlaylistExpanderState expanderState = PlaylistExpanderState.NONE;
    public String defaultTracksFolder = DEFAULT_TRACKS_FOLDER;
    public boolean shuffleTracks;
    public boolean longPlaybackMode;
    public int volumePercentage = 100;
    /**
     * build copies this list, so a later setTracks doesn't change a playlist already built.
     */
    final List<AudioItem> items = new ArrayList<>();
    List<String> titles;
    List<String> descriptions;
    List<String> trackTypes;

    /**
     * The context is not used.
     */
    public PlaylistBuilder(Context context) {
    }

    PlaylistBuilder() {
    }

    /**
     * One track per file. A missing title is the file's name, a missing description is empty and
     * a missing type is taken from the file's uri.
     */
    public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      // Clearing makes each call replace the tracks rather than add to them.
      items.clear();
      // The other three arrays may be shorter than files but must not be null: with 3 files and 2
      // titles, the third title is the file's name.
      for (int i = 0; i < files.length; i++) {
        // A cancel returns at once with the tracks added so far and leaves the three string lists
        // as they were.
        if (isCancelled()) {
          return this;
        }
        items.add(new AudioItem(i < titles.length ? titles[i] : files[i],
            files[i], i < descriptions.length ? descriptions[i] : "",
            AudioItem.Source.of(i < types.length ? types[i] : null, files[i])));
      }
      // Arrays.asList lists are backed by the caller's arrays, so later writes to those arrays
      // show here.
      this.titles = Arrays.asList(titles);
      this.descriptions = Arrays.asList(descriptions);
      this.trackTypes = Arrays.asList(types);
      return this;
    }

    public boolean isCancelled() {
      return false;
    }

    public Playlist build() {
      Playlist playlist = new Playlist();
      playlist.playlistId = playlistId;
      // Without its own id the playlist uses playlistId.
      playlist.id = id != null ? id : playlistId;
      playlist.name = name;
      playlist.playlistType = playlistType;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.sourceClassName = sourceClassName;
      // folder always starts as the builder's defaultTracksFolder.
      playlist.folder = defaultTracksFolder;
      playlist.defaultTracksFolder = defaultTracksFolder;
      playlist.shuffleTracks = shuffleTracks;
      playlist.longPlaybackMode = longPlaybackMode;
      playlist.volumePercentage = volumePercentage;
      playlist.items = new ArrayList<>(items);
      playlist.titles = titles;
      playlist.descriptions = descriptions;
      playlist.trackTypes = trackTypes;
      return playlist;
    }
  }

  /**
   * Builds the tracks of the playlist with the given id from the four arrays, on the playlist
   * manager's thread, checking for a cancel before each track.
   */
  public static class PlaylistExpander extends PlaylistBuilder {
    /**
     * volatile, since cancel may come from another thread while expand runs.
     */
    public volatile PlaylistExpanderState state = PlaylistExpanderState.STARTED;

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.playlistId = id;
      this.name = name;
    }

    public void cancel() {
      state = PlaylistExpanderState.CANCELLED;
    }

    @Override
    public boolean isCancelled() {
      return state == PlaylistExpanderState.CANCELLED;
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      // The state goes STARTED, WORKING, COMPLETE; the second check keeps a cancel made during
      // setTracks from being overwritten with COMPLETE.
      if (!isCancelled()) {
        state = PlaylistExpanderState.WORKING;
        setTracks(files, titles, descriptions, types);
      }
      if (!isCancelled()) {
        state = PlaylistExpanderState.COMPLETE;
      }
      return this;
    }

    /**
     * The expanded playlist, or null when the expand was cancelled.
     */
    public Playlist toPlaylist() {
      // A cancel that came after expand still yields null here.
      return isCancelled() ? null : build();
    }
  }

  /**
   * Reads and writes a playlist, with the time it was saved, as JSON in a file of the app's
   * private files.
   */
  public static class PlaylistStore {
    public enum PlaylistStoreState {
      NONE, READING, WRITING, COMPLETE, CANCELLED
    }

    /**
     * volatile so a cancel from another thread is seen by a running load or save.
     */
    public volatile PlaylistStoreState state = PlaylistStoreState.NONE;
    /**
     * When the playlist was saved, in milliseconds since the epoch.
     */
    public long timestamp;
    JSONObject json;
    /**
     * null for a store built only to load; save needs a store built with a playlist.
     */
    private final Playlist playlist;

    public PlaylistStore() {
      playlist = null;
    }

    public PlaylistStore(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == PlaylistStoreState.CANCELLED;
    }

    /**
     * Throws FileNotFoundException when the file is missing, and IOException when it can't be
     * read as a playlist.
     */
    public void load(Context context, String filename) throws IOException {
      state = PlaylistStoreState.READING;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(filename)) {
        byte[] buffer = new byte[8192];
        // The read comes before the cancel check, so a chunk read when the cancel is seen is
        // dropped.
        for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
          bytes.write(buffer, 0, n);
        }
      }
      // A cancelled load returns with state CANCELLED and json and timestamp unchanged.
      if (isCancelled()) {
        return;
      }
      try {
        JSONObject file = new JSONObject(bytes.toString("UTF-8"));
        // getLong and getJSONObject throw JSONException for a missing key, which becomes an
        // IOException below.
        timestamp = file.getLong("timestamp");
        json = file.getJSONObject("playlist");
      } catch (JSONException e) {
        throw new IOException(e);
      }
      state = PlaylistStoreState.COMPLETE;
    }

    public void save(Context context, String filename) throws IOException {
      state = PlaylistStoreState.WRITING;
      byte[] data;
      try {
        // The saved time is set before the JSON is built, so the file and this field agree.
        timestamp = System.currentTimeMillis();
        data = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
            .toString().getBytes("UTF-8");
      } catch (JSONException e) {
        throw new IOException(e);
      }
      // MODE_PRIVATE replaces any earlier file of that name.
      try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        out.write(data);
      }
      // A cancel during save leaves the state CANCELLED, though the file may already be written.
      if (!isCancelled()) {
        state = PlaylistStoreState.COMPLETE;
      }
    }
  }
}
