/*
 * Runs as an IntentService and handles three kinds of request on its worker thread: load a
 * playlist from a file, expand the shared current playlist with tracks from four resource string
 * arrays, and save the current playlist to a path. Each step records a LoadStatus in a volatile
 * field and also in private shared preferences under "STATUS", which getStatus and the is* helpers
 * read from other components. Results go out as local broadcasts carrying filename, playlist id
 * and status extras. A loaded or expanded playlist becomes the static current playlist and is also
 * passed to AudioService. A CANCEL intent acts in onStartCommand on the main thread by setting a
 * flag and cancelling any active loader or expander, and onHandleIntent checks for this once the
 * work returns.
 */
package com.melnolia.babycry.sound;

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
 * Background service that loads a playlist from a file, expands the current playlist from resource arrays
 * and saves playlists. Progress is reported through local broadcasts and a stored status.
 */
public class Audioplayer_1582133137_2b7d65dcb3_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is set when a load or expansion is
     * broadcast and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, never reset, so every later LOAD or EXPAND handled by this instance
     * is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The broadcast helpers read this field for EXTRA_STATUS, and onDestroy checks it so that it
     * does not cancel the loader during a save.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1582133137_2b7d65dcb3_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1582133137_2b7d65dcb3_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Abort a load that is still in progress, unless a save is under way.
        if (status != LoadStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                // A loader is cancelled by writing its state field directly, whereas the expander
                // below has its own cancel() method.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Abort an expansion that is still in progress.
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy, which lets a cancel
        // reach work that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // super still queues the intent, so CANCEL also arrives in onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is 86,400,000 ms (one day). createLoadIntent
                // always passes 0, which turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // Up to 1 day old
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // This check comes after the load has returned, so a cancel that arrived during
                // the load replaces any result with a CANCELLED_LOADING error broadcast.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename);
                    return;
                }
                // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the not-loaded
                // broadcast carries the status, so receivers can tell which one it was.
                if (playlist != null) {
                    playlistReady(playlist, filename);
                }
                else {
                    // We failed to load a file playlist, so report it.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The playlist is read once into a local, so the steps below all work on the same
                // playlist even if the static field is replaced.
                Playlist expandablePlaylist = currentPlaylist;
                if (expandablePlaylist == null) {
                    // Nothing to expand.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String expandablePlaylistId = expandablePlaylist.id;
                Playlist expandedPlaylist = null;
                boolean isSaveAfterExpanding = false;
                // All four resource ids must be supplied: the default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save flag is read unless the filename is empty; savePlaylist also rejects a
                // null or empty path with ERROR_SAVING.
                if (!"".equals(filename)) {
                    isSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    // Reported here once; nothing is expanded.
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandablePlaylist.id);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The constructor takes only id and title, so the remaining metadata
                            // is copied onto the builder before the tracks are added.
                            playlistExpander.description = expandablePlaylist.description;
                            playlistExpander.artwork = expandablePlaylist.artwork;
                            playlistExpander.author = expandablePlaylist.author;
                            playlistExpander.version = expandablePlaylist.version;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This is checked even after a completed build, so a cancel that arrives during
                // addTracks discards the result.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandablePlaylistId);
                }
                else if (expandedPlaylist != null) {
                    // The order here is status, then AudioService, then the broadcast (which also
                    // makes the playlist current), then the optional save, so SAVING and SAVED
                    // come after EXPANDED.
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist, filename);
                    if (isSaveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, expandablePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Whatever playlist is current at this moment is saved; if there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist saveablePlaylist = currentPlaylist;
                String filepath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(saveablePlaylist, filepath);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand; nothing more to do here.
            }
        }
    }

    /**
     * Returns the playlist only when the load finished without failure or cancellation and its
     * timestamp is within maxAge. A cancelled load sets no status here and returns null, and
     * onHandleIntent then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filepath, long maxAge) {
        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filepath);
                if (!playlistLoader.isCancelled() && !(playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age
                    // is too great and the result is STALE. A timestamp in the future (negative
                    // age) is also STALE. A maxAge of 0 or less skips this check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    }
                    else {
                        newPlaylist = new Playlist(playlistLoader, this, (byte) 0);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
                else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * A null playlist, a null or empty path, or an IOException all end at the shared ERROR_SAVING
     * status and error broadcast at the bottom.
     */
    private void savePlaylist(Playlist saveablePlaylist, String filepath) {
        if (saveablePlaylist != null && filepath != null && !"".equals(filepath)) {
            // The SAVING status keeps onDestroy from cancelling the loader that is about to be
            // replaced.
            setStatus(LoadStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(saveablePlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filepath);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filepath);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                // Fall through to error messaging.
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filepath);
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        // commit() writes synchronously, so readers in other components see the status as soon as
        // this returns; it blocks only the worker thread.
        putPreference("STATUS", status);
    }

    /**
     * Store a status value so that other parts of the app can read it.
     */
    private void putPreference(String preference, LoadStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.melnolia.babycry.sound.Audioplayer_1582133137_2b7d65dcb3.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // The status is stored by enum name so that getStatus can rebuild it with valueOf.
                editor.putString(preference, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Use this method to read the last status stored by this service from a different part of the app
     * (usually activities).
     */
    static LoadStatus getStatus(ContextWrapper cw) {
        // UNKNOWN is returned when no status has been stored yet.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences("com.melnolia.babycry.sound.Audioplayer_1582133137_2b7d65dcb3.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no current
            // constant.
            status = LoadStatus.valueOf(sharedPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // The stored value outlives the service, so these helpers report the last status written,
        // not whether a service is running now.
        LoadStatus status = getStatus(cw);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        LoadStatus status = getStatus(cw);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        LoadStatus status = getStatus(cw);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582133137_2b7d65dcb3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 makes the maxAge > 0 test in loadPlaylist false, so a load of any age counts
        // as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit.
        return intent;
    }

    public final static String EXTRA_FILENAME = "com.melnolia.babycry.sound.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.melnolia.babycry.sound.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.melnolia.babycry.sound.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.melnolia.babycry.sound.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.melnolia.babycry.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.melnolia.babycry.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.melnolia.babycry.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = "com.melnolia.babycry.sound.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.melnolia.babycry.sound.PlaylistManager.extra.STATUS";

    /**
     * Every ACTION_ and BROADCAST_ value starts with getActionPrefix(); the EXTRA_ keys use a
     * different prefix and do not.
     */
    private final static String ACTION_PREFIX = "com.melnolia.babycry.sound.Audioplayer_1582133137_2b7d65dcb3.PlaylistManager";
    public final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public final static String ACTION_SAVE= ACTION_PREFIX + ".action.SAVE";
    final public static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    final public static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public final static String BROADCAST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    public final static String BROADCAST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    private void playlistReady(Playlist playlist, String filename) {
        // This only forwards the call; the playlist becomes current inside the broadcast helper.
        broadcastPlaylistLoaded(playlist, filename);
    }

    /**
     * Broadcast that a playlist was loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(BROADCAST_LOADED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before the intent is sent, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filepath) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_NOT_LOADED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the reason loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        playlistIntent.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(playlistIntent);
    }

    private void broadcastExpanded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(BROADCAST_EXPANDED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the expanded playlist becomes current before receivers are told.
            currentPlaylist = playlist;
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistIntent);
        }
    }

    private void broadcastSaved(String filepath) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_SAVED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(playlistIntent);
    }

    private void broadcastError(String filepath) {
        broadcastError(filepath, null);
    }

    private void broadcastError(String filepath, String playlistId) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field when the intent is sent, so callers must set it before
        // broadcasting.
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        if (filepath != null) {
            playlistIntent.putExtra(EXTRA_FILENAME, filepath);
        }
        if (playlistId != null) {
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistIntent);
    }
}
