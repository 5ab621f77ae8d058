/*
 * Runs playlist work for the player on the IntentService's worker thread. A load request reads a
 * saved playlist through a loader and checks how old it is. An expand request builds a larger
 * playlist from string-array resources on top of the current one, and a save request writes the
 * current playlist to a file. Each step records a status in a volatile field and in private shared
 * preferences, which the static readStatus helpers poll, and each outcome is announced by a local
 * broadcast. The result is kept in a static field and handed to AudioService, and cancel requests
 * reach the running loader and expander from onStartCommand.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1588575025_86af391970_PlaylistManager
        extends IntentService {
    /**
     * onHandleIntent dispatches on the load, expand and save actions; the cancel action is acted
     * on in onStartCommand instead.
     */
    static final String ACTION_LOAD_PLAYLIST = "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST = "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them.
     */
    static final String BCAST_PLAYLIST_LOADED = "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BCAST_PLAYLIST_NOT_LOADED = "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED = "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BCAST_PLAYLIST_SAVED = "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BCAST_ERROR = "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for request extras; the expand request reads its four resource ids with a default of 0
     * when absent.
     */
    private static final String EXTRA_FILENAME = "com.dalnetor.ebony.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnetor.ebony.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalnetor.ebony.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalnetor.ebony.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnetor.ebony.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnetor.ebony.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnetor.ebony.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The preferences file holds one entry under KEY_STATUS: the enum name of the latest status.
     */
    private static final String PREFS_NAME = "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Public so receivers can read them; EXTRA_STATUS carries the enum name of the status at the
     * moment of the broadcast.
     */
    static final String EXTRA_STATUS = "com.dalnetor.ebony.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.dalnetor.ebony.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Published by the worker thread and cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onStartCommand when a cancel request arrives; the load and expand branches read it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast helper depends on it being set first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by every instance of the service; load and expand replace it, while
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillisecs > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audioplayer_1588575025_86af391970_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the saved copy is stale, or when
     * reading throws. The status is set on stale, missing and failed reads, but not when the
     * loader reports cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening the file does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: saved 90,000 ms ago with a max age of 60,000 gives 90,000 > 60,000, so
                // STALE. A negative interval means the timestamp lies in the future, and that is
                // treated as stale too.
                long timeInterval = now - loader.timestamp;
                if ((maxAgeMillisecs > 0)
                        && ((timeInterval < 0) || (timeInterval > maxAgeMillisecs))) {
                    // Unable to load due to being too old
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Reached only after the age check passes, so a stale file is never fully read.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Update the audio service's current playlist.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fe) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be absorbed as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any component with a context, because the status lives in shared preferences and
     * not in the service instance. Returns UNKNOWN when nothing has been stored. The stored string
     * must be an enum name, as saveStatusPref writes, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every ACTION_ and BCAST_ constant starts with this string; PREFS_NAME is the same text
     * without the trailing dot.
     */
    public static String getActionPrefix() {
        return "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.";
    }

    /**
     * The name labels the IntentService worker thread; Android needs this no-argument constructor
     * to create the service.
     */
    public Audioplayer_1588575025_86af391970_PlaylistManager() {
        super("Audioplayer_1588575025_86af391970_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Empty or null arguments skip the write and end as ERROR_SAVING with an error broadcast. A
     * null filename is then left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so a cancel from onStartCommand reaches the save;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error block below, which runs only for bad arguments or
                // an IOException.
                return;

            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcasts sent by this instance, and the preference feeds readStatus in
     * other components; both must be updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus
            status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, which is acceptable here because callers run on the
            // worker thread; a poller calling readStatus right after sees the new value.
            editor.commit();
        }
    }

    /**
     * Carries the current status so a receiver can tell which step failed; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it answers even when no instance of the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, so broadcaster is ready for the worker thread.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed; a load in
        // progress is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // The flags are set before super.onDestroy, which quits the IntentService worker looper,
        // so a running step can still observe them.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set before the filename check so pollers see activity at once, even for a
                // request that fails right away.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default max age is 86,400,000 ms, which is 24
                // hours; createLoadIntent always supplies 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist because a loader cancellation returns null
                    // without any status being set there. Without this check it would be reported
                    // as not loaded.
                    boolean cancel = cancelled ||
                            ((loader != null) &&
                                    loader.isCancelled()) ||
                            ((expander != null) &&
                                    expander.isCancelled());

                    if (cancel) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before sending, so a receiver that calls getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null; // expanded playlist
                Playlist basePlaylist = currentPlaylist;
                // Captured up front so the error broadcasts below can name the base playlist.
                String playlistId = (basePlaylist != null) ? basePlaylist.id : null;
                boolean error = true;
                if (basePlaylist != null) {
                    // Precondition: all four ids must name string-array resources, because
                    // getStringArray throws Resources.NotFoundException for an unknown id,
                    // including 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off. A null filename still reads the flag,
                    // and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel that arrived before expansion starts ends the request without
                    // touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        // Read the arrays from the resources.
                        Resources r = getResources();
                        if (r != null) {
                            // Expand the base playlist
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] baseFiles = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // The expanded playlist inherits these defaults from the base
                                // playlist.
                                expander.baseUrl = basePlaylist.baseUrl;
                                expander.defaultAlbum = basePlaylist.defaultAlbum;
                                expander.defaultArtist = basePlaylist.defaultArtist;
                                expander.defaultImage = basePlaylist.defaultImage;
                                // A null result from build() is reported below as ERROR_EXPANDING.
                                playlist = expander.addTracks(baseFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checks only the expander, so a cancel that lands after build() returns
                    // still discards the result.
                    boolean expandCancelled = (expander != null) && expander.isCancelled();
                    if (expandCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        error = (playlist == null);
                    }

                    if (!error) {
                        // Set before the optional save, so the final persisted status becomes
                        // SAVED or ERROR_SAVING when saveAfterExpanding is true.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, so its tracks reach playback.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the base playlist before the broadcast, so receivers and
                            // later save requests use the expanded one.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when build() produced no playlist or no resources were
                        // available.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists to expand, so the error broadcast has neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    // Cancel requests are handled here, before the intent reaches the worker queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker thread is still busy
        // with an earlier request.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The state is written directly; the load path checks it through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }
        // The superclass still queues every intent, including cancel ones, for onHandleIntent,
        // which ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
