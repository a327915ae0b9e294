/*
 * Opens the track-info dialog from a row's context menu and checks what it shows for asset files,
 * live streams and a remote file. setUp starts a local HTTP server that logs each requested path
 * and answers with a fixed comma-separated body and icy headers. It then saves a five-row playlist
 * pointing at that server before launching the activity, so the activity lists these rows. Each
 * lookup shows progress dialog 3, which must close before info dialog 2 or an error toast appears;
 * status and gate let a test change or hold the server's answer.
 */
package com.garvevik.dogwhining;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  final Application app = RuntimeEnvironment.getApplication();
  final List<String> asked = Collections.synchronizedList(new ArrayList<>());
  /**
   * Read on the server's thread, so a change made by the test is seen by the next request.
   */
  volatile int status = 200;
  /**
   * A latch with count 0 lets every request answer at once; a test swaps in a count-1 latch to
   * hold responses until it counts down.
   */
  volatile CountDownLatch gate = new CountDownLatch(0);
  HttpServer server;
  Audio94065 activity;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which is read back below to build the track URLs.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      asked.add(x.getRequestURI().getPath());
      try {
        gate.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      byte[] body = "<html><body>5,1,9,100,4,128,Night howl</body></html>".getBytes();
      x.getResponseHeaders().add("icy-br", "96");
      x.getResponseHeaders().add("icy-name", "Howl radio");
      x.sendResponseHeaders(status, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    String web = "http://127.0.0.1:" + server.getAddress().getPort();
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
    b.playlistId = "Audio94065/playlist_0";
    b.sourceClassName = Audio94065.class.getName();
    b.setTracks(new String[] {"whine_1.wav", "gone.wav", web + "/live", web + "/quiet", web + "/howl.mp3"},
        new String[] {"Soft whine", "Gone", "Howl FM", "Quiet FM", "Howl"},
        new String[] {"A dog whining softly.", "", "", "", ""},
        new String[] {"asset", "asset", "live", "live", "remote"});
    new Playlist.PlaylistStore(b.build()).save(app, "Audio94065_playlist.json");
    Host.start();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    activity = Robolectric.buildActivity(Audio94065.class, launch).setup().get();
    Host.settle();
  }

  @After
  public void tearDown() {
    // Releases any handler still waiting on the gate so the server can stop.
    gate.countDown();
    server.stop(0);
    DataSource.reset();
  }

  /**
   * Selects the row's group-6 context entry and returns the progress dialog, which must be showing
   * right after selection.
   */
  Dialog info(int row) {
    // Robolectric's showDialog prepares a dialog only when it creates it, so the old one goes first.
    activity.removeDialog(2);
    RecyclerView list = activity.findViewById(R.id.recycler);
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == 6) assertTrue(activity.onContextItemSelected(menu.getItem(i)));
    }
    Dialog progress = dialog(3);
    assertTrue(progress.isShowing());
    return progress;
  }

  Dialog dialog(int id) {
    return shadowOf(activity).getDialogById(id);
  }

  /**
   * Returns a view's text in the info dialog, or null when that view is hidden, after checking
   * that progress is gone and the info dialog is up.
   */
  String text(int id) {
    assertNull(dialog(3));
    assertTrue(dialog(2).isShowing());
    View v = dialog(2).findViewById(id);
    return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
  }

  @Test
  public void assetItems() {
    // gone.wav is not among the assets, so no dialog stays up and only the failure toast appears.
    info(1);
    Host.settle();
    assertNull(dialog(3));
    assertNull(dialog(2));
    assertEquals("Unable to get track info for Gone", ShadowToast.getTextOfLatestToast());
    // Mapping every asset descriptor to one key lets the metadata added here apply to whine_1.wav;
    // its bitrate 64000 is shown as 64 kbps, and the metadata title follows the row title after a
    // blank line.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Night whine");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
    info(0);
    Host.settle();
    assertEquals("Soft whine\n\nNight whine", text(R.id.title_text));
    assertTrue(text(R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
    assertEquals("A dog whining softly.", text(R.id.description_text));
  }

  @Test
  public void liveItems() {
    info(2);
    Host.settle();
    // The body 5,1,9,100,4,128,Night howl is shown as listeners 5, peak 9, maximum 100, unique 4,
    // bitrate 128 and title Night howl; the request goes to /7.html, not to the stream path.
    assertEquals("Howl FM\n\nNight howl", text(R.id.title_text));
    assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
        text(R.id.shoutcast_text));
    // A 404 leaves only the row title. Asking again with 200 still shows no stats, and the log
    // holds just two requests, so the failed stream is not fetched a second time.
    status = 404;
    info(3);
    Host.settle();
    assertEquals("Quiet FM", text(R.id.title_text));
    assertNull(text(R.id.shoutcast_text));
    status = 200;
    info(3);
    Host.settle();
    assertEquals("Quiet FM", text(R.id.title_text));
    assertNull(text(R.id.shoutcast_text));
    assertEquals(List.of("/7.html", "/7.html"), asked);
  }

  @Test
  public void remoteItem() {
    // Holding the gate keeps the request open while the progress dialog is cancelled; once
    // released, the late answer must open no dialog and show no toast.
    gate = new CountDownLatch(1);
    info(4).cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(dialog(3));
    gate.countDown();
    Host.settle();
    assertNull(dialog(2));
    assertNull(ShadowToast.getTextOfLatestToast());
    status = 404;
    info(4);
    Host.settle();
    assertNull(dialog(3));
    assertEquals("Unable to get track info for Howl", ShadowToast.getTextOfLatestToast());
    status = 200;
    info(4);
    Host.settle();
    // For a remote file the second title line comes from the icy-name header and the bitrate from
    // icy-br, 96 giving 96 kbps; every request went to the file's own path.
    assertEquals("Howl\n\nHowl radio", text(R.id.title_text));
    assertTrue(text(R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
    assertEquals(Set.of("/howl.mp3"), new HashSet<>(asked));
  }
}
