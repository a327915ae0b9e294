/*
 * Robolectric tests of the audio cache, driven the way a user would drive it. Each test writes the
 * files it needs, boots the app through Host and picks context-menu groups on playlist rows. It
 * then settles all background work and checks cache state, files on disk and the local broadcasts
 * collected in got. setUp starts a local HTTP server whose three paths serve 100 bytes as audio,
 * 100 bytes as HTML, and a slow audio body that blocks until the test releases it. It also saves a
 * three-track playlist pointing at those paths. Any file a test wants read at start must be
 * written before boot.
 */
package com.garvevik.dogwhining;

import static com.garvevik.dogwhining.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * X is the package prefix used to build action names; OWN and SHARED are the two cache file
   * names.
   */
  static final String X = "com.garvevik.dogwhining.", OWN = "Audio94065_cache.dat",
      SHARED = "audio_cache.dat";
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds the last segment of each broadcast action in arrival order, so "...broadcast.DOWNLOADED"
   * is stored as "DOWNLOADED".
   */
  final List<String> got = new CopyOnWriteArrayList<>();
  /**
   * hit opens once the server has sent the first 100 bytes of /slow.mp3, and go releases the
   * remaining 100000 bytes; tearDown also counts go down so a blocked handler never waits its full
   * 10 s.
   */
  final CountDownLatch hit = new CountDownLatch(1), go = new CountDownLatch(1);
  HttpServer server;
  ActivityController<Audio94065> screen;

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 takes any free port; uri() reads the real port back from the server address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      String p = x.getRequestURI().getPath();
      // The suffix chooses the content type: uri(1) is answered as text/html, and the tests expect
      // a download of it to end in ERROR.
      x.getResponseHeaders().add("Content-Type", p.endsWith(".html") ? "text/html" : "audio/mpeg");
      // A length of 0 makes the body chunked, so the client is never told the size in advance.
      x.sendResponseHeaders(200, 0);
      try (OutputStream o = x.getResponseBody()) {
        o.write(new byte[100]);
        // The flush pushes the first 100 bytes to the client before the handler blocks, which lets
        // the test observe DOWNLOADING.
        o.flush();
        if (p.startsWith("/slow")) {
          hit.countDown();
          go.await(10, TimeUnit.SECONDS);
          for (int i = 0; i < 100; i++) o.write(new byte[1000]);
        }
      } catch (Exception e) {
      }
      x.close();
    });
    server.start();
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
    b.playlistId = "Audio94065/playlist_0";
    b.sourceClassName = Audio94065.class.getName();
    String[] t = {"a", "b", "c"}, r = {"remote", "remote", "remote"};
    // Rows 0, 1 and 2 of the screen correspond to uri(0), uri(1) and uri(2), which is the pairing
    // pick and path rely on.
    b.setTracks(new String[] {uri(0), uri(1), uri(2)}, t, t, r);
    // Saved before boot so the file is already on disk when the activity starts.
    new Playlist.PlaylistStore(b.build()).save(app, "Audio94065_playlist.json");
  }

  @After
  public void tearDown() {
    go.countDown();
    server.stop(0);
  }

  String uri(int i) {
    // Index 0, 1 or 2 chooses a.mp3, b.html or slow.mp3 on the running server.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + new String[] {"a.mp3",
        "b.html", "slow.mp3"}[i];
  }

  /** Starts the app as a new process would. */
  void boot() {
    // Host.start replaces the LocalBroadcastManager instance, so the receiver below must be
    // registered after it, on the new instance.
    Host.start();
    AudioCacheService.registerCache(SHARED, null);
    AudioCacheService.registerCache(OWN, null);
    IntentFilter f = new IntentFilter();
    for (String a : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED".split(" ")) {
      f.addAction(X + "AudioCache.broadcast." + a);
    }
    f.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
      }
    }, f);
    screen = Robolectric.buildActivity(Audio94065.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    // settle returns false if work is still running after 10 s, which fails the test here.
    assertTrue(Host.settle());
    View d = screen.get().getWindow().getDecorView();
    // Measuring and laying out at 480x800 makes the RecyclerView create its row views; without it
    // getChildAt in pick returns null.
    d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    d.layout(0, 0, 480, 800);
    // Broadcasts sent during start are discarded so that assertions see only the test's own
    // actions.
    got.clear();
  }

  /** Chooses the context-menu item of this group on this row. */
  void pick(int row, int group) {
    Audio94065 a = screen.get();
    // Builds the row's real context menu and dispatches the chosen item through
    // onContextItemSelected, as the framework does.
    ContextMenuBuilder m = new ContextMenuBuilder(a);
    ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(m);
    for (int i = 0; i < m.size(); i++) {
      if (m.getItem(i).getGroupId() == group) {
        a.onContextItemSelected(m.getItem(i));
        return;
      }
    }
    // Fails when the row's menu has no item in that group.
    fail("no group " + group);
  }

  AudioCacheService cache() {
    // Returns null before boot has created the service.
    return Host.service(AudioCacheService.class);
  }

  String path(int i) {
    return cache().getItemPath(uri(i));
  }

  void write(String file, String key, CacheItem.Status status) throws Exception {
    // Writes a map holding one key with the given status, in the same writeTo format that readFrom
    // parses.
    AudioCacheMap m = new AudioCacheMap(9, null);
    m.setStatus(key, status);
    // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file.
    try (OutputStream o = app.openFileOutput(file, 0)) {
      m.writeTo(o);
    }
  }

  void network(int type) {
    // A negative type clears the active network; any other value installs a connected network of
    // that type, such as ConnectivityManager.TYPE_WIFI.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  @Test
  public void startSwitchesToSharedFileAndMergesOwnFile() throws Exception {
    write(SHARED, "s", PAUSED);
    write(OWN, "o", STOPPED);
    boot();
    // After start the service uses SHARED, holds the keys of both files, and has deleted OWN,
    // recorded it as not found and unregistered it.
    assertEquals(SHARED, cache().currentKey);
    assertEquals(PAUSED, cache().getItem("s").status);
    assertEquals(STOPPED, cache().getItem("o").status);
    assertFalse(app.getFileStreamPath(OWN).exists());
    assertTrue(AudioCacheService.wasNotFound(app, OWN));
    assertNull(AudioCacheService.getCache(OWN));
  }

  @Test
  public void downloadAndDeleteFromMenu() throws Exception {
    boot();
    pick(0, 12);
    Host.settle();
    assertEquals(100, new File(path(0)).length());
    // A download picked from the menu broadcasts exactly DOWNLOADED and then SAVED, and leaves the
    // full 100-byte file.
    assertEquals(List.of("DOWNLOADED", "SAVED"), got);
    pick(0, 19);
    Host.settle();
    assertFalse(new File(path(0)).exists());
    assertFalse(cache().isCached(uri(0)));
    // DELETED arrives as the third broadcast, after the two from the download.
    assertEquals("DELETED", got.get(2));
  }

  @Test
  public void downloadRulesAndSavedStateOnNextStart() throws Exception {
    boot();
    assertTrue(AudioCacheService.wasNotFound(app, OWN));
    pick(0, 12);
    Host.settle();
    String path = path(0);
    // Destroying the screen and booting again makes the second start read its state only from the
    // saved file.
    screen.pause().stop().destroy();
    boot();
    assertEquals(DOWNLOADED, cache().getItem(uri(0)).status);
    assertTrue(cache().isCached(uri(0)));
    pick(0, 12);
    Host.settle();
    // Picking the same download again broadcasts only ALREADY_IN_CACHE, shows no foreground
    // notification and keeps the same path.
    assertEquals(List.of("ALREADY_IN_CACHE"), got);
    assertNull(shadowOf(cache()).getLastForegroundNotification());
    assertEquals(path, path(0));
    // A direct DOWNLOAD intent for the HTML answer ends in ERROR and leaves no file; its broadcast
    // is at index 1, after ALREADY_IN_CACHE.
    app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
        .putExtra(X + "extra.FROM_URI", uri(1)));
    Host.settle();
    assertEquals(ERROR, cache().getItem(uri(1)).status);
    assertFalse(new File(path(1)).exists());
    assertEquals("ERROR", got.get(1));
    // FileDownloader is fed the next started intent by hand instead of through settle, so the test
    // decides when the download begins; start ids 90 and 91 only need to differ.
    FileDownloader d = Host.service(FileDownloader.class);
    pick(2, 12);
    d.onStartCommand(shadowOf(app).getNextStartedService(), 0, 90);
    // Waits until the server has sent the first bytes, so the item is mid-download.
    assertTrue(hit.await(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(DOWNLOADING, cache().getItem(uri(2)).status);
    // Group 13 on the downloading row is delivered by hand too; the server is released only
    // afterwards, and the item must end CANCELLED with no partial file.
    pick(2, 13);
    d.onStartCommand(shadowOf(app).getNextStartedService(), 0, 91);
    go.countDown();
    Host.settle();
    assertEquals(CANCELLED, cache().getItem(uri(2)).status);
    assertFalse(new File(path(2)).exists());
    // Without an active network, neither pick starts a service: the file of row 0 survives and
    // uri(1) stays ERROR.
    network(-1);
    pick(0, 19);
    pick(1, 12);
    assertNull(shadowOf(app).getNextStartedService());
    Host.settle();
    assertTrue(new File(path).exists());
    assertEquals(ERROR, cache().getItem(uri(1)).status);
  }

  @Test
  public void downloadAndPlayThenPlaybackGroups() throws Exception {
    boot();
    // Group 11 on row 0 plays from the local download through AudioService without streaming.
    // Group 14 on row 1 then plays through SoundboardService.
    pick(0, 11);
    Host.settle();
    AudioService a = Host.service(AudioService.class);
    assertTrue(a.isPlaying());
    assertFalse(a.isStreaming());
    assertEquals(uri(0), a.getCurrentItem().uri);
    pick(1, 14);
    Host.settle();
    // Advancing the main looper by 300 ms moves the playback position past 0.
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    Host.settle();
    SoundboardService s = Host.service(SoundboardService.class);
    assertTrue(s.getPosition() > 0);
    pick(1, 16);
    Host.settle();
    assertTrue(s.isPaused());
    // Once group 18 has run, both the stored value of 300 and the playback position are expected
    // to be 0, and group 17 leaves the player neither playing nor paused.
    cache().setItemValue(uri(1), 300);
    pick(1, 18);
    Host.settle();
    assertEquals(0, s.getPosition());
    assertEquals(0, cache().getItem(uri(1)).value);
    pick(1, 17);
    Host.settle();
    assertFalse(s.isPlaying() || s.isPaused());
  }

  @Test
  public void updaterRecordsDownloadForAnotherCacheFile() throws Exception {
    boot();
    AudioCacheService.registerCache("other.dat", new AudioCacheMap(9, null));
    // The download is picked while other.dat is current. The restart switches back to SHARED
    // before the download is recorded, so the entry must land in other.dat and not in SHARED.
    cache().switchCache("other.dat", false);
    pick(0, 12);
    screen.pause().stop().restart().start().resume();
    Host.settle();
    assertEquals(SHARED, cache().currentKey);
    assertFalse(cache().hasItem(uri(0)));
    AudioCacheMap m;
    try (InputStream in = app.openFileInput("other.dat")) {
      m = AudioCacheMap.readFrom(in);
    }
    assertTrue(m.isCached(uri(0)));
    assertEquals(DOWNLOADED, m.getStatus(uri(0)));
    assertEquals(100, new File(m.getPath(uri(0))).length());
    assertTrue(got.contains("DOWNLOADED"));
    // Both IntentServices must have run in the foreground with the same notification id.
    for (Class<? extends IntentService> c : List.of(AudioCacheSaver.class, AudioCacheUpdater.class)) {
      assertEquals(R.id.audio_cache_notification,
          shadowOf(Host.service(c)).getLastForegroundNotificationId());
    }
  }

  @Test
  public void syncOnReconnectUnpinsMissingFilesAndResumesQueuedOnlyWhenUnmetered() throws Exception {
    boot();
    pick(0, 12);
    Host.settle();
    // The two restart cycles run with the file present and must leave the item cached and
    // DOWNLOADED.
    for (int i = 0; i < 2; i++) {
      screen.pause().stop().restart().start().resume();
      Host.settle();
    }
    assertTrue(cache().isCached(uri(0)));
    assertEquals(DOWNLOADED, cache().getItem(uri(0)).status);
    pick(0, 14);
    Host.settle();
    // Playing the cached item through SoundboardService must not stream.
    assertFalse(Host.service(SoundboardService.class).isStreaming());
    // The file is deleted without telling the cache. The next restart must unpin the item, while
    // the QUEUED item stays queued until Wi-Fi is active and is then downloaded into ERROR.
    new File(path(0)).delete();
    cache().setItemStatus(uri(1), QUEUED);
    screen.pause().stop().restart().start().resume();
    Host.settle();
    assertFalse(cache().isCached(uri(0)));
    assertEquals(QUEUED, cache().getItem(uri(1)).status);
    network(ConnectivityManager.TYPE_WIFI);
    screen.pause().stop().restart().start().resume();
    Host.settle();
    assertEquals(ERROR, cache().getItem(uri(1)).status);
  }

  @Test
  public void aChangeMadeWhileASaveRunsIsSavedOnDestroy() throws Exception {
    boot();
    cache().saveCache(SHARED);
    // saveCache starts AudioCacheSaver, and its intent is handled by hand on a separately built
    // instance.
    Robolectric.buildService(AudioCacheSaver.class).create().get()
        .onHandleIntent(shadowOf(app).getNextStartedService());
    Thread.sleep(2);
    cache().setItemStatus(uri(2), PAUSED);
    Host.settle();
    // onDestroy must still write the PAUSED status that was set after that save.
    cache().onDestroy();
    Host.settle();
    try (InputStream in = app.openFileInput(SHARED)) {
      assertEquals(PAUSED, AudioCacheMap.readFrom(in).getStatus(uri(2)));
    }
  }

  @Test
  public void mapPastCapacityDeletesEldestFile() throws Exception {
    List<String> deleted = new ArrayList<>();
    // The listener receives the key, the path and a flag; the test records key plus flag, for
    // example "atrue".
    AudioCacheMap m = new AudioCacheMap(2, (k, p, ok) -> deleted.add(k + ok));
    File f = new File(app.getFilesDir(), "a");
    assertTrue(f.createNewFile());
    m.setPath("a", f.getPath());
    m.setStatus("b", READY);
    // A third key with 2 as the map's first argument evicts the eldest key "a" and deletes its
    // file.
    m.setDownloaded("c", true);
    assertFalse(f.exists());
    assertEquals(List.of("atrue"), deleted);
    assertEquals(Set.of("b", "c"), m.keySet());
  }
}
