/*
 * Runs a soundboard screen that lists tracks, drives a separately bound playback service, and
 * handles per-track actions such as setting a ringtone, sharing, downloading to a cache and
 * showing track info. The playlist comes from one of two places: it is built straight from
 * resource arrays, or a playlist-manager service loads it from a JSON file or expands it from
 * those arrays and answers by local broadcast. PlaylistManagerReceiver adopts the answer, syncs it
 * into the playback service and redraws the list. onStart binds the playback and cache services
 * and registers three receivers, and onStop saves, unbinds and unregisters them, so most fields
 * are only valid between those two calls. Once the cache service connects, CacheSyncTask
 * reconciles each track's cache status with the files on storage and with what the playback
 * service is doing.
 */
package com.garvevik.dogwhining;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio94065 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener {
  private static boolean enabled = true;
  /**
   * Static, so one helper is shared by every instance; it is consulted only by isParentReachable.
   */
  private static AndromoActivity.ParentNavigation activityHelper = new AndromoActivity.ParentNavigation();
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it
   * and onPrepareDialog scrolls back to it, so a rotation keeps the reader's place in a long
   * description.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo fields hold the texts for the track-info dialog (id 2). fillTrackInfo writes
   * them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog shows
   * each section only when its text is non-empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. It is set before showDialog(3), read by
   * onPrepareDialog to pick the fetch, cleared once info is shown or the fetch is cancelled, and
   * parcelled into saved state so a recreated screen resumes the fetch.
   */
  AudioItem pendingItem;
  /**
   * The fetch that is running for the track-info dialog. It is kept so that cancelling the
   * progress dialog, or destroying the screen, can cancel it.
   */
  LoadTask loadTask;
  /**
   * Compared by isNewHtml against a live item's uri; a match makes onPrepareDialog skip the stream
   * metadata fetch. It is volatile, so a write from another thread is seen by the UI thread, and
   * it survives recreation through saved state.
   */
  volatile String lastBad7Html;
  private boolean playlistExpandable;
  private boolean autoPlayFirst;
  /**
   * Set by onRetainCustomNonConfigurationInstance and reset by onPause. Lifecycle order puts
   * onPause first, the retain call next and onDestroy last, so onDestroy sees true only when
   * recreation is due to a configuration change and leaves playback running.
   */
  private boolean configurationChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * True when the refresh spinner should run but the menu item did not exist yet;
   * onCreateOptionsMenu starts it later. Saved under StartProgressWhenActionReady.
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action. It is true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi audioCacheApi;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarColor;
  /**
   * Position of this class's simple name in the activity_000_classes array, found once in
   * onCreate; it stays -1 when the name is absent. Used to pick the fallback share title.
   */
  int activityIndex = -1;
  /**
   * Ringtone request code (1, 2 or 3) and track index, remembered across the permission dialog,
   * the system permission prompt and the write-settings screen. -1 in both means nothing is
   * pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int pendingSeekPosition = -536870913;
  private int lastSeekPosition = -536870913;
  /**
   * serviceBound becomes true only when the connection arrives. bindRequested marks a bind that
   * was issued but may not have connected yet, and stops onStart and playTrack from binding twice.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate which context-menu entries onCreateItemContextMenu adds and which
   * onContextItemSelected acts on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = false;
  private boolean showShareAction = false;
  /**
   * Toggled by each blinkRunner run, so successive runs alternate the current-time label between
   * visible and invisible.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate. onPause compares against it to tell a rotation from a
   * real pause.
   */
  private int initialRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
   * once by whichever of onServiceConnected or refreshTrackList can act on it first.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder carries a reference to the service instance, so calls here go straight to the
      // service object rather than through intents.
      Audio94065.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
      Audio94065.this.serviceBound = true;
      // Autoplay needs both the playlist and the service. If the playlist is still loading,
      // refreshTrackList performs the autoplay later when it arrives, so exactly one of the two
      // paths starts playback.
      if ((Audio94065.this.playlist == null) || (Audio94065.this.audioService == null))
        return;
      Playlist servicePlaylist = Audio94065.this.audioService.getPlaylist();
      // A service that already holds a non-empty playlist, for example after this screen was
      // recreated while playing, keeps its own playlist, and this screen adopts it when
      // shouldUpdateFrom accepts it. Otherwise the screen's playlist is pushed into the service.
      // Either way auto-start is turned off so the service waits for an explicit play.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
        if (Audio94065.this.playlist.shouldUpdateFrom(servicePlaylist)) {
          Audio94065.this.playlist = servicePlaylist;
          Audio94065.this.audioService.mode = 1;
          Audio94065.this.audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) Audio94065.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
      } else {
        Audio94065.this.audioService.setPlaylist(Audio94065.this.playlist);
        Audio94065.this.audioService.mode = 1;
        Audio94065.this.audioService.setAutoStart(false);
      }
      // An explicit track wins over playing the first track, and both requests are cleared so a
      // later reconnect does not replay. Example: launched with AutoPlayTrack 3, this plays index
      // 3, sets the field to -1 and drops autoPlayFirst.
      if (Audio94065.this.autoPlayTrack >= 0) {
        Audio94065.this.playTrack(Audio94065.this.autoPlayTrack);
        Audio94065.this.autoPlayTrack = -1;
        Audio94065.this.autoPlayFirst = false;
        return;
      }
      if (Audio94065.this.autoPlayFirst) {
        Audio94065.this.playTrack(0);
        Audio94065.this.autoPlayFirst = false;
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its old reference until onDestroy nulls it.
      Audio94065.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // Switches the cache service to the shared key "audio_cache.dat". If a cache is open under
      // another non-empty key, it is registered and saved under that key first so its entries are
      // not lost. With no current key, or no cache at all, it switches directly; the boolean
      // passed differs between these cases.
      Audio94065.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
      Audio94065.this.cacheBound = true;
      AudioCacheService cacheService = Audio94065.this.audioCacheService;
      if ("audio_cache.dat".length() > 0) {
        if (cacheService.cache != null) {
          if (!"audio_cache.dat".equals(cacheService.currentKey)) {
            if (cacheService.currentKey == null || cacheService.currentKey.length() <= 0) {
              cacheService.switchCache("audio_cache.dat", true);
            } else {
              // keep the previous cache around before switching to the shared one
              AudioCacheService.registerCache(cacheService.currentKey, cacheService.cache);
              cacheService.saveCache(cacheService.currentKey);
              cacheService.switchCache("audio_cache.dat", false);
            }
          }
        } else {
          cacheService.switchCache("audio_cache.dat", false);
        }
      }
      // The per-screen cache file is merged into the shared cache and deleted by AudioCacheLoader,
      // unless an earlier lookup recorded it as not found or it is already the open cache.
      if ("Audio94065_cache.dat".length() > 0
          && !AudioCacheService.wasNotFound(cacheService, "Audio94065_cache.dat")
          && !"Audio94065_cache.dat".equals(cacheService.currentKey)) {
        // merge this activity's own cache file into the shared cache
        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
        intent.putExtra("com.garvevik.dogwhining.extra.FILENAME", "Audio94065_cache.dat");
        intent.putExtra("com.garvevik.dogwhining.extra.MERGE_AND_DELETE", true);
        cacheService.startService(intent);
      }
      // A new reconciliation runs on every cache connection. It is kept in a field so that onStop
      // can cancel it before the service it reads from is unbound.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio94065.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Clearing the flag lets the next onStart bind again.
      Audio94065.this.cacheBound = false;
      Audio94065.this.audioCacheApi = null;
    }
  };
  private BlinkHandler blinkRunner = new BlinkHandler(new Runnable() {
    @Override
    public final void run() {
      // Each run flips visibility, so the label blinks at whatever rate BlinkHandler runs it; the
      // null check covers runs before the view is first looked up.
      if (Audio94065.this.currentTimeView != null) {
        Audio94065.this.currentTimeView
            .setVisibility((Audio94065.this.blinkVisible ? View.VISIBLE : View.INVISIBLE));
        Audio94065.this.blinkVisible = !Audio94065.this.blinkVisible;
      }
    }
  });
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // The loop ends when either the service or the seek bar is gone; onStop nulls seekBar, so a
      // pending run stops rescheduling after the screen stops.
      if (Audio94065.this.audioService == null)
        return;
      if (Audio94065.this.seekBar == null)
        return;
      int position = Audio94065.this.audioService.getPosition();
      // -1 from getPosition is shown as "0:00" instead of being passed through TimeFormatter.
      if (position != -1) {
        Audio94065.this.seekBar.setProgress(position);
        Audio94065.this.setCurrentTimeText(TimeFormatter.format(position));
      } else {
        Audio94065.this.seekBar.setProgress(position);
        Audio94065.this.setCurrentTimeText("0:00");
      }
      // Reschedules itself every second only while playing, so a paused or stopped service ends
      // the polling until something posts it again.
      if (Audio94065.this.audioService.isPlaying()) {
        Audio94065.this.seekBar.postDelayed(Audio94065.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds the share text for one item. Non-empty album, artist and year are joined into a
   * parenthesised suffix in that order. Example: title "Bark", no album, artist "Rex", year "2001"
   * gives "Bark (Rex, 2001)". A remote item then gets a space and its uri appended. An item
   * without a title falls back to its uri alone, and a null item gives an empty inner text. The
   * result is always wrapped in the listening_to format string.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasArtist) {
            title = title + artist;
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            text = title + " " + item.uri;
          } else {
            text = title + item.uri;
          }
        } else {
          text = title;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Runs the ringtone action once WRITE_EXTERNAL_STORAGE is held. If it is not held, the platform
   * prompt is raised, preceded by an explanatory dialog when the platform asks for a rationale,
   * and the action resumes in onRequestPermissionsResult under the same request code. Declining or
   * cancelling the dialog clears the pending pair.
   */
  private void setSoundWithPermission(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                  }
                  case DialogInterface.BUTTON_POSITIVE: {
                    // The pending values are kept here, since onRequestPermissionsResult reads
                    // pendingTrackIndex once the user answers.
                    ActivityCompat.requestPermissions(Audio94065.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    return;
                  }
                  default: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                  }
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    // request codes: 1 ringtone, 2 notification sound, 3 alarm sound
    switch (requestCode) {
      case 1: {
        setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        setAudioAs(index, RingtoneManager.TYPE_ALARM);
        break;
      }
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
   * accepted file age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, which PlaylistManagerReceiver handles.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.garvevik.dogwhining.Audio94065.PlaylistManager.action.LOAD",
        null,
        this,
        Audio94065_PlaylistManager.class);
    intent.putExtra("com.garvevik.dogwhining.PlaylistManager.extra.FILENAME", "Audio94065_playlist.json");
    intent.putExtra("com.garvevik.dogwhining.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the track-info fields from an item and optional stream metadata. The empty metadata
   * instance is recognised by identity. With metadata, a description is appended under the title
   * after two line separators (title "Radio", description "Live" gives Radio, a blank line, Live),
   * and a five-line block of status, listeners, peak, maximum and bitrate is built. Artist, album
   * and year are always emptied, so those dialog sections stay hidden.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcastText;
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getDescription().length() > 0
          ? item.title + lineSeparator + lineSeparator + metadata.getDescription()
          : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(metadata.online != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              metadata.currentListeners, metadata.uniqueListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              metadata.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              metadata.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clearing loadTask first makes the progress dialog's cancel listener a no-op from here on. The
   * work is posted to the handler, created with this activity on the main thread, so callbacks
   * from fetch tasks can call this directly.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    loadTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // dialog 3 is the progress dialog, dialog 2 the track info dialog
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the service and the local playlist, then persists it under REPEAT_MODE so
   * getRepeatMode prefers it later. commit writes synchronously. A single Toast is reused, so
   * rapid taps replace the message instead of queuing several toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences =
        getSharedPreferences("com.garvevik.dogwhining.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * False when the cache service is unbound or the path is null or empty; otherwise checks the
   * file that the cache service maps the path to.
   */
  private boolean isCachedFilePresent(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getItemPath(path)).exists();
  }

  /**
   * False for a null uri or one equal to lastBad7Html; true otherwise, including while
   * lastBad7Html is still null.
   */
  private boolean isNewHtml(String uri) {
    if (uri == null)
      return false;
    if (lastBad7Html != null && lastBad7Html.equals(uri)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Used on API 23 and later when the app may not write system settings. A positive answer opens
   * the system screen for this package with request code 50; onActivityResult then rechecks and
   * resumes with the remembered request code and track.
   */
  private void requestWriteSettings(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
              }
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.garvevik.dogwhining"));
                startActivityForResult(intent, 50);
                return;
              }
              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Hands a newly loaded or expanded playlist to the playback service without losing the track it
   * is playing. When the service's playlist differs field by field and shouldUpdateFrom accepts
   * the new one, the playing item is located in the new list, first by equals and then by
   * case-insensitive uri. Example: the service plays "b.mp3", which sits at position 2 of the new
   * list, so the new current index becomes 2. The service's playback position is copied over
   * before the playlist is replaced.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null)
      return;
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.normalizeIndex();
      Playlist current = this.playlist;
      boolean same;
      if (current != servicePlaylist) {
        // Doubles as a null check: a null local playlist compares as different.
        if (current instanceof Playlist) {
          same = StringUtils.equalsNullSafe(servicePlaylist.playlistType, current.playlistType)
              && StringUtils.equalsNullSafe(servicePlaylist.playlistId, current.playlistId)
              && StringUtils.equalsNullSafe(servicePlaylist.titles, current.titles)
              && StringUtils.equalsNullSafe(servicePlaylist.folder, current.folder)
              && StringUtils.equalsNullSafe(servicePlaylist.shuffleMode, current.shuffleMode)
              && StringUtils.equalsNullSafe(servicePlaylist.descriptions, current.descriptions)
              && StringUtils.equalsNullSafe(servicePlaylist.repeatMode, current.repeatMode)
              && StringUtils.equalsNullSafe(servicePlaylist.trackTypes, current.trackTypes)
              && StringUtils.equalsNullSafe(servicePlaylist.items, current.items)
              && StringUtils.equalsNullSafe(servicePlaylist.sourceClassName, current.sourceClassName);
        } else {
          same = false;
        }
      } else {
        same = true;
      }
      // A rejected update returns before setPlaylist, so the service keeps its own playlist.
      if (!same) {
        if (!servicePlaylist.shouldUpdateFrom(newPlaylist)) {
          return;
        }
        int index = servicePlaylist.getCurrentIndex();
        // The service's own index is trusted only when it is valid and still points at the item
        // being played; otherwise a search starts from -1.
        if (index == -1
            || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          index = -1;
          if (currentItem != null) {
            // look the playing track up in the new playlist, first by item, then by uri
            if (newPlaylist.items != null) {
              int size = newPlaylist.items.size();
              for (int i = 0; i < size; i++) {
                if (currentItem.equals(newPlaylist.items.get(i))) {
                  index = i;
                  break;
                }
              }
            }
            if (index == -1) {
              String uri = currentItem.uri;
              if (newPlaylist.items != null && uri != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                    index = i;
                    break;
                  }
                }
              }
            }
          }
        }
        // If the item was not found (index -1), the new playlist keeps its own current index.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      newPlaylist.position = audioService.getPlaylistPosition();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.mode = 1;
  }

  /**
   * Remembers the text for saved state and looks up the title view lazily, because playTrack and
   * onStop null the cached view.
   */
  private void showStatusText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Selects the track locally, then pushes the whole playlist into the service and starts it with
   * a play command carrying the index. Without a bound service only the local index changes. The
   * item is read through the adapter, so an index the adapter cannot resolve stops before anything
   * is sent.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    if (item == null)
      return;
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.mode = 1;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.garvevik.dogwhining.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      // Binds with the same play intent if no connection exists yet; bindRequested keeps onStart
      // from binding a second time.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order that external storage is mounted, that a playlist and valid item exist, that
   * the item is not a live stream, and that a ringtone is only set on a device with telephony.
   * Each failure shows its own toast. On success SetRingtoneService receives the item, its folder
   * and the RingtoneManager type, and reports back with RINGTONE_SET or ERROR broadcasts.
   */
  private void setAudioAs(int index, int type) {
    if (isExternalStorageReady()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (!item.source.isLive()) {
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.garvevik.dogwhining.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.garvevik.dogwhining.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.garvevik.dogwhining.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to labels for error toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        return getString(R.string.ringtone);
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        return getString(R.string.notification_sound);
      }
      case RingtoneManager.TYPE_ALARM: {
        return getString(R.string.alarm_sound);
      }
    }
    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
  }

  private static String getEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Hands the manager an empty skeleton playlist carrying id, type, modes and source class through
   * its static setter, plus the resource array ids it fills tracks from. The expanded result is
   * saved to the JSON file. The spinner started here is stopped on PLAYLIST_EXPANDED or on an
   * ERROR broadcast with status ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.garvevik.dogwhining.Audio94065.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio94065_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.playlistId = "Audio94065/playlist_0";
    builder.playlistType = Playlist.PlaylistType.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.sourceClassName = getClass().getName();
    Audio94065_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.garvevik.dogwhining.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio94065_track_files);
    intent.putExtra("com.garvevik.dogwhining.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio94065_track_titles);
    intent.putExtra("com.garvevik.dogwhining.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio94065_track_descriptions);
    intent.putExtra("com.garvevik.dogwhining.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio94065_track_types);
    intent.putExtra("com.garvevik.dogwhining.PlaylistManager.extra.FILENAME", "Audio94065_playlist.json");
    intent.putExtra("com.garvevik.dogwhining.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Creates the adapter on first use and afterwards swaps in the current playlist, then restores
   * the saved scroll position. Autoplay fires only if the service is set to auto-start, or is
   * paused while holding some other playlist, so a paused session of this same playlist is not
   * restarted. autoPlayTrack and autoPlayFirst are cleared even when nothing plays.
   */
  private void refreshTrackList() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist == null || audioService == null)
      return;
    if (autoPlayTrack >= 0) {
      boolean active = playlist.shouldUpdateFrom(audioService.getPlaylist());
      if (audioService.isAutoStart() || (audioService.isPaused() && !active)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else {
      if (!autoPlayFirst)
        return;
      boolean active = playlist.shouldUpdateFrom(audioService.getPlaylist());
      if (audioService.isAutoStart() || (audioService.isPaused() && !active)) {
        playTrack(0);
      }
    }
    autoPlayFirst = false;
  }

  /**
   * The saved preference wins. loadSavedRepeatMode returns OFF when no value is stored, so the
   * playlist and service fallbacks apply only when no preferences object is returned. A stored
   * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Every call yields SEQUENTIAL, since the local starts with that value.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences preferences =
        getSharedPreferences("com.garvevik.dogwhining.SoundBoardActivity", Context.MODE_PRIVATE);
    return (preferences != null)
        ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  /**
   * Scrolls to the list index saved by saveScrollPosition, or to 0 when none has been saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row under listIndex in this activity's preferences.
   * NO_POSITION, for example with an empty list, is stored as 0.
   */
  private void saveScrollPosition() {
    if (layoutManager == null)
      return;
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) {
      position = 0;
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", position);
        editor.commit();
      }
    }
  }

  /**
   * True when the service's playlist is this screen's playlist by shouldUpdateFrom. It decides
   * whether controls and broadcasts go through the service or act locally.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null
        && playlist.shouldUpdateFrom(audioService.getPlaylist());
  }

  /**
   * The runtime write-settings check exists only from API 23 (M); earlier versions grant it at
   * install time, so the result is true there.
   */
  private boolean canWriteSystemSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
   * TelephonyManager is treated as a phone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageReady() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With the menu item present, the action view is expanded now and nothing is remembered. Before
   * the menu exists, for example when onCreate starts a refresh, the request is stored and
   * onCreateOptionsMenu starts it.
   */
  private void startRefreshSpinner() {
    boolean spinning = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      spinning = false;
    }
    refreshSpinning = spinning;
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * The playlist is handed over through the manager's static slot before the SAVE command is sent,
   * since the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.garvevik.dogwhining.Audio94065.PlaylistManager.action.SAVE",
        null,
        this,
        Audio94065_PlaylistManager.class);
    intent.putExtra("com.garvevik.dogwhining.PlaylistManager.extra.FILENAME", "Audio94065_playlist.json");
    Audio94065_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a click on a row being removed, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
   * its item id encodes the track position. onContextItemSelected decodes both. The ringtone entry
   * is left out on devices without telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position))
      return;
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(1, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio94065_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettings uses for the system settings screen. If the
    // permission is now granted and a request is pending, the action continues with the storage
    // permission step; otherwise the pending pair is dropped.
    if (requestCode == 50) {
      if (canWriteSystemSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play, pause and stop go to the service as commands, and do nothing while it is unbound. Play
   * sends the playlist's current index, or 0 without a playlist. Previous and next go through the
   * service only when it holds this playlist; otherwise they move the local index and redraw the
   * list, and with no playlist they show an error.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService == null)
        return;
      audioService.setPlaylist(playlist);
      audioService.mode = 1;
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.garvevik.dogwhining.extra.TRACK_INDEX",
          (playlist != null) ? playlist.getCurrentIndex() : 0);
      intent.putExtra("com.garvevik.dogwhining.extra.PLAYER_TYPE", 1);
      startService(intent);
      getEventName();
      getActivityTitleForAnalytics();
      return;
    } else if (id == R.id.pause) {
      if (audioService == null)
        return;
      startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      return;
    } else if (id == R.id.stop) {
      if (audioService == null)
        return;
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      return;
    } else if (id == R.id.prev) {
      if (isPlaylistActive()) {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        return;
      } else if (playlist != null) {
        playlist.previous();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else if (id == R.id.next) {
      if (isPlaylistActive()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else if (id == R.id.indicator_shuffle) {
      // shuffle cannot be changed on this screen
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        getString(R.string.audio_shuffle_is_on);
      } else {
        getString(R.string.audio_shuffle_is_off);
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting each step and toasting
      // the new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 carries no track position, so it goes to the superclass.
    int itemId = item.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    // Group 6 shows the progress dialog; onPrepareDialog for dialog 3 then reads pendingItem and
    // starts the matching fetch.
    if (groupId == 6) {
      // group 6: show track info
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null) {
          pendingItem = selectedItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1: {
        if (ringtoneEnabled) {
          if (canWriteSystemSettings()) {
            setSoundWithPermission(1, itemId);
          } else {
            requestWriteSettings(1, itemId);
          }
        }
        break;
      }
      case 2: {
        if (notificationEnabled) {
          if (canWriteSystemSettings()) {
            setSoundWithPermission(2, itemId);
          } else {
            requestWriteSettings(2, itemId);
          }
        }
        break;
      }
      case 3: {
        if (alarmEnabled) {
          if (canWriteSystemSettings()) {
            setSoundWithPermission(3, itemId);
          } else {
            requestWriteSettings(3, itemId);
          }
        }
        break;
      }
      // Share reuses buildListeningText; when its result is empty the text falls back to
      // listening_to with this screen's title.
      case 4: {
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
              String text = buildListeningText(selectedItem);
              String shareText = text.length() == 0
                  ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex))
                  : text;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      case 11: {
        // download and play when done
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
            // Each PendingIntent gets a fresh request code from RequestCodes. PendingIntents that
            // differ only in extras would otherwise be treated as one and share extras, so a
            // second download could play the wrong track.
            int requestCode = RequestCodes.next();
            String title = selectedItem.title;
            Intent playIntent = new Intent("com.garvevik.dogwhining.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.garvevik.dogwhining.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.garvevik.dogwhining.extra.PLAYER_TYPE", 1);
            if (playlist != null) {
              playIntent.putExtra("com.garvevik.dogwhining.extra.PLAYLIST_ID", playlist.playlistId);
            }
            playIntent.putExtra("com.garvevik.dogwhining.extra.PLAYLIST_MANAGER_PREFIX",
                Audio94065_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.garvevik.dogwhining.extra.TITLE", title);
            }
            // The play intent carries the playlist id, the manager's action prefix and a pending
            // load command for the saved JSON, which presumably lets the service restore the
            // playlist when the download finishes after this screen is gone.
            Intent loadIntent = Audio94065_PlaylistManager.createLoadIntent(this, "Audio94065_playlist.json");
            playIntent.putExtra("com.garvevik.dogwhining.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              // A bound cache service is called directly; otherwise the same request goes as a
              // DOWNLOAD start command carrying the autoplay PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
              } else {
                Intent downloadIntent = new Intent("com.garvevik.dogwhining.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.garvevik.dogwhining.extra.FROM_URI", selectedItem.uri);
                downloadIntent.putExtra("com.garvevik.dogwhining.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.garvevik.dogwhining.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        // download only
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.garvevik.dogwhining.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.garvevik.dogwhining.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.garvevik.dogwhining.extra.AUTOPLAY", false);
              startService(downloadIntent);
              break;
            }
            audioCacheService.downloadItem(selectedItem.uri);
          }
        }
        break;
      }
      case 13: {
        // cancel a queued or running download
        if (playlist != null && audioCacheService != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            AudioCacheService cacheService = audioCacheService;
            String uri = selectedItem.uri;
            // Only a download the cache lists as QUEUED or DOWNLOADING is cancelled.
            // FileDownloader receives the uri, the current time and the open cache key.
            if (cacheService.cache != null && uri != null && uri.length() > 0) {
              CacheItem.Status status = cacheService.cache.getStatus(uri);
              if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                    "com.garvevik.dogwhining.FileDownloader.action.CANCEL",
                    null,
                    cacheService.getApplicationContext(),
                    FileDownloader.class);
                cancelIntent.putExtra("com.garvevik.dogwhining.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.garvevik.dogwhining.extra.TIMESTAMP",
                    System.currentTimeMillis());
                cancelIntent.putExtra("com.garvevik.dogwhining.extra.AUDIO_CACHE_FILENAME",
                    cacheService.currentKey);
                cacheService.startService(cancelIntent);
              }
            }
          }
        }
        break;
      }
      // Groups 14 and 15 both play the selected track.
      case 14:
      case 15: {
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 16: {
        // Pause and stop act only when the service holds this playlist and the index is playable,
        // so they cannot interrupt another screen's playback.
        if (audioService != null && playlist != null
            && playlist.shouldUpdateFrom(audioService.getPlaylist()) && playlist.canPlayAt(itemId)) {
          audioService.mode = 1;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null
            && playlist.shouldUpdateFrom(audioService.getPlaylist()) && playlist.canPlayAt(itemId)) {
          audioService.mode = 1;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 18: {
        // reset the saved play position
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.shouldUpdateFrom(audioService.getPlaylist()) && playlist.canPlayAt(itemId)) {
            audioService.mode = 1;
            audioService.setAutoStart(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setItemValue(playlist.getItemUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemValue(playlist.getItemUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        // delete the cached file
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            // Without a bound cache service the delete is sent as a start command instead.
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.garvevik.dogwhining.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.garvevik.dogwhining.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent);
              break;
            }
            audioCacheService.delete(selectedItem.uri);
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio94065_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Matches the full class name against package name plus each array entry; with no match
    // activityIndex stays -1.
    if (activityIndex == -1) {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String className = getClass().getName();
      String packagePrefix = getPackageName() + ".";
      int index = -1;
      for (int i = 0; i < classNames.length; i++) {
        if (className.equals(packagePrefix + classNames[i])) {
          index = i;
          break;
        }
      }
      activityIndex = index;
    }
    // Restoring the track-info dialog, or a fetch that was under way, changes how the playlist is
    // loaded below.
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = showingTrackInfo;
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        showStatusText(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // If the manager is not already loading, an expandable playlist is loaded from its saved file,
    // accepting one up to a day old. While track info is being restored the age passed is 0
    // instead. A non-expandable playlist is built at once from the resource arrays. If the manager
    // is already loading, the flags are only recomputed on a fresh start (saved state carries them
    // otherwise), and the spinner is resumed while expanding.
    if (!Audio94065_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;
        // reload a cached playlist up to one day old unless track info is being restored
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio94065/playlist_0";
        builder.expanderState = Playlist.PlaylistBuilder.PlaylistExpanderState.NONE;
        Resources resources = getResources();
        builder.setTracks(resources.getStringArray(R.array.Audio94065_track_files),
            resources.getStringArray(R.array.Audio94065_track_titles),
            resources.getStringArray(R.array.Audio94065_track_descriptions),
            resources.getStringArray(R.array.Audio94065_track_types));
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.sourceClassName = getClass().getName();
        playlist = builder.build();
        refreshTrackList();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
      }
      if (Audio94065_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The starting rotation is what onPause compares against to tell a rotation from leaving the
    // screen.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        // Dialog 2 shows track info. Its OK button and cancel listener both clear
        // showingTrackInfo, so saved state does not reopen it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      }
      case 3: {
        // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running fetch and
        // discards the dialog, but only while a fetch is still recorded in loadTask.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (loadTask != null) {
              loadTask.cancel(true);
              loadTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
    // The share action is kept and forced into the toolbar only when showShareAction is set;
    // otherwise it is removed.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and a spinner that was requested
    // before the menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Leaving for good stops playback, but a configuration change does not, since the next
    // instance takes the service over. Any fetch is cancelled and the service reference dropped.
    if (audioService != null && !configurationChanging && audioService.isPlaying()) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // The scroll position is saved first so the list returns to the same row after the expanded
      // playlist replaces it.
      case R.id.refresh: {
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      // Share text comes from the service's current track title, unless it equals the no_track
      // placeholder, plus the uri of a remote current item. Example: title "Bark" with remote uri
      // U gives listening_to("Bark"), a space, then U. Without a service track it falls back to
      // buildListeningText on the playlist's current item, and finally to this screen's title.
      case R.id.share: {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildListeningText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex))
            : text;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      // Shuffle menu entries are left to the superclass because shuffle is fixed here.
      case R.id.shuffle_mode_off:
      case R.id.shuffle_mode_on: {
        // shuffle cannot be changed on this screen
        handled = false;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Playback is stopped only when the rotation is unchanged. Example: initialRotation 0 and a
    // pause at rotation 1 means the screen is rotating, so playback continues.
    if (audioService != null && audioService.isPlaying()) {
      Display display =
          ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        int rotation = display.getRotation();
        // stop playback unless the pause comes from a rotation
        if (initialRotation == rotation) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
    }
    // The scroll position is stored on every pause; restoreScrollPosition reads it when the list
    // is next refreshed.
    saveScrollPosition();
    configurationChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each of the five sections (artist, album, year, stream status, description) is shown with
    // its heading and divider only when its text is non-empty, and hidden entirely otherwise.
    // Nothing is filled unless the dialog is meant to be showing and its view exists.
    if (id == 2) {
      if (!(this.showingTrackInfo && this.trackInfoView != null)) {
        return;
      }
      TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
            ? this.trackInfoTitle
            : this.getString(R.string.track_has_no_title));
      }
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
      if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
      if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
      if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
      if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
      if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The scroll is posted so it runs after the new description has been laid out; scrolling
          // at once would be limited by the old content height.
          final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Picks the fetch for the pending item. A live stream fetches stream metadata, unless
      // isNewHtml rejects its uri, in which case info is shown with empty metadata. An asset is
      // read from the app's assets, with the playlist folder prefixed when set: folder "sounds"
      // and uri "bark.mp3" open "sounds/bark.mp3". Anything else goes to the network fetch. An
      // asset that cannot be opened reports failure through the handler.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.source.isLive()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            MetadataCallback callback = new MetadataCallback(this, item);
            StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
            loadTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        pendingItem = item;
        TrackInfoCallback callback = new TrackInfoCallback(this, item);
        if (item.isAsset()) {
          AssetReadTask assetTask = new AssetReadTask(callback);
          loadTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            loadTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new TrackInfoFailedRunnable(this, item));
            }
            return;
          }
        }
        ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(callback);
        loadTask = fetchTask;
        fetchTask.execute(new String[]{item.uri});
        return;
      }
      // No pending item, for example a dialog recreated after its item was cleared, posts the
      // missing-info handler.
      if (handler != null) {
        handler.post(new TrackInfoMissingRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Marks the repeat submenu entry that matches the effective mode; any mode other than
    // ONE_TRACK and ALL_TRACKS checks the OFF entry.
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem == null)
      return super.onPrepareOptionsMenu(menu);
    SubMenu subMenu = repeatItem.getSubMenu();
    if (subMenu == null)
      return super.onPrepareOptionsMenu(menu);
    Playlist.RepeatMode repeatMode = getRepeatMode();
    int checkedId = R.id.repeat_mode_off;
    switch (repeatMode) {
      case ONE_TRACK: {
        checkedId = R.id.repeat_mode_single;
        break;
      }
      case ALL_TRACKS: {
        checkedId = R.id.repeat_mode_all;
        break;
      }
      default:
        break;
    }
    MenuItem checkedItem = subMenu.findItem(checkedId);
    if (checkedItem != null) {
      checkedItem.setChecked(true);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 match those passed by setSoundWithPermission, and the track comes from
    // pendingTrackIndex. A denial, or an empty result array from an interrupted prompt, does
    // nothing. The pending pair is cleared in every case.
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return. Other playlists are rebuilt from
    // resources in onCreate, so there is nothing to reload.
    if (!playlistExpandable)
      return;
    AdHelper.refresh();
    PlaylistStatus status = Audio94065_PlaylistManager.readStatus(this);
    if (status == PlaylistStatus.EXPANDED) {
      // A playlist last left in EXPANDED state is expanded again from resources. A SAVED one is
      // reloaded from its file if it is at most one day old.
      expandPlaylist();
      return;
    }
    if (status == PlaylistStatus.SAVED) {
      loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Flags the coming onDestroy as part of a configuration change so it leaves playback running.
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys mirror those read in onCreate. The scroll offset is read from the live view only while
    // the dialog shows, so a closed dialog keeps the last stored offset.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type preference is re-read on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding starts the soundboard service with the START action. bindRequested blocks a second
    // bind while the first is still connecting.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent(
          "com.garvevik.dogwhining.soundboard.action.START",
          null,
          this,
          SoundboardService.class);
      intent.putExtra("com.garvevik.dogwhining.extra.PLAYER_TYPE", 1);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheBound records whether the bind was accepted; the connection callback sets it again when
    // the service actually connects.
    if (!cacheBound) {
      cacheBound = bindService(new Intent("com.garvevik.dogwhining.AudioCache.action.START", null,
          this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null. onStop unregisters and
    // nulls all three, so starts and stops stay paired, and the local broadcast manager keeps the
    // broadcasts inside this app.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvevik.dogwhining.broadcast.STATE_CHANGED");
      filter.addAction("com.garvevik.dogwhining.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.garvevik.dogwhining.broadcast.POSITION_CHANGED");
      filter.addAction("com.garvevik.dogwhining.broadcast.TRACK_CHANGED");
      filter.addAction("com.garvevik.dogwhining.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvevik.dogwhining.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.garvevik.dogwhining.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.garvevik.dogwhining.Audio94065.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garvevik.dogwhining.Audio94065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garvevik.dogwhining.Audio94065.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garvevik.dogwhining.Audio94065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garvevik.dogwhining.Audio94065.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved unless the manager is already saving. The sync task is cancelled
    // before the cache service it reads is unbound.
    if (playlistExpandable && !Audio94065_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both flags are reset, so the next onStart binds again. A bind still waiting for its
    // connection is released too.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so they are looked up again after restart; a null seekBar also ends
    // the progress loop.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means no swatch colour, so the previous toolbar colour is kept.
    if (color != -1) {
      toolbarColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // The user leaving by choice, for example pressing Home, stops playback unless a configuration
    // change is under way.
    if (audioService != null && !configurationChanging && audioService.isPlaying()) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.garvevik.dogwhining.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.garvevik.dogwhining.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlist-manager results. For LOADED and EXPANDED, whether the service should take the
   * new playlist is decided against the old local playlist before it is replaced: it does when the
   * service has none or its playlist accepts the old one. Repeat and shuffle modes from this
   * screen override those stored in the file. The new playlist is synced into the service and the
   * list redrawn. A loaded playlist is saved again, while an expanded one was already saved by the
   * manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = false;
      if ("com.garvevik.dogwhining.Audio94065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().shouldUpdateFrom(playlist))) {
          updateService = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio94065_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.mode = 1;
          }
        }
        return;
      }
      // No usable saved playlist means it is rebuilt from the resource arrays instead.
      if ("com.garvevik.dogwhining.Audio94065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.garvevik.dogwhining.Audio94065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().shouldUpdateFrom(playlist))) {
          updateService = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio94065_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.mode = 1;
          }
        }
        stopRefreshSpinner();
        return;
      }
      // Only an ERROR broadcast reaches the status check. Among statuses, only ERROR_EXPANDING
      // stops the spinner. valueOf throws for a status name that is not a PlaylistStatus constant.
      if (!"com.garvevik.dogwhining.Audio94065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.garvevik.dogwhining.Audio94065.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.garvevik.dogwhining.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reacts to playback broadcasts only while the service holds this playlist, so another screen's
   * playback does not touch this list. A state change redraws the rows, a position change moves
   * the seek bar and time label, and an error with a message shows it as status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive())
        return;
      if ("com.garvevik.dogwhining.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.garvevik.dogwhining.extra.STATE");
        intent.getIntExtra("com.garvevik.dogwhining.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.garvevik.dogwhining.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.garvevik.dogwhining.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.garvevik.dogwhining.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      if (!"com.garvevik.dogwhining.broadcast.TRACK_CHANGED".equals(action)
          && "com.garvevik.dogwhining.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.garvevik.dogwhining.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          showStatusText(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles the cache's per-track status with storage and playback, off the UI thread. A pinned
   * item whose file is missing, or whose storage is unavailable, is marked not downloaded. An
   * unpinned DOWNLOADED item is re-marked downloaded when its file exists and reset to NONE
   * otherwise. Mounted read-only storage counts as available. The loop checks for cancellation on
   * each track, and the result says whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio94065 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        String storageState = Environment.getExternalStorageState();
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
        boolean unmetered = NetworkUtils.isUnmetered();
        // With the service bound, playback state is folded in. The current item counts only when
        // the service holds this playlist; otherwise an empty item stands in, so no track matches.
        if (activity.audioService != null) {
          boolean active = activity.playlist.shouldUpdateFrom(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (active) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent;
              // Tracks are matched by keyOf of their uris, ignoring case; a null uri on either
              // side never matches.
              if (currentItem != null && item.uri != null && currentItem.uri != null) {
                isCurrent = AudioItem.keyOf(item.uri).equalsIgnoreCase(AudioItem.keyOf(currentItem.uri));
              } else {
                isCurrent = false;
              }
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.path))) {
                    activity.audioCacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // QUEUED items start downloading only on an unmetered network. A PLAYING or
                // STREAMING status left on a track that is no longer current becomes STOPPED.
                // Example: the cache says "a.mp3" is PLAYING while the service plays "b.mp3", so
                // "a.mp3" becomes STOPPED.
                if (unmetered && status == CacheItem.Status.QUEUED) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    activity.audioCacheService.downloadItem(item.uri);
                  }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                    && (!active || !isCurrent)) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while the service plays, and PAUSED
              // while paused. When the service is neither playing nor paused, the status is left
              // unchanged.
              if (active && isCurrent) {
                CacheItem.Status newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newStatus = CacheItem.Status.STREAMING;
                  } else {
                    newStatus = CacheItem.Status.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.Status.PAUSED;
                }
                activity.audioCacheService.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without a playback service only the file checks run; pinned items with a present file
          // and unpinned items not marked DOWNLOADED are skipped.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                    continue;
                  }
                  activity.audioCacheService.setItemDownloaded(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list is redrawn only when the task finished uncancelled and changed something, so a
      // task cancelled in onStop never touches the views.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
