package com.garvevik.dogwhining;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * A service to manage performing actions on playlists asynchronously, and to
 * provide feedback to other components on the status of playlists.
 * </p>
 * <p>
 * Playlists can be loaded, expanded and saved, and status broadcasts are
 * provided for these states; whether the load/expand/save process has
 * finished or been cancelled, or whether an error occurred.
 * </p>
 */
public class Audio94065_PlaylistManager extends IntentService {

    /**
     * This field is static, so the playlist outlives each service instance. Load and expand
     * replace it only on success.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A flag which is set by {@link #onStartCommand(Intent, int, int)} when
     * {@link #ACTION_CANCEL} is received by this IntentService.
     */
    private volatile boolean isCancelled;

    private static final String PLAYLIST_MANAGER_PACKAGE_NAME = "com.garvevik.dogwhining.Audio94065.PlaylistManager";

    /**
     * Prefix of the names of the intent extras.
     */
    private static final String EXTRA_PREFIX = "com.garvevik.dogwhining.PlaylistManager.extra.";

    /**
     * Loads a playlist from the file given in {@link #EXTRA_FILENAME}. When
     * done, {@link #BROADCAST_PLAYLIST_LOADED} or
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED} is sent, or
     * {@link #BROADCAST_ERROR} when the load failed or was cancelled.
     *
     * @see #BROADCAST_PLAYLIST_LOADED
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PACKAGE_NAME + ".action.LOAD";

    /**
     * Expands the current playlist into tracks, using the resource string
     * array ids passed in the files, titles, descriptions and track types
     * extras.
     *
     * @see #ACTION_SAVE
     */
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PACKAGE_NAME + ".action.EXPAND";

    /**
     * Saves the current playlist to the file given in {@link #EXTRA_FILENAME}.
     *
     * @see #ACTION_EXPAND
     */
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PACKAGE_NAME + ".action.SAVE";

    /**
     * Cancels any operation in progress and stops the playlist manager
     * service.
     */
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PACKAGE_NAME + ".action.CANCEL";

