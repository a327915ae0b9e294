/*
 * Robolectric tests of playback, driven through the screen. Each test launches the activity
 * through Host, then taps rows, clicks transport buttons or menu items and advances time. It
 * checks SoundboardService state, the shadow MediaPlayer's state and which row is activated. Host
 * gives every track 500 ms, so run(600) lets a track end.
 */
package com.garvevik.dogwhining;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class PlaybackTest {
  private ActivityController<Audio94065> ctl;
  /**
   * Taken after the first settle, once the screen's binds have created the service.
   */
  private SoundboardService svc;

  @Before
  public void setUp() {
    Host.start();
    Context c = RuntimeEnvironment.getApplication();
    Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    ctl = Robolectric.buildActivity(Audio94065.class, i).setup();
    Host.settle();
    svc = Host.service(SoundboardService.class);
  }

  private RecyclerView list() {
    View d = ctl.get().getWindow().getDecorView();
    d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    d.layout(0, 0, 480, 800);
    return ctl.get().findViewById(R.id.recycler);
  }

  private void run(int ms) {
    // Advances the main clock by ms and then requires that all work settles.
    ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    assertTrue(Host.settle());
  }

  private void tap(int row) {
    list().getChildAt(row).performClick();
    run(0);
  }

  private void click(int id) {
    ctl.get().findViewById(id).performClick();
    run(0);
  }

  private MediaPlayer player() {
    // Reads the private player field by reflection; it is null after a stop.
    return ReflectionHelpers.getField(svc, "player");
  }

  /**
   * Checks the playlist index, the current item, the playing flag and the shadow player state. It
   * also checks that only the row at index is activated.
   */
  private void assertAt(int index, boolean playing) {
    assertEquals(index, svc.getPlaylist().getCurrentIndex());
    assertEquals(svc.getPlaylist().getItem(index), svc.getCurrentItem());
    assertEquals(playing, svc.isPlaying());
    if (playing) assertEquals(State.STARTED, shadowOf(player()).getState());
    RecyclerView l = list();
    for (int r = 0; r < l.getChildCount(); r++) {
      assertEquals("row " + r, r == index, l.getChildAt(r).isActivated());
    }
  }

  @Test
  public void tapRowAndTransportButtonsDriveTheService() {
    // Before anything is played there is no track and the title reads "No track".
    assertFalse(svc.hasTrack());
    assertEquals("No track", svc.getTrackTitle());
    // Play with no current track starts at index 0.
    click(R.id.play);
    assertAt(0, true);
    assertEquals("Soft whine", svc.getTrackTitle());
    tap(1);
    assertAt(1, true);
    assertEquals("Long whine", svc.getTrackTitle());
    assertFalse(svc.isStreaming());
    MediaPlayer p = player();
    run(200);
    click(R.id.pause);
    assertTrue(svc.isPaused());
    assertFalse(svc.isPlaying());
    assertEquals(State.PAUSED, shadowOf(p).getState());
    int at = svc.getPosition();
    // The position after 200 ms of playback is expected to fall between 200 and 400, which leaves
    // room for settle time.
    assertTrue(at >= 200 && at < 400);
    run(200);
    click(R.id.play);
    // Resuming keeps the same player and continues close to the paused position, even though
    // another 200 ms has passed.
    assertSame(p, player());
    assertAt(1, true);
    assertTrue(svc.getPosition() >= at && svc.getPosition() < at + 200);
    click(R.id.stop);
    assertFalse(svc.isPlaying());
    assertFalse(svc.isPaused());
    assertNull(player());
    assertEquals(-1, svc.getPosition());
    // Stop releases the player: the field becomes null, the old shadow reaches END and the
    // position reads -1.
    assertEquals(State.END, shadowOf(p).getState());
    // Next after a stop moves from index 1 to 2 and plays. At the last index next stays at 2, and
    // prev at index 0 stays at 0.
    click(R.id.next);
    assertAt(2, true);
    click(R.id.next);
    assertAt(2, true);
    click(R.id.prev);
    assertAt(1, true);
    click(R.id.prev);
    click(R.id.prev);
    assertAt(0, true);
    MenuBuilder menu = new MenuBuilder(ctl.get());
    ctl.get().onCreateOptionsMenu(menu);
    // The stop item in the options menu stops playback just like the button.
    assertTrue(ctl.get().onOptionsItemSelected(menu.findItem(R.id.stop)));
    run(0);
    assertFalse(svc.isPlaying());
    assertNull(player());
  }

  @Test
  public void repeatModeDecidesWhatFollowsTheEndOfATrack() {
    // The repeat indicator cycles ONE_TRACK, ALL_TRACKS, OFF.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, svc.getRepeatMode());
    tap(0);
    MediaPlayer p = player();
    // After 600 ms the 500 ms track has ended, and ONE_TRACK replays index 0 on a new player.
    run(600);
    assertNotSame(p, player());
    assertAt(0, true);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
    tap(2);
    run(600);
    // With ALL_TRACKS, the end of the last track, index 2, wraps to index 0.
    assertAt(0, true);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, svc.getRepeatMode());
    tap(1);
    run(600);
    assertAt(2, true);
    run(600);
    // With OFF playback moves from 1 to 2, and after the last track ends it stops with no player
    // left.
    assertAt(2, false);
    assertNull(player());
  }

  @Test
  public void remoteItemStreamsAndMissingAssetShowsError() {
    Playlist pl = svc.getPlaylist();
    String uri = "http://127.0.0.1:9/remote.mp3";
    pl.items.add(new AudioItem("Remote", uri, "", AudioItem.Source.REMOTE));
    pl.items.add(new AudioItem("Ghost", "ghost.wav", "", AudioItem.Source.ASSET));
    // The adapter must be told about the change so that rows 3 and 4 exist for tap.
    list().getAdapter().notifyDataSetChanged();
    tap(3);
    assertAt(3, true);
    assertTrue(svc.isStreaming());
    // Only the player's data source is checked for the remote item.
    assertEquals(DataSource.toDataSource(uri), shadowOf(player()).getDataSource());
    tap(4);
    assertFalse(svc.isPlaying());
    assertNull(player());
    TextView status = ctl.get().findViewById(R.id.track_title);
    // An asset item with no file stops playback and puts the error text in the title view.
    assertEquals("Unable to play Ghost", status.getText().toString());
  }

  @Test
  public void leavingTheScreenStopsPlaybackButARotationDoesNot() {
    tap(0);
    // Leaving the screen stops playback, and so does a pause without a rotation.
    ctl.userLeaving();
    run(0);
    assertFalse(svc.isPlaying());
    tap(0);
    ctl.pause();
    run(0);
    assertFalse(svc.isPlaying());
    ctl.resume();
    tap(0);
    shadowOf(ctl.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    // Recreating the screen after a rotation keeps row 0 playing, and the pause that follows still
    // leaves it playing. Only stop and destroy end playback.
    ctl.recreate();
    run(0);
    assertAt(0, true);
    shadowOf(ctl.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
    ctl.pause();
    run(0);
    assertTrue(svc.isPlaying());
    ctl.stop().destroy();
    run(0);
    assertFalse(svc.isPlaying());
  }

  @Test
  public void loadedPlaylistGoesOnlyToTheServiceWithTheSamePlaylist() {
    Playlist own = svc.getPlaylist();
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(ctl.get());
    b.playlistId = own.playlistId;
    b.sourceClassName = own.sourceClassName;
    b.setTracks(new String[] {"whine_1.wav"}, new String[] {"New"}, new String[0], new String[0]);
    Playlist same = b.build();
    b.playlistId = "other";
    // A playlist whose id differs from the service's playlist is ignored; one with the same id and
    // source class replaces it. The builder was built once as same before its id was changed.
    AudioService.onPlaylistLoaded(b.build());
    run(0);
    assertSame(own, svc.getPlaylist());
    AudioService.onPlaylistLoaded(same);
    run(0);
    assertSame(same, svc.getPlaylist());
  }
}
