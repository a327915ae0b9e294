/*
 * Owns one MediaPlayer and the current playlist, and is driven by start intents whose action is
 * its prefix plus PLAY, PAUSE, STOP, PREV or NEXT. A PLAY request for a playlist the service does
 * not hold is parked in pendingPlaylistId and pendingIndex while a PendingIntent has it loaded.
 * The static handOver, reached through onPlaylistLoaded or onPlaylistExpanded, then finds the
 * waiting service among the running ones and plays it on the main thread. State moves through
 * PREPARING, PLAYING, PAUSED and STOPPED, and every change, track switch or error is sent as a
 * local broadcast.
 */
package com.garvevik.dogwhining;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the playlist's folder, remote
 * files from the audio cache when they are downloaded and from their uri otherwise, and live
 * streams from their uri. Its actions are its action prefix followed by PLAY, PAUSE, STOP, PREV
 * and NEXT; it reports through local broadcasts that the screen's AudioServiceReceiver reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  private static final String EXTRA_PREFIX = "com.garvevik.dogwhining.extra.";
  private static final String BROADCAST_PREFIX = "com.garvevik.dogwhining.broadcast.";
  /**
   * Every created service is added and removed in onCreate and onDestroy. A copy-on-write set lets
   * handOver iterate while services come and go.
   */
  private static final Set<AudioService> running = new CopyOnWriteArraySet<>();

  /**
   * Not used in playback; it is sent as PLAYER_TYPE with every state broadcast.
   */
  public int mode;
  private Playlist playlist;
  private boolean autoStart;
  private MediaPlayer player;
  private AudioItem currentItem;
  private String state = "STOPPED";
  private boolean streaming;
  /**
   * Set only while a PLAY request waits for another playlist to load; handOver clears it once that
   * playlist arrives.
   */
  private String pendingPlaylistId;
  private int pendingIndex = -1;
  private LocalBroadcastManager broadcastManager;

  /**
   * Every action name is built from this prefix, so overriding it renames all five actions at
   * once.
   */
  protected String getActionPrefix() {
    return "com.garvevik.dogwhining.audio.action.";
  }

  public String getPlayAction() {
    return getActionPrefix() + "PLAY";
  }

  public String getPauseAction() {
    return getActionPrefix() + "PAUSE";
  }

  public String getStopAction() {
    return getActionPrefix() + "STOP";
  }

  public String getPrevAction() {
    return getActionPrefix() + "PREV";
  }

  public String getNextAction() {
    return getActionPrefix() + "NEXT";
  }

  /**
   * Hands a playlist that the playlist manager loaded to each running service whose playlist is
   * the same one, or that waits for it to play a track.
   */
  public static void onPlaylistLoaded(Playlist playlist) {
    handOver(playlist);
  }

  public static void onPlaylistExpanded(Playlist playlist) {
    handOver(playlist);
  }

  private static void handOver(final Playlist playlist) {
    // A null or empty playlist is never handed over.
    if (playlist == null || playlist.size() == 0) {
      return;
    }
    // Posting to the main looper runs setPlaylist and play on the same thread that MediaPlayer
    // callbacks use.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        for (AudioService service : running) {
          // A waiting service takes the playlist and plays the parked index; otherwise a service
          // whose playlist accepts the update only swaps the playlist and keeps playing what it
          // has.
          if (playlist.playlistId != null && playlist.playlistId.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            service.setPlaylist(playlist);
            service.play(service.pendingIndex);
          } else if (service.playlist != null && service.playlist.shouldUpdateFrom(playlist)) {
            service.setPlaylist(playlist);
          }
        }
      }
    });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    running.add(this);
  }

  @Override
  public void onDestroy() {
    running.remove(this);
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    // A null intent, which START_NOT_STICKY makes unlikely, or an unknown action does nothing.
    if (getPlayAction().equals(action)) {
      int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
      String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
      // A request for another playlist waits until the playlist manager has loaded that one.
      if (playlistId != null && loadIntent != null
          && (playlist == null || !playlistId.equals(playlist.playlistId))) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        try {
          loadIntent.send();
        } catch (PendingIntent.CanceledException ignored) {
        }
      } else {
        play(index);
      }
    } else if (getPauseAction().equals(action)) {
      // A pause arriving while the player is still preparing is ignored, and onPrepared then
      // starts playback anyway.
      if (player != null && "PLAYING".equals(state)) {
        player.pause();
        setState("PAUSED");
      }
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getPrevAction().equals(action)) {
      // Nothing plays when the playlist has no previous or next track to move to.
      if (playlist != null && playlist.previous()) {
        play(playlist.getCurrentIndex());
      }
    } else if (getNextAction().equals(action)) {
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
        play(playlist.getCurrentIndex());
      }
    }
    // START_NOT_STICKY means the system does not restart the service with a null intent after
    // killing it.
    return START_NOT_STICKY;
  }

  /**
   * Plays the track at index, or for an index outside the list the current track, and the first
   * when none is current. The paused current track resumes where it was.
   */
  private void play(int index) {
    // For example, index -1 with current index 3 valid plays track 3, and with no valid current
    // track it plays track 0. Without a playlist the item is null and nothing happens.
    if (playlist != null && !playlist.isValidIndex(index)) {
      index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
    }
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    if (item == null) {
      return;
    }
    // Resuming needs the paused state, the same index and an equal item, so the existing player
    // continues from its position without being prepared again.
    if ("PAUSED".equals(state) && index == playlist.getCurrentIndex() && item.equals(currentItem)) {
      player.start();
      setState("PLAYING");
      return;
    }
    // Any older player is released before a new one is made, so the service never holds two.
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = item;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      String cachedPath = cachedPath(item);
      // Only a remote track with no downloaded copy streams; assets and cached files are local.
      streaming = false;
      if (item.isAsset()) {
        String folder = playlist.folder;
        try (AssetFileDescriptor fd = getAssets().openFd(
            folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)) {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
      } else if (cachedPath != null) {
        player.setDataSource(cachedPath);
      } else {
        streaming = true;
        player.setDataSource(item.uri);
      }
      // Listeners learn of the new track before the PREPARING state.
      broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
      setState("PREPARING");
      // Preparation is asynchronous, and onPrepared starts playback when it completes.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      releasePlayer();
      setState("STOPPED");
      broadcastError(getString(R.string.error_unable_to_play, item.title));
    }
  }

  /**
   * The downloaded file of a remote item in the shared audio cache, or null.
   */
  private static String cachedPath(AudioItem item) {
    // Reads the shared cache registered as "audio_cache.dat", so a cached copy is used only once
    // that map has been loaded and registered.
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    // The item must be a remote file that the cache marks downloaded.
    if (cache != null && item.isCacheable() && cache.isCached(item.uri)) {
      String path = cache.getPath(item.uri);
      // A cache entry whose file has since gone from storage falls back to streaming.
      if (new File(path).exists()) {
        return path;
      }
    }
    return null;
  }

  private void stop() {
    releasePlayer();
    setState("STOPPED");
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    mediaPlayer.start();
    setState("PLAYING");
  }

  /**
   * The repeat mode decides what follows a finished track.
   */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // Playlist.advance decides, from the repeat and shuffle settings, whether another track
    // follows; when none does, playback stops.
    if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
      play(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    stop();
    broadcastError(getString(R.string.error_unable_to_play,
        currentItem != null ? currentItem.title : ""));
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  private void setState(String newState) {
    state = newState;
    Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "STATE", newState);
    // Every state broadcast carries both the new state and mode, so a receiver can tell players
    // apart.
    intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", mode);
    broadcast(intent);
  }

  private void broadcastError(String message) {
    Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
    intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
    broadcast(intent);
  }

  private void broadcast(Intent intent) {
    // The default category is added to each broadcast, so receivers that filter on it still match.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  public boolean isAutoStart() {
    return autoStart;
  }

  public boolean isPlaying() {
    // PREPARING counts as playing, so controls show playback as underway before sound starts.
    return "PLAYING".equals(state) || "PREPARING".equals(state);
  }

  public boolean isPaused() {
    return "PAUSED".equals(state);
  }

  public boolean isStreaming() {
    // True only while a track from a uri is preparing or playing, not when it is paused or
    // stopped.
    return streaming && isPlaying();
  }

  /**
   * The position in the current track in milliseconds, or -1 when there is none.
   */
  public int getPosition() {
    // Reads the player only while playing or paused; during preparing or after stop the result is
    // -1.
    return player != null && ("PLAYING".equals(state) || isPaused())
        ? player.getCurrentPosition() : -1;
  }

  public int getPlaylistPosition() {
    int position = getPosition();
    // Without a live position it uses the position saved in the playlist, or 0 when there is no
    // playlist.
    return position >= 0 ? position : (playlist != null ? playlist.position : 0);
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public boolean hasTrack() {
    return currentItem != null;
  }

  public String getTrackTitle() {
    return currentItem != null ? currentItem.title : getString(R.string.no_track);
  }

  public void resetPosition() {
    // Seeks only when a position above 0 can be read, so a stopped or preparing player is left
    // alone.
    if (getPosition() > 0) {
      player.seekTo(0);
    }
    if (playlist != null) {
      playlist.position = 0;
    }
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    // With no playlist the mode is dropped, and getRepeatMode then reports OFF.
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    // With no playlist this reports SEQUENTIAL.
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }
}