    /**
     * The resource string array id for the playlist's track files section,
     * used by {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * The resource string array id for the playlist's track titles section,
     * used by {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * The resource string array id for the playlist's track descriptions
     * section, used by {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    /**
     * The resource string array id for the playlist's track types section,
     * used by {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    /**
     * The path and name of the file which is to be used when loading or saving
     * a playlist.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * The maximum age in milliseconds of a playlist that is being loaded, which
     * when exceeded sets the load status to {@link PlaylistStatus#STALE}, or
     * zero to indicate no limit (default is
     * {@link #DEFAULT_MAX_AGE_MILLISECS}).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    /**
     * One day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * A flag which if set, saves a playlist to the file given in
     * {@link #EXTRA_FILENAME} after it is expanded and the
     * {@link #BROADCAST_PLAYLIST_EXPANDED} broadcast has been sent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_BROADCAST_PREFIX = PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.";

    /**
     * Sent after a playlist has been loaded and the load was not cancelled.
     * <p>
     * This broadcast is sent with {@link #EXTRA_FILENAME} containing the path
     * to the file that was loaded, and {@link #EXTRA_PLAYLIST_ID}.
     * </p>
     *
     * @see #BROADCAST_PLAYLIST_NOT_LOADED
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    /**
     * Sent when a load in response to {@link #ACTION_LOAD} finished without
     * producing a playlist.
     * <p>
     * This broadcast is sent with {@link #EXTRA_STATUS} reflecting the current
     * status, plus the path to the file that was supposed to be loaded (in
     * {@link #EXTRA_FILENAME}).
     * </p>
     *
     * @see #BROADCAST_PLAYLIST_LOADED
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX
            + "ERROR";

    public static final String EXTRA_STATUS = EXTRA_PREFIX
            + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";

    /**
     * Name of the preferences file that holds the status across service instances.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = PLAYLIST_MANAGER_PACKAGE_NAME;

    /**
     * Preferences key under which the current status is stored.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Every action and broadcast name begins with this string. Extras use the separate
     * EXTRA_PREFIX.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PACKAGE_NAME + ".";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio94065_PlaylistManager.ACTION_LOAD, null, context, Audio94065_PlaylistManager.class);
        loadIntent.putExtra(Audio94065_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 means no age limit, so a playlist loaded through this intent is never
        // reported as STALE.
        loadIntent.putExtra(Audio94065_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return loadIntent;
    }

    public Audio94065_PlaylistManager() {
        super("Audio94065_PlaylistManager");
    }

    /**
     * Every change is kept both in the volatile field, for this instance, and in preferences, so
     * that readStatus can report it to other components without a reference to the service.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        persistStatus(PREF_STATUS, st);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void persistStatus(String key,
                               PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(
                        key,
                        newStatus.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                prefEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*package*/static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*package*/static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*package*/static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /*package*/static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Broadcast manager used to send status updates.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is writing is left alone while the status is SAVING, so a save in progress
        // is not interrupted when the service stops. A read or write that is part of any other
        // operation is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.WRITING
                || playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.READING)) {
            playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (playlistExpander != null //
                && (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.WORKING //
                || playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.STARTED)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel request at once, before the intent is queued for
     * {@link #onHandleIntent(Intent)}.
     *
     * @see IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onHandleIntent one intent at a time on a worker thread, so a cancel
        // left in the queue would only be seen after the running load, expand or save had
        // finished. It is therefore acted on here, on the main thread, by setting the volatile
        // flags that the worker checks.
        if (intent != null && Audio94065_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel the operation in progress.
            isCancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels any store or expander that
            // is still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent actionIntent) {
        if (actionIntent != null) {
            final String action = actionIntent.getAction();
            if (Audio94065_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = actionIntent
                        .getStringExtra(Audio94065_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillisecs = actionIntent
                        .getLongExtra(Audio94065_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio94065_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing filename fails at once, without creating a store.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // The load counts as cancelled if any of three sources says so: the service
                    // flag, the store, or the expander. In that case no loaded or not-loaded
                    // broadcast is sent, even when a playlist was built.
                    if (isCancelled ||
                            (playlistStore != null
                                    && playlistStore
                                    .isCancelled())
                            || (playlistExpander != null
                            && playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The status extra carries whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (Audio94065_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = getCurrentPlaylist();
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before expanding, so every error broadcast for this expand
                // carries the id of the playlist that was current when it started.
                final String playlistStoreId = existingPlaylist.id;
                // All four resource extras must be present. A missing extra defaults to 0, and
                // getStringArray throws Resources.NotFoundException for id 0.
                final int filesResId = actionIntent.getIntExtra(Audio94065_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = actionIntent.getIntExtra(
                        Audio94065_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = actionIntent.getIntExtra(
                        Audio94065_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = actionIntent.getIntExtra(
                        Audio94065_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = actionIntent.getStringExtra(Audio94065_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterwards = !"".equals(filename) &&
                        actionIntent.getBooleanExtra(Audio94065_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist;
                // A cancel that arrived before this intent was handled skips the expansion
                // entirely.
                if (isCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    newPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                existingPlaylist.id,
                                existingPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // These settings are copied over so the expanded playlist keeps the
                            // options of the playlist it was built from.
                            expander.defaultTracksFolder = existingPlaylist.defaultTracksFolder;
                            expander.shuffleTracks = existingPlaylist.shuffleTracks;
                            expander.longPlaybackMode = existingPlaylist.longPlaybackMode;
                            expander.volumePercentage = existingPlaylist.volumePercentage;
                            newPlaylist = expander
                                    .expand(files, titles, descriptions, types)
                                    .toPlaylist();
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                }
                // A cancel raised while expanding takes priority over a result.
                if (playlistExpander != null
                        && playlistExpander
                        .isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistStoreId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    // The expanded broadcast goes out before any save, as
                    // EXTRA_SAVE_AFTER_EXPANDING documents. The status then moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    broadcastPlaylistExpanded(newPlaylist);
                    if (saveAfterwards) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistStoreId);
                }
            } else if (Audio94065_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = actionIntent
                        .getStringExtra(Audio94065_PlaylistManager.EXTRA_FILENAME);

                // If no playlist is current, or the filename is null or empty, this ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (Audio94065_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(
            final String filename, final long maxAge) {
        // The store is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled()
                        && playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.COMPLETE) {
                    // The age is measured from currentTime, which is taken before load, so the
                    // time spent reading the file does not count. For example, with the default
                    // maximum of 86400000 and a playlist written 90000000 ms earlier, the status
                    // becomes STALE.
                    long playlistAge = currentTime - playlistStore.timestamp;
                    // A maximum of zero or less disables the age check. A timestamp in the future
                    // gives a negative age, which counts as STALE.
                    if (maxAge <= 0
                            || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exError) {
                exError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces any earlier one, so a later cancel reaches this save.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException exError) {
                exError.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Audio94065_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see the new playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(
                    EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Audio94065_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before receivers are notified.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio94065_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio94065_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the volatile status field that the load just set.
        intent.putExtra(Audio94065_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(
                EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and id extras are added only when they are non-null, so receivers must handle
     * their absence. EXTRA_STATUS holds the enum constant name.
     */
    private void broadcastError(String filename, String playlistStoreId) {
        final Intent intent = new Intent();
        intent.setAction(Audio94065_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio94065_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(
                    EXTRA_FILENAME, filename);
        }
        if (playlistStoreId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistStoreId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
