/*
 * Drives the launcher activity Audio94065 under Robolectric to check how its playlist manager
 * loads, expands, saves and reports the sound list, and how the activity's list, menu, repeat
 * controls and saved UI state respond. setUp calls Host.start() and records every playlist-manager
 * broadcast in broadcasts, so a test can compare the exact sequence with take(). open() and
 * close() bracket one activity lifetime, and a test that reopens must close first so the log and
 * ctl refer to the new instance. The last test works on Playlist and its store directly, without
 * any activity.
 */
package com.garvevik.dogwhining;

import static com.garvevik.dogwhining.Playlist.AdvanceReason.*;
import static com.garvevik.dogwhining.Playlist.RepeatMode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  static final String M = "com.garvevik.dogwhining.Audio94065.PlaylistManager.";
  static final String X = "com.garvevik.dogwhining.PlaylistManager.extra.";
  final List<String> broadcasts = new ArrayList<>();
  Application app;
  File file;
  ActivityController<Audio94065> ctl;

  @Before
  public void setUp() {
    Host.start();
    app = RuntimeEnvironment.getApplication();
    file = new File(app.getFilesDir(), "Audio94065_playlist.json");
    IntentFilter f = new IntentFilter();
    // Only these five suffixes under M + "broadcast." are logged, so each expected string in the
    // tests is built from these names alone.
    for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
      f.addAction(M + "broadcast." + b);
    }
    f.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent i) {
        // Cuts M plus the ten characters of "broadcast.", so M + "broadcast.PLAYLIST_SAVED" is
        // logged as PLAYLIST_SAVED; a STATUS extra, when present, is appended after a colon.
        String a = i.getAction().substring(M.length() + 10), s = i.getStringExtra(X + "STATUS");
        // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED both end in _LOADED, and for them the status is
        // read with readStatus(app) at receive time instead of from the extra, giving entries such
        // as PLAYLIST_NOT_LOADED:NOT_FOUND.
        if (a.endsWith("_LOADED")) s = Audio94065_PlaylistManager.readStatus(app).name();
        broadcasts.add(a + (s == null ? "" : ":" + s));
      }
    }, f);
  }

  /**
   * Launches with the package's launch intent and runs create, start and resume; the test fails
   * unless Host.settle() returns true, and ctl is kept for close() and for configuration changes.
   */
  Audio94065 open() {
    ctl = Robolectric.buildActivity(Audio94065.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    assertTrue(Host.settle());
    return ctl.get();
  }

  /**
   * Tears the activity down, lets pending work finish and empties the log, so the next open()
   * records only its own broadcasts.
   */
  void close() {
    ctl.pause().stop().destroy();
    Host.settle();
    broadcasts.clear();
  }

  /**
   * Joins and clears the log: entries PLAYLIST_EXPANDED and PLAYLIST_SAVED give "PLAYLIST_EXPANDED
   * PLAYLIST_SAVED" and leave the list empty for the next check.
   */
  static String take(List<String> log) {
    String s = String.join(" ", log);
    log.clear();
    return s;
  }

  /**
   * Covers only the rows the RecyclerView has laid out as children, each followed by a comma and
   * prefixed with * when activated, so a short screen yields fewer rows than the playlist holds.
   */
  static String rows(Audio94065 a) {
    RecyclerView list = a.findViewById(R.id.recycler);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView v = (TextView) list.getChildAt(i);
      sb.append(v.isActivated() ? "*" : "").append(v.getText()).append(',');
    }
    return sb.toString();
  }

  static Menu menu(Audio94065 a) {
    return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
  }

  /**
   * Reads the file the manager writes in the app's files directory; it throws if the file is
   * absent.
   */
  JSONObject json() throws Exception {
    return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
  }

  void write(Object o) throws Exception {
    Files.write(file.toPath(), o.toString().getBytes("UTF-8"));
  }

  @Test
  public void firstStartExpandsListsTheSoundsAndSavesTheFile() throws Exception {
    Audio94065 a = open();
    assertEquals("Soft whine,Long whine,Puppy whine,", rows(a));
    assertEquals(PlaylistStatus.SAVED, Audio94065_PlaylistManager.readStatus(app));
    // A first start finds no file, so NOT_FOUND is logged before the three expanded sounds are
    // saved.
    assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", take(broadcasts));
    assertEquals(3, json().getJSONObject("playlist").getJSONArray("items").length());
  }

  @Test
  public void laterStartsLoadAFreshFileAndExpandAStaleOrUnreadableOne() throws Exception {
    open();
    close();
    JSONObject j = json();
    // The saved file is edited between runs; the edited title appearing proves the second start
    // read the file instead of expanding again.
    j.getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("title", "Saved");
    write(j);
    Audio94065 a = open();
    assertEquals("Saved,Long whine,Puppy whine,", rows(a));
    assertEquals("PLAYLIST_LOADED:FRESH PLAYLIST_SAVED", take(broadcasts));
    close();
    // 86_460_000 ms is 24 hours and one minute, so the rewritten timestamp makes the file that
    // much older than now, and the test expects it reported STALE and replaced by a new expansion.
    write(json().put("timestamp", System.currentTimeMillis() - 86_460_000L));
    a = open();
    assertEquals("Soft whine,Long whine,Puppy whine,", rows(a));
    assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_EXPANDED PLAYLIST_SAVED", take(broadcasts));
    close();
    // A lone brace cannot be parsed as JSON, which the test expects to end in ERROR_LOADING
    // followed by a fresh expansion.
    write("{");
    a = open();
    assertEquals("Soft whine,Long whine,Puppy whine,", rows(a));
    assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING PLAYLIST_EXPANDED PLAYLIST_SAVED",
        take(broadcasts));
  }

  @Test
  public void aServiceWaitingForTheListPlaysTheExpandedOne() {
    // The play request reaches AudioService before any activity exists and carries a PendingIntent
    // for loading the file; after open(), track index 1 resolves to the second expanded sound,
    // Long whine.
    Intent load = Audio94065_PlaylistManager.createLoadIntent(app, "Audio94065_playlist.json");
    app.startService(new Intent("com.garvevik.dogwhining.audio.action.PLAY", null, app, AudioService.class)
        .putExtra("com.garvevik.dogwhining.extra.TRACK_INDEX", 1)
        .putExtra("com.garvevik.dogwhining.extra.PLAYLIST_ID", "Audio94065/playlist_0")
        .putExtra("com.garvevik.dogwhining.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(app, 0, load, 0)));
    open();
    assertEquals("Long whine", Host.service(AudioService.class).getTrackTitle());
  }

  @Test
  public void loadWithoutFilenameAndCancelEndInErrorBroadcasts() {
    Intent load = new Intent(M + "action.LOAD", null, app, Audio94065_PlaylistManager.class);
    // A LOAD intent with no FILENAME extra is expected to answer only with an ERROR broadcast
    // whose status is ERROR_LOADING.
    app.startService(load);
    Host.settle();
    assertEquals("ERROR:ERROR_LOADING", take(broadcasts));
    app.startService(new Intent(load).putExtra(X + "FILENAME", "Audio94065_playlist.json"));
    // CANCEL is queued before settling, so the load never completes and the log holds only the
    // cancellation error, with no loaded broadcast.
    app.startService(new Intent(M + "action.CANCEL", null, app, Audio94065_PlaylistManager.class));
    Host.settle();
    assertEquals("ERROR:CANCELLED_LOADING", take(broadcasts));
  }

  @Test
  public void refreshExpandsAgainWithSpinnerAndGotoCurrentTrackToasts() throws Exception {
    Audio94065 a = open();
    MenuItem refresh = menu(a).findItem(R.id.refresh);
    // Deleting the file and clearing the log force refresh to expand and save again instead of
    // reusing anything.
    assertTrue(file.delete());
    broadcasts.clear();
    assertTrue(a.onOptionsItemSelected(refresh));
    // While refresh runs, its item shows an expanded ProgressBar action view, which must collapse
    // once work settles, on success and on error alike.
    assertTrue(refresh.isActionViewExpanded());
    assertTrue(refresh.getActionView() instanceof ProgressBar);
    Host.settle();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", take(broadcasts));
    assertTrue(file.exists());
    assertEquals("Soft whine,Long whine,Puppy whine,", rows(a));
    a.onOptionsItemSelected(refresh);
    // Clearing the current playlist before the second refresh settles makes the expansion fail
    // with ERROR_EXPANDING.
    Audio94065_PlaylistManager.setCurrentPlaylist(null);
    Host.settle();
    assertEquals("ERROR:ERROR_EXPANDING", take(broadcasts));
    assertFalse(refresh.isActionViewExpanded());
    assertTrue(a.onOptionsItemSelected(menu(a).findItem(R.id.goto_current_track)));
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void prevAndNextMoveTheMarkedRowWhenTheServicePlaysAnotherList() {
    Audio94065 a = open();
    // The service is given an empty built playlist, so the activity's list is not the one playing;
    // two next clicks end on the second row and one prev returns to the first.
    Host.service(SoundboardService.class).setPlaylist(new Playlist.PlaylistBuilder(a).build());
    a.findViewById(R.id.next).performClick();
    a.findViewById(R.id.next).performClick();
    Host.settle();
    assertEquals("Soft whine,*Long whine,Puppy whine,", rows(a));
    a.findViewById(R.id.prev).performClick();
    Host.settle();
    assertEquals("*Soft whine,Long whine,Puppy whine,", rows(a));
  }

  /**
   * Refreshes the menu through onPrepareOptionsMenu, asserts that no more than one of the three
   * repeat items is checked, and returns that item's id, or 0 when none is.
   */
  int checked(Audio94065 a) {
    Menu m = menu(a);
    a.onPrepareOptionsMenu(m);
    int found = 0;
    for (int id : new int[] {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all}) {
      if (m.findItem(id).isChecked()) {
        assertEquals(0, found);
        found = id;
      }
    }
    return found;
  }

  @Test
  public void repeatCyclesBySubmenuAndIndicatorAndSurvivesARestart() {
    Audio94065 a = open();
    assertEquals(R.id.repeat_mode_off, checked(a));
    String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
    int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
    // Each indicator click advances off, single, all, off in turn, with the toast naming the new
    // mode.
    for (int i = 0; i < 3; i++) {
      a.findViewById(R.id.indicator_repeat).performClick();
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      assertEquals(ids[i], checked(a));
    }
    assertTrue(a.onOptionsItemSelected(menu(a).findItem(R.id.repeat_mode_all)));
    assertEquals(R.id.repeat_mode_all, checked(a));
    assertTrue(a.onOptionsItemSelected(menu(a).findItem(R.id.repeat_mode_single)));
    assertEquals(R.id.repeat_mode_single, checked(a));
    // The chosen mode survives close and reopen and reaches SoundboardService as ONE_TRACK, so the
    // next indicator click continues from it to all.
    close();
    a = open();
    assertEquals(R.id.repeat_mode_single, checked(a));
    assertEquals(ONE_TRACK, Host.service(SoundboardService.class).getRepeatMode());
    a.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
  }

  static int first(Audio94065 a) {
    RecyclerView list = a.findViewById(R.id.recycler);
    return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
  }

  @Test
  @Config(qualifiers = "w360dp-h360dp-port")
  public void rotationKeepsListStatusTextAndScrollAsDoesARestart() {
    Audio94065 a = open();
    RecyclerView list = a.findViewById(R.id.recycler);
    // With no media info for any data source, clicking the first row makes playback fail; the
    // 360dp square screen fits only part of the list, so scrolling to position 2 really moves the
    // first fully visible row.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
    list.getChildAt(0).performClick();
    list.scrollToPosition(2);
    Host.settle();
    String error = "Unable to play Soft whine";
    assertEquals(error, ((TextView) a.findViewById(R.id.track_title)).getText().toString());
    assertEquals(2, first(a));
    // Switching to landscape recreates the activity, and the new instance must keep the error
    // title and the scroll position.
    RuntimeEnvironment.setQualifiers("+land");
    Audio94065 b = ctl.configurationChange().visible().get();
    Host.settle();
    assertNotSame(a, b);
    assertEquals(error, ((TextView) b.findViewById(R.id.track_title)).getText().toString());
    assertEquals(2, first(b));
    close();
    // A full close and reopen also restores the scroll; after scrolling back only two rows fit,
    // and the first is marked as the clicked track.
    b = open();
    assertEquals(2, first(b));
    ((RecyclerView) b.findViewById(R.id.recycler)).scrollToPosition(0);
    Host.settle();
    assertEquals("*Soft whine,Long whine,", rows(b));
  }

  @Test
  public void playlistMovesByRepeatModeAndSurvivesTheStore() throws Exception {
    // Three tracks: an asset, a remote file and a live stream, so each item kind comes back after
    // the store round-trip below.
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
    b.playlistId = "p";
    b.sourceClassName = "S";
    Playlist p = b.setTracks(new String[] {"a.wav", "http://h/b.mp3", "http://h/live"},
        new String[] {"A", "B", "C"}, new String[] {"", "d", ""},
        new String[] {"asset", "remote", "live"}).build();
    // ONE_TRACK replays on TRACK_ENDED while a MANUAL advance still moves on; OFF at the last
    // index returns false; ALL_TRACKS wraps from 2 to 0, and previous wraps back to 2.
    p.repeatMode = ONE_TRACK;
    p.setCurrentIndex(0);
    assertTrue(p.advance(TRACK_ENDED));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.advance(MANUAL));
    assertEquals(1, p.getCurrentIndex());
    p.repeatMode = OFF;
    p.setCurrentIndex(2);
    assertFalse(p.advance(TRACK_ENDED));
    p.repeatMode = ALL_TRACKS;
    assertTrue(p.advance(TRACK_ENDED));
    assertEquals(0, p.getCurrentIndex());
    p.previous();
    assertEquals(2, p.getCurrentIndex());
    // With repeat off, previous at index 0 stays at 0.
    p.repeatMode = OFF;
    p.setCurrentIndex(0);
    p.previous();
    assertEquals(0, p.getCurrentIndex());
    p.setCurrentIndex(1);
    // Saving and loading through PlaylistStore keeps the items and current index 1, gives back the
    // folder audio, and keeps each item's source kind.
    new Playlist.PlaylistStore(p).save(app, "t.json");
    Playlist.PlaylistStore store = new Playlist.PlaylistStore();
    store.load(app, "t.json");
    Playlist q = new Playlist(store, app);
    assertEquals(p.items, q.items);
    assertEquals(1, q.getCurrentIndex());
    assertEquals("audio", q.folder);
    assertTrue(q.shouldUpdateFrom(p));
    assertTrue(q.getItem(0).isAsset() && q.getItem(1).isCacheable() && q.getItem(2).source.isLive());
    q.setCurrentIndex(2);
    // Cutting the list to one item leaves index 2 out of range, and normalizeIndex brings it back
    // to 0.
    q.items = q.items.subList(0, 1);
    q.normalizeIndex();
    assertEquals(0, q.getCurrentIndex());
  }
}
