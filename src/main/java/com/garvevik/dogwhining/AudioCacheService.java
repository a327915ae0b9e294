/*
 * Keeps an in-memory map of audio items keyed by source URL, hands downloading, saving, loading
 * and updating to other services started by intent, and relays their results to the app as local
 * broadcasts. Callers reach it through the AudioCacheApi methods when bound, or through actions in
 * onStartCommand. download() starts FileDownloader under a foreground notification, and
 * FileDownloaderReceiver moves the item's status and the pending-URL set along as broadcasts
 * arrive. onDownloadFinished counts finished downloads down and saves once the last one ends. Maps
 * are shared through a static registry keyed by cache filename, with currentKey naming the one in
 * use; savingFilename and loadingFilename stop a second job for the same name. onCreate must
 * register the receivers before any worker broadcast can be handled, and onDestroy unregisters
 * them before its final save.
 */
package com.garvevik.dogwhining;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through LocalBinder and call the AudioCacheApi methods on it
 * directly, while started clients send actions that onStartCommand maps onto the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    public AudioCacheService() {
    }

    /**
     * Capacity handed to every map this service creates: the field initializer, onCreate and
     * switchCache all pass 1024.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Static, so every instance of the service and any caller of the static getCache see the same
     * maps. It stays null until the first registerCache call with a non-empty filename.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Filename of the map in use. It is empty until switchCache sets it. SAVE_CACHE and LOAD_CACHE
     * fall back to it when no filename is sent, download() stamps it on each request, and
     * FileDownloaderReceiver compares it to the filename a broadcast carries.
     */
    String currentKey = "";
    /**
     * Filename of the save in flight, or "" when none. startSaver refuses to start a second save
     * under the same name, and only saver results carrying this name are acted on.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or "" when none. loadCache skips a request for this name,
     * and loader CANCELLED, FILE_NOT_FOUND and ERROR results count only when their filename
     * matches it.
     */
    private String loadingFilename;
    /**
     * When non-empty, any saver result (saved, cancelled or error) starts loadCache for this
     * filename and then clears it. loadCache also clears it when it starts that same load
     * directly.
     */
    private String pendingLoadFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set to the current time on every status change and on every load handled by the loader
     * receiver. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moves only on a confirmed save. Example: a change at 1000 ms, a save started at 1200 ms, a
     * further change at 1300 ms, then SAVED arrives. lastSaveTime becomes 1200, which is below
     * 1300, so saveIfChanged will save again.
     */
    private long lastSaveTime;
    /**
     * Recorded by startSaver when it starts the saver service. The saver receiver copies it into
     * lastSaveTime, never the time the result arrived.
     */
    private long saveStartTime;
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads started under the foreground notification and not yet finished.
     * startDownloadForeground raises it and onDownloadFinished lowers it, floored at 0.
     */
    private int activeDownloads;

    /**
     * Each call reposts the same notification id, so all running downloads share one notification.
     * The count still rises per call, so foreground ends only after the last download finishes.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Optional extra receiver of status changes. It is called after the broadcast, and only when
     * non-null.
     */
    private StatusListener listener;

    /**
     * Given to every map this service creates or adopts. On success it broadcasts DELETED; on
     * failure it broadcasts ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set when it is
     * passed here. onCreate replaces this map only when it is null or the EMPTY instance.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Stamping lastChangeTime here is what makes hasUnsavedChanges true after any status change.
     * The change is then broadcast as STATUS_CHANGE and forwarded to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * The key goes out as FROM_URI and the file path as TO_PATH. Because LocalBroadcastManager is
     * used, only receivers registered in this process get it.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.dogwhining.extra.FROM_URI", key);
        intent.putExtra("com.garvevik.dogwhining.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passes a finished download that belongs to a map other than the current one to the
     * AudioCacheUpdater service. Nothing happens unless filename, key and path are all non-empty.
     */
    private void startSetDownloaded(String filename, String key, String path, Intent srcIntent) {
        if (filename != null && !filename.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.garvevik.dogwhining.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // All extras of the downloader's broadcast are copied first, so values such as
            // AUTOPLAY and AUTOPLAY_INTENT reach the updater. The three puts below come after, so
            // their values replace any copied ones with the same keys.
            if (srcIntent != null) {
                Bundle bundle = srcIntent.getExtras();
                intent.putExtras(bundle);
            }
            intent.putExtra("com.garvevik.dogwhining.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.garvevik.dogwhining.extra.KEY", key);
            intent.putExtra("com.garvevik.dogwhining.extra.PATH", path);
            // ContextCompat uses startForegroundService on API 26 and above, and plain
            // startService below that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Passing a null map removes the entry for that filename. An empty or null filename is
     * ignored. The registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the boolean "notfound_" + filename from the private preferences file
     * "AudioCacheService", defaulting to false. filename must not be null, since its length is
     * read before any check; an empty name returns false.
     */
    static boolean wasNotFound(Context ctx, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * Sets the flag that wasNotFound reads to true. apply() writes to disk in the background, but
     * the in-memory preferences show the new value at once.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, because the saver is given
     * only the filename. A save for the same name as the one in flight is skipped. A different
     * name replaces savingFilename, so results for the earlier save no longer match and are
     * ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.garvevik.dogwhining.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when
     * nothing is registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0
                && (caches != null)
                ? caches.get(filename)
                : null);
    }

    /**
     * Every bind gets a new LocalBinder wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the notification channel, the map and the four local receivers. The channel id
     * "audio_cache" must match the one getNotificationBuilder uses, or notifications on API 26 and
     * above have no channel.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the notification channel with the system
            notificationManager.createNotificationChannel(channel);
        }
        // A map set up before onCreate is kept. Only a missing map or the shared EMPTY instance is
        // replaced. Either way the status listener is attached next, so later status changes are
        // stamped and broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        cache.statusListener = statusListener;
        // Listens for downloader progress, completion, cancellation and errors. The null checks
        // keep a second pass from registering a receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.dogwhining.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.dogwhining.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.dogwhining.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.dogwhining.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.dogwhining.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Listens for saver results. savingFilename starts as "" here, so the first startSaver
        // call for any name is allowed.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.dogwhining.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.dogwhining.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.dogwhining.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        // Listens for loader results, including FILE_NOT_FOUND. loadingFilename starts as "" here,
        // so the first loadCache call for any name is allowed.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.dogwhining.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.dogwhining.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.dogwhining.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.dogwhining.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Listens for updater results about downloads that belong to maps other than the current
        // one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.dogwhining.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.dogwhining.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.dogwhining.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Saves the current map under the given filename, which need not be currentKey.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Receivers are unregistered before the final saveIfChanged, so that save's result is never
     * handled by this instance. The listeners are then detached, so a map still held in the static
     * registry no longer calls back into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only start the service and change nothing else. SAVE_CACHE and LOAD_CACHE
     * fall back to currentKey when FILENAME is missing or empty. START_NOT_STICKY means the system
     * does not recreate the service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.garvevik.dogwhining.AudioCache.action.START")) {
        } else if (action.equals("com.garvevik.dogwhining.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.dogwhining.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed after the last
            // confirmed save started. Example: lastChangeTime 500 and lastSaveTime 500 means no
            // save, while lastChangeTime 501 means a save.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.garvevik.dogwhining.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.garvevik.dogwhining.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.dogwhining.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            loadCache(filename);
        } else if (action.equals("com.garvevik.dogwhining.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garvevik.dogwhining.AudioCache.action.DOWNLOAD")) {
            PendingIntent autoplayIntent = (PendingIntent)
                    intent.getParcelableExtra("com.garvevik.dogwhining.extra.AUTOPLAY_INTENT");
            download(
                    intent.getStringExtra("com.garvevik.dogwhining.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garvevik.dogwhining.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garvevik.dogwhining.extra.AUTOPLAY", false),
                    autoplayIntent
            );
        } else if (action.equals("com.garvevik.dogwhining.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.garvevik.dogwhining.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Sent by download() when the file for the URL is already on disk and overwrite is off.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.dogwhining.extra.FROM_URI", fromUrl);
        intent.putExtra("com.garvevik.dogwhining.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * URLs this service is tracking through to a finish. It is reset to null when the last one is
     * removed, so every reader goes through isPending, which checks for null.
     */
    private Set<String> pendingUrls;

    /**
     * isCurrent is true when the broadcast names currentKey as its cache filename. Other
     * broadcasts are still handled when their URL is an item of the current map, so a download
     * requested under an earlier map still updates the current one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.garvevik.dogwhining.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentKey);
            if ("com.garvevik.dogwhining.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.garvevik.dogwhining.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && (isCurrent || cache.contains(fromUrl))) {
                    String toPath = intent.getStringExtra("com.garvevik.dogwhining.extra.TO_PATH");
                    cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUrl);
                    broadcastDownloading(fromUrl, toPath);
                }
            } else if ("com.garvevik.dogwhining.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.garvevik.dogwhining.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // The item is marked downloaded before its status changes, so whatever listens
                    // to the status already sees the new downloaded flag.
                    if (isCurrent || cache.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.garvevik.dogwhining.extra.TO_PATH");
                        cache.setDownloaded(fromUrl, true);
                        cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.garvevik.dogwhining.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent)
                                    intent.getParcelableExtra("com.garvevik.dogwhining.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Taken before removePendingUrl, because that call would make isPending
                        // false. Only tracked downloads, or ones for the current map, lower the
                        // foreground count.
                        boolean finishDownload = isCurrent || isPending(fromUrl);
                        removePendingUrl(fromUrl);
                        broadcastDownloaded(fromUrl, toPath);
                        if (finishDownload) {
                            onDownloadFinished();
                        }
                    }
                    // Runs whether or not the branch above ran, so a URL that is in the current
                    // map but was downloaded for another filename updates both maps.
                    if (!isCurrent) { // let the updater decide what to do here
                        String toPath = intent.getStringExtra("com.garvevik.dogwhining.extra.TO_PATH");
                        startSetDownloaded(filename, fromUrl, toPath, intent);
                    }
                }
            } else if ("com.garvevik.dogwhining.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The shared notification shows the last path segment of TO_PATH and the byte
                // progress. Both byte counts default to 0 when absent and are cast to int for
                // setProgress.
                String fromUrl = intent.getStringExtra("com.garvevik.dogwhining.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && (isCurrent || cache.contains(fromUrl))) {
                    long bytesDownloaded =
                            intent.getLongExtra("com.garvevik.dogwhining.extra.PROGRESS_BYTES", 0);
                    long bytesTotal =
                            intent.getLongExtra("com.garvevik.dogwhining.extra.TOTAL_BYTES", 0);
                    String msg = "";
                    String toPath = intent.getStringExtra("com.garvevik.dogwhining.extra.TO_PATH");
                    if (toPath != null)
                        msg = getFileName(toPath);
                    getNotificationBuilder().setContentText(msg);
                    Notification notification = getNotificationBuilder()
                            .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.garvevik.dogwhining.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.garvevik.dogwhining.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && (isCurrent || cache.contains(fromUrl))) {
                    // The status is set for any matching URL, but the foreground count drops only
                    // for tracked or current downloads, the same rule as for DOWNLOADED.
                    cache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fromUrl)) {
                        removePendingUrl(fromUrl);
                        onDownloadFinished();
                    }
                }
            } else if ("com.garvevik.dogwhining.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.garvevik.dogwhining.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && (isCurrent || cache.contains(fromUrl))) {
                    cache.setStatus(fromUrl, CacheItem.Status.ERROR);
                    // A downloader message is sent in ERROR_MESSAGE, with the URL in FILE. Without
                    // one, broadcastError sends FILE as an empty string.
                    String message = intent.getStringExtra("com.garvevik.dogwhining.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.garvevik.dogwhining.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.garvevik.dogwhining.extra.FILE", fromUrl);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Settled after the error broadcast, by the same rule as CANCELLED, so a
                    // failed download still releases the foreground notification.
                    if (isCurrent || isPending(fromUrl)) {
                        removePendingUrl(fromUrl);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'.
     * Examples: "/data/a/b.mp3" gives "b.mp3", "C:\x\y.ogg" gives "y.ogg", "song.mp3" is returned
     * whole, and null gives "".
     */
    private static String getFileName(String s) {
        String result = "";
        if (s != null) {
            result = s;
            int lastIndexOfSlash = s.lastIndexOf('/');
            if (lastIndexOfSlash < 0) {
                lastIndexOfSlash = s.lastIndexOf('\\');
            }
            if (lastIndexOfSlash >= 0)
                result = s.substring(lastIndexOfSlash + 1);
        }
        return result;
    }

    private void broadcastDownloading(String fromUrl, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.dogwhining.extra.FROM_URI", fromUrl);
        intent.putExtra("com.garvevik.dogwhining.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so text and progress set on it carry into the next build. download()
     * resets the text to "" for that reason. The ongoing and alert-once settings keep the frequent
     * progress updates from sounding again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sent both for current-map downloads and after the updater confirms a download for another
     * map.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.dogwhining.extra.FROM_URI", fromUrl);
        intent.putExtra("com.garvevik.dogwhining.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * With no map registered under filename, a new empty map is registered and a load is started
     * for it. With one registered, the listeners are attached to it and, when merge is set, the
     * current map's items are merged into it. currentKey is set last, but the loader's LOADED
     * broadcast is handled later on the main thread, so by then it already matches.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, cache);
            loadCache(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && cache != null) {
                if (newCache != cache) {
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }
        currentKey = filename;
    }

    /**
     * The in-flight guard keeps a repeat request from starting a second loader. The loader is
     * started with plain startService, not as a foreground service.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvevik.dogwhining.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * The set is created lazily and does not keep duplicates, so adding a URL twice leaves one
     * entry.
     */
    private void addPendingUrl(String fromUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUrl);
    }

    /**
     * Removing an absent URL is harmless.
     */
    private void removePendingUrl(String fromUrl) {
        if (pendingUrls != null) {
            pendingUrls.remove(fromUrl);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Folds the map registered under another filename into the current one. Example: with
     * currentKey "b" and filename "a", the map for "a" receives "b"'s items, becomes current and
     * is registered as "b"; the file "a" in app-private storage is deleted in the background; "a"
     * is flagged not found; and its registry entry is dropped. Returns false when filename is
     * currentKey, is empty, or has no registered map.
     */
    boolean mergeAndDelete(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0
                && !filename.equals(currentKey)) {
            AudioCacheMap otherCache = AudioCacheService.getCache(filename);
            if (otherCache != null) {
                result = true;
                if (otherCache != null) {
                    otherCache.deleteListener = deleteListener;
                    otherCache.statusListener = statusListener;
                    if (otherCache != cache && cache != null)
                        otherCache.merge(cache);
                    cache = otherCache;
                    AudioCacheService.registerCache(currentKey, cache);
                }
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                        }
                    });
                    task.execute(path);
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && caches != null)
                    caches.remove(filename);
            }
        }
        return result;
    }

    /**
     * Example: with two downloads running, the first finish leaves 1 and changes nothing else. The
     * second reaches 0, starts a save if anything changed, and removes the notification along with
     * foreground state. A finish with no matching start is floored back to 0.
     */
    private void onDownloadFinished() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Results for any filename other than savingFilename are ignored. Every matching outcome
     * clears savingFilename before loadCache runs for pendingLoadFilename, and loadCache has its
     * own in-flight guard.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.dogwhining.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.dogwhining.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime, to the time the save started.
                    // Cancelled and failed saves leave changes flagged as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.garvevik.dogwhining.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.dogwhining.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.garvevik.dogwhining.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.dogwhining.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    savingFilename = "";
                    broadcastError();
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Tells the app that the save under filename finished.
     */
    void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.dogwhining.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for saver, loader and downloader failures alike, so a receiver cannot tell from this
     * broadcast alone which job failed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.dogwhining.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a file delete fails. The key goes in FILE and the localized text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUrl, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.dogwhining.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvevik.dogwhining.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain LOADED result is acted on only while its filename is still currentKey, so a load for
     * a key the service has since switched away from is ignored. A LOADED result flagged
     * MERGE_AND_DELETE goes to mergeAndDelete instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.dogwhining.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.dogwhining.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.garvevik.dogwhining.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey)) {
                        // loadingFilename is cleared only after switchCache. If no map is
                        // registered under filename, switchCache's call to loadCache therefore
                        // meets the in-flight guard and does not start a second load.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.garvevik.dogwhining.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.dogwhining.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.garvevik.dogwhining.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.dogwhining.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.garvevik.dogwhining.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is only flagged, so wasNotFound
                // returns true for it later; nothing is broadcast and loadingFilename is left
                // unchanged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.garvevik.dogwhining.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.dogwhining.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.garvevik.dogwhining.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.dogwhining.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.dogwhining.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the updater's results for downloads that belong to maps other than the current one.
     * Only SAVED is passed on to the app; CANCELLED and ERROR only settle the pending count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.dogwhining.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.garvevik.dogwhining.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.garvevik.dogwhining.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.garvevik.dogwhining.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = (PendingIntent)
                                intent.getParcelableExtra("com.garvevik.dogwhining.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. A tracked URL also leaves the
                    // pending set and lowers the foreground count.
                    boolean isPending = isPending(fromUrl);
                    if (isPending) {
                        removePendingUrl(fromUrl);
                        broadcastDownloaded(fromUrl, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            } else if ("com.garvevik.dogwhining.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.garvevik.dogwhining.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        removePendingUrl(fromUrl);
                        onDownloadFinished();
                    }
                }
            } else if ("com.garvevik.dogwhining.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.garvevik.dogwhining.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        removePendingUrl(fromUrl);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Saves under currentKey. When currentKey is empty, startSaver does nothing, so changes stay
     * flagged as unsaved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentKey, cache);
        }
    }

    /**
     * Timestamps are in milliseconds, so a change stamped in the same millisecond as the save
     * start counts as saved. lastSaveTime is the time the confirmed save started, so changes made
     * while a save ran still count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status value) {
        // Like the other item setters below, it does nothing once onDestroy has cleared the map.
        if (cache != null)
            cache.setStatus(key, value);
    }

    @Override
    public final void setItemStatusAt(String key, int position, CacheItem.Status value) {
        if (cache != null)
            cache.setStatusAt(key, position, value);
    }

    @Override
    public final void setItemValue(String key, int value) {
        if (cache != null)
            cache.setValue(key, value);
    }

    @Override
    public final void setItemDownloaded(String key, boolean value) {
        if (cache != null) {
            cache.setDownloaded(key, value);
        }
    }

    /**
     * Returns true when the URL is already pending, already on disk (unless overwrite is set), or
     * a download was started. Returns false for an empty URL, with no map, or when offline. Each
     * download started adds to activeDownloads.
     */
    @Override
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay,
                            PendingIntent completionIntent) {
        // Checked first, so a repeat call while the URL is still downloading returns true without
        // starting another download or notification.
        if (isPending(fromUrl))
            return true;
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // A URL the map marks as cached, but whose file is no longer on disk, falls through to
            // a fresh download.
            if (!overwrite && cache.isCached(fromUrl)) {
                String cachedPath = cache.getPath(fromUrl);
                if ((new File(cachedPath)).exists()) {
                    cache.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, cachedPath);
                    return true;
                }
            }
            // With no connection, false is returned and the item's status is left as it was.
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(fromUrl, CacheItem.Status.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The path is generated and stored on the item before the request is built, and
                // TO_PATH is read back from the map.
                final String toPath = cache.generatePath(fromUrl);
                cache.setPath(fromUrl, toPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garvevik.dogwhining.extra.FROM_URI", fromUrl);
                intent.putExtra("com.garvevik.dogwhining.extra.TO_PATH", cache.getPath(fromUrl));
                intent.putExtra("com.garvevik.dogwhining.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garvevik.dogwhining.extra.AUTOPLAY", autoplay);
                // Stamping currentKey on the request lets FileDownloaderReceiver tell later
                // whether the result belongs to the current map, even after a switch.
                intent.putExtra("com.garvevik.dogwhining.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.garvevik.dogwhining.extra.TIMESTAMP", System.currentTimeMillis());
                if (completionIntent != null)
                    intent.putExtra("com.garvevik.dogwhining.extra.AUTOPLAY_INTENT", completionIntent);
                intent.putExtra("com.garvevik.dogwhining.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garvevik.dogwhining.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground starts before the downloader is started and before the URL becomes
                // pending, so the downloader's broadcasts find both the count and the pending
                // entry already in place.
                startDownloadForeground(notification);
                startService(intent);
                addPendingUrl(fromUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Proceeds only when connected and the key is cached, and then returns true even if the path
     * is empty and nothing is deleted. An existing file is deleted in the background and reported
     * by broadcast. A missing file only resets the item to not downloaded and READY, without a
     * broadcast.
     */
    @Override
    public final boolean delete(final String key) {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0
                && ConnectivityChecker.isConnected() && cache.isCached(key)) {
            result = true;
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                // The callback can run after onDestroy has cleared the map, so the
                                // map is checked again here.
                                if (cache != null) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                }
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
        }
        return result;
    }

    @Override
    public final boolean isCached(String key) {
        // Each getter below returns a fixed default (false, "" or CacheItem.empty()) once the map
        // is gone, rather than reading a null map.
        boolean result = false;
        if (cache != null)
            result = cache.isCached(key);
        return result;
    }

    @Override
    public final String getItemPath(String key) {
        String result = "";
        if (cache != null)
            result = cache.getPath(key);
        return result;
    }

    @Override
    public final String getItemFileName(String key) {
        String result = "";
        if (cache != null)
            result = cache.getFileName(key);
        return result;
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null)
            result = cache.getDirectory();
        return result;
    }

    @Override
    public final boolean hasItem(String key) {
        boolean result = false;
        if (cache != null)
            result = cache.contains(key);
        return result;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean downloadItem(String fromUrl) {
        // Downloads without overwrite, without autoplay and without a completion intent.
        return download(fromUrl, false, false, null);
    }

    /**
     * The status goes out as its enum name string in STATUS and the key in FILE.
     */
    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.dogwhining.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.dogwhining.extra.STATUS", status.name());
        intent.putExtra("com.garvevik.dogwhining.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe with a null URL or an empty set: both give false.
     */
    final boolean isPending(String fromUrl) {
        return pendingUrls != null && fromUrl != null
                && pendingUrls.contains(fromUrl);
    }
}
