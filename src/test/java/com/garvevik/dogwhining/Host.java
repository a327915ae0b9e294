/*
 * Plays the system's part for Robolectric tests. It keeps one live controller per service class,
 * creates services on demand and delivers every started intent to them. It answers bindService
 * with the service's own binder, and runs AsyncTasks on one background thread it can count. start
 * must run before the activity is built, because the binds are wired there; settle is called after
 * each action.
 */
package com.garvevik.dogwhining;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: runs started services, connects binds to real binders, settles work. */
public final class Host {
  /**
   * Static, so services live on across tests until the next start destroys them.
   */
  private static final Map<Class<?>, ServiceController<?>> live = new HashMap<>();
  private static ExecutorService pool;
  /**
   * Counts AsyncTask runnables that are queued or running; settle waits for it to reach 0.
   */
  private static AtomicInteger tasks = new AtomicInteger();
  /**
   * Incremented for every start that settle delivers, and reset by start.
   */
  private static int startId;

  /** Prepares the host for one test; call before the activity starts. */
  public static void start() {
    // A new process: the services and the broadcast registrations of the last test go.
    for (ServiceController<?> ctl : live.values()) ctl.destroy();
    live.clear();
    // A null static instance makes the next getInstance build a new manager, which drops receivers
    // registered in earlier tests.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    Audio94065_PlaylistManager.setCurrentPlaylist(null);
    startId = 0;
    Application app = RuntimeEnvironment.getApplication();
    // bindService also records its intent as started: keep only real starts.
    Object si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    Starts starts = new Starts();
    // Entries already pending are copied over so none is lost.
    starts.addAll(ReflectionHelpers.getField(si, "startedServices"));
    ReflectionHelpers.setField(si, "startedServices", starts);
    // unbindService then does not call the connection's onServiceDisconnected.
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    String a = "com.garvevik.dogwhining.soundboard.action.";
    // bindService matches intents with filterEquals, so each action the app binds with needs its
    // own entry.
    bind(new Intent(a + "START", null, app, SoundboardService.class));
    bind(new Intent(a + "PLAY", null, app, SoundboardService.class));
    bind(new Intent("com.garvevik.dogwhining.AudioCache.action.START", null, app, AudioCacheService.class));
    // Every data source reports a duration of 500 ms, which PlaybackTest relies on when it runs
    // 600 ms to reach a track's end.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    if (pool != null) pool.shutdownNow();
    ExecutorService p = pool = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "AsyncTask");
      t.setDaemon(true);
      return t;
    });
    // The lambda captures the local n rather than the field, so a task finishing from an earlier
    // pool only changes its own counter.
    AtomicInteger n = tasks = new AtomicInteger();
    ShadowPausedAsyncTask.overrideExecutor(r -> {
      n.incrementAndGet();
      p.execute(() -> {
        try {
          r.run();
        } finally {
          // The decrement in finally keeps a throwing task from leaving settle waiting until its
          // timeout.
          n.decrementAndGet();
        }
      });
    });
  }

  /** Makes bindService of any intent filterEquals to this one connect to the live service. */
  public static void bind(Intent i) {
    // The service is created if needed, and onBind is called once per registered intent.
    Service s = controller(i.getComponent()).get();
    shadowOf(RuntimeEnvironment.getApplication())
        .setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), s.onBind(i));
  }

  /** The live instance of a service class, or null if the host has not created it. */
  public static <T extends Service> T service(Class<T> c) {
    ServiceController<?> ctl = live.get(c);
    return ctl == null ? null : c.cast(ctl.get());
  }

  /** Runs started services, loopers and AsyncTasks until quiet; false if still busy after 10 s. */
  public static boolean settle() {
    Application app = RuntimeEnvironment.getApplication();
    Looper main = Looper.getMainLooper();
    long end = System.currentTimeMillis() + 10_000;
    // Repeats until a whole pass finds nothing to do, because one step can cause another, for
    // example a started service posting a message that starts another service.
    for (boolean busy = true; busy; ) {
      if (System.currentTimeMillis() > end) return false;
      shadowOf(main).idle();
      busy = false;
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) {
        ServiceController<?> ctl = controller(i.getComponent());
        // An intent whose class cannot be resolved is reported and dropped.
        if (ctl == null) System.err.println("Host: no service for " + i);
        else ctl.withIntent(i).startCommand(0, ++startId);
      }
      for (Looper l : ShadowLooper.getAllLoopers()) {
        if (l != main) {
          // idle() blocks until l is empty, waiting for a message that is still running too.
          Thread t = new Thread(shadowOf(l)::idle, "Host.idle");
          t.setDaemon(true);
          t.start();
          try {
            // The join waits at most the time left, and at least 1 ms, because join(0) would wait
            // forever.
            t.join(Math.max(1, end - System.currentTimeMillis()));
          } catch (InterruptedException e) {
            return false;
          }
        }
      }
      // Polls every 5 ms while AsyncTasks are outstanding and time is left.
      for (; tasks.get() > 0 && System.currentTimeMillis() < end; busy = true) {
        LockSupport.parkNanos(5_000_000L);
      }
      // Work posted or started during this pass forces one more pass.
      busy |= !shadowOf(main).isIdle() || shadowOf(app).peekNextStartedService() != null;
    }
    return true;
  }

  private static ServiceController<?> controller(ComponentName cn) {
    Class<? extends Service> c;
    try {
      c = Class.forName(cn == null ? "" : cn.getClassName()).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      // A component name that does not resolve to a class gives null.
      return null;
    }
    ServiceController<?> ctl = live.get(c);
    // create() runs onCreate once, on first use of the class.
    if (ctl == null) live.put(c, ctl = Robolectric.buildService(c).create());
    return ctl;
  }

  /** ShadowInstrumentation's started-service list without the entries bindService adds. */
  private static final class Starts extends ArrayList<Object> {
    @Override public synchronized boolean add(Object o) {
      // Checks the call stack and drops the entry when ShadowInstrumentation.bindService is the
      // caller.
      for (StackTraceElement e : new Throwable().getStackTrace()) {
        if (e.getMethodName().equals("bindService")
            && e.getClassName().endsWith(".ShadowInstrumentation")) return false;
      }
      return super.add(o);
    }

    /**
     * remove(int) takes the same lock as add.
     */
    @Override public synchronized Object remove(int i) {
      return super.remove(i);
    }
  }
}
