/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. Each outcome is reported through local broadcasts. The current status is written to
 * private shared preferences so other components can query it through the static getters. Callers
 * build intents, as createLoadIntent does, and onHandleIntent dispatches on the action. The
 * playlist held in the static cache is what expand works on and replaces, and what save writes
 * out. Cancel intents are handled in onStartCommand on the main thread before queueing, which sets
 * volatile flags and cancels the live loader or expander so in-progress work can see it.
 */
package com.dalnetor.ebony;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588854176_1713b155c2_PlaylistManager extends IntentService {

    // Action, extra and preference names
	private static final String ACTION_PREFIX = "com.example.audioapp.Audioplayer_1588854176_1713b155c2.PlaylistManager.";
    /**
     * Extra keys are built from this prefix rather than ACTION_PREFIX, so receivers must read
     * extras with exactly these constants.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.example.audioapp.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Preferences file that holds only the persisted status under KEY_STATUS.
     */
    private static final String PREFERENCES_NAME = "com.example.audioapp.Audioplayer_1588854176_1713b155c2.PlaylistManager";

    // Background processing actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Parameters
    private static final String EXTRA_PREFIX = PLAYLIST_MANAGER_PREFIX + "extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * A value of zero or less accepts a stored playlist of any age; when the extra is absent,
     * DEFAULT_MAX_AGE_MILLISECS applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Misc
    private static final String KEY_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status set; error and not-loaded broadcasts read it to report the
     * cause.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Variables used for fast cancelling
    private volatile boolean cancelled;
    /**
     * Hold the worker's current loader and expander so onStartCommand, on the main thread, can
     * cancel them; volatile makes the worker's assignments visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Cache of currently loaded playlist
    private static Playlist loadedPlaylist;

    /**
     * The system instantiates the service through this no-argument constructor; the name is given
     * to the worker thread.
     */
    @SuppressWarnings("unused")
    public Audioplayer_1588854176_1713b155c2_PlaylistManager() {
        super("Audioplayer_1588854176_1713b155c2_PlaylistManager");
    }

    /**
     * Passing 0 as the max age makes loadPlaylist accept the stored playlist whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588854176_1713b155c2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means load whatever available
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens, is not cancelled or failed, and passes the age
     * check; otherwise it returns null with the status saying why. If the loader was cancelled
     * during open, the status is left as LOADING and onHandleIntent reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent reading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        // Example: maxAge 86,400,000 and a timestamp two hours old gives age
                        // 7,200,000, which is read as FRESH. A timestamp in the future gives a
                        // negative age, which is STALE unless maxAge is 0 or less.
                        if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist before onHandleIntent stores it
                            // in the cache and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component and reflects the last setStatus
     * even after the service is gone. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
            String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // Values are stored with name(), so valueOf maps them back to the same constant.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the cache that ACTION_EXPAND and ACTION_SAVE read.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. On success the status becomes SAVED and a saved broadcast is sent. The wrapping
     * loader becomes the current loader, so a cancel intent can reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is persisted as well as kept in memory, so getStatus and the is* helpers
     * see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcast helpers use this manager, which onCreate sets before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled, so the write is not
        // interrupted by destruction.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins even if a playlist was read: the result is discarded and
                    // CANCELLED_LOADING is broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is set before the broadcast, so a receiver calling
                            // getLoadedPlaylist gets this playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the cached playlist; with nothing cached it ends in
                // ERROR_EXPANDING with neither id nor filename.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean save = false;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the filename is not empty. A null filename
                    // passes this check and is turned into ERROR_SAVING by savePlaylist.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expansion starts ends the intent here without
                    // touching the cache.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res == null) {
                                playlist = null;
                            } else {
                                // The builder is seeded with the cached id and name plus its
                                // metadata, so the expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.artwork = playlist.artwork;
                                    expander.artist = playlist.artist;
                                    expander.genre = playlist.genre;
                                    // The four resource arrays are handed to addTracks together,
                                    // and build produces a new playlist that replaces the cached
                                    // one below.
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel delivered to the expander during addTracks or build overrides any
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist; it replaces the cache
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before broadcasting so receivers read the
                            // expanded version.
                            loadedPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, and its SAVING, then SAVED or
                        // ERROR_SAVING status overwrites EXPANDED.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is cached at the time this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before queueing, so a cancel takes effect while the worker is
        // still busy. cancelled stays true for this instance, so load or expand intents it handles
        // afterwards report cancellation. stopSelf leads to onDestroy once queued work ends.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The super call queues the intent; a queued cancel intent matches no work in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
