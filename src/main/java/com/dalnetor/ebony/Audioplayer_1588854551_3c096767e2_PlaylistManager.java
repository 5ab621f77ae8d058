/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: load reads a file through Playlist.PlaylistLoader, expand rebuilds the current playlist
 * with tracks taken from string-array resources, and save writes the current playlist back to a
 * file. The static currentPlaylist is the playlist shared between requests, replaced after each
 * successful load or expand. Every status change goes through setStatus, which keeps it in a field
 * and also commits it to SharedPreferences, so the static helpers can query progress from other
 * components. Cancel requests are intercepted in onStartCommand on the main thread, where they
 * flag the service and cancel whichever loader or expander is running.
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
 * A {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audioplayer_1588854551_3c096767e2_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; EXPAND and SAVE work on it, and it is
     * replaced only by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * SharedPreferences file holding the single "STATUS" key written by writeStatus and read by
     * readStatus.
     */
    private static final String PREFERENCES_NAME = "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager";

    /**
     * Matched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    static final String ACTION_LOAD = "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.action.EXPAND";

    private static final String EXTRA_FILENAME = "com.dalnetor.ebony.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnetor.ebony.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalnetor.ebony.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalnetor.ebony.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnetor.ebony.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnetor.ebony.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnetor.ebony.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Public so that receivers can read the playlist id from LOADED, EXPANDED and ERROR
     * broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dalnetor.ebony.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.dalnetor.ebony.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with that manager in this
     * process get them.
     */
    private static final String RESULT_BROADCAST_LOADED = "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String RESULT_BROADCAST_NOT_LOADED = "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String RESULT_BROADCAST_SAVED = "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String RESULT_BROADCAST_EXPANDED = "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String RESULT_BROADCAST_ERROR = "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
     * that onHandleIntent started on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Read by broadcastError and the NOT_LOADED broadcast to tell receivers why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL request sets this, and nothing here clears it, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588854551_3c096767e2_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super(Audioplayer_1588854551_3c096767e2_PlaylistManager.class.getSimpleName());
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist; without the extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588854551_3c096767e2_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return loadIntent;
    }

    /**
     * Returns null on every bailout. If the loader reports cancelled but not failed, no status is
     * set here and the caller detects the cancellation itself. For example, with a max age of
     * 86,400,000 ms and a file timestamp 90,000,000 ms old, the age exceeds the limit, so the
     * status becomes STALE and null is returned. A timestamp in the future gives a negative age
     * and is also treated as stale.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist refPlaylist = null;

        PlaylistStatus bailoutStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the time spent opening the file does not count towards the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFile);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        bailoutStatus = PlaylistStatus.STALE;
                    }
                    else {
                        // On success AudioService is given the playlist here, before
                        // onHandleIntent sends the LOADED broadcast.
                        refPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(refPlaylist);
                    }
                }
                else if (loader.hasFailed()) {
                    bailoutStatus = PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException e) {
                // Must come before the IOException catch: FileNotFoundException is a subclass, so
                // catching the general type first would make this clause unreachable and fail to
                // compile.
                bailoutStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                bailoutStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (null != bailoutStatus) {
                setStatus(bailoutStatus);
            }

        }

        return refPlaylist;
    }

    /**
     * Static, so other components can check progress without a service instance. Returns UNKNOWN
     * when the key is absent, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1588854551_3c096767e2_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast, and an IOException falls through to the same end. The early return after success
     * is what keeps the error path from running. SAVING is set before writing, so
     * isSavingOrExpanding reports true while the file is being written.
     */
    private void savePlaylist(Playlist refPlaylist, String playlistFile) {
        if (refPlaylist != null && playlistFile != null && !"".equals(playlistFile)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(refPlaylist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFile);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * Updates the field first and then persists it, so broadcasts and the static helpers see the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(RESULT_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFile);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String preference, PlaylistStatus status) {
        SharedPreferences.Editor preferenceEditor;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(preference, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step runs; its boolean result is ignored.
                preferenceEditor.commit();
            }
        }
    }

    /**
     * The status extra carries the cause, for example ERROR_SAVING or CANCELLED_LOADING; the file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(RESULT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != playlistFile) intent.putExtra(EXTRA_FILENAME, playlistFile);
        if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the committed preference rather than the field, so they report the last
     * stored status even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method relies on this; the Android lifecycle runs onCreate before any
        // intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not cut off.
        // The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is validated, so isLoadingOrExpanding reports true from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) applies only when
                // the extra is missing; createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                Playlist refPlaylist = loadPlaylist(playlistFile, maxAgeMillis);
                // Cancellation is checked before the result, so even a playlist that did load is
                // reported as CANCELLED_LOADING.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                }
                else if (refPlaylist != null) {
                    if (refPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(RESULT_BROADCAST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so that receivers reacting to LOADED can
                        // already call getCurrentPlaylist.
                        currentPlaylist = refPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, refPlaylist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(RESULT_BROADCAST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell an outdated file from a missing one.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFile);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local variable so a concurrent setCurrentPlaylist cannot change
                // which playlist this request expands partway through.
                Playlist currentPlaylist = Audioplayer_1588854551_3c096767e2_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist;
                String playlistId = currentPlaylist.id;

                // Missing ids default to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id that resolves to no resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // False when the flag is absent or the file name is empty. A null file name passes
                // this check, because "".equals(null) is false, so with the flag set the save runs
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFile) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);

                    return;
                }
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Only the id and name go to the constructor; the remaining metadata is
                        // copied below so the expanded playlist keeps it.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] fileIds = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.artist = currentPlaylist.artist;
                            expander.genre = currentPlaylist.genre;

                            // The four arrays are passed in matching order, one entry per track.
                            expandedPlaylist = expander.addTracks(fileIds, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    else expandedPlaylist = null;
                }
                else expandedPlaylist = null;

                // Checked after building, so a cancel that arrives mid-expansion discards the
                // result instead of publishing it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    // The order is: status EXPANDED, then AudioService, then the broadcast, then
                    // the optional save. The save moves the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, so the added tracks reach
                    // playback.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(RESULT_BROADCAST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static means a later SAVE request writes the expanded
                        // version.
                        Audioplayer_1588854551_3c096767e2_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFile);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded or set, savePlaylist receives null and reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, so a cancel reaches a
     * load or expand that is still running. The CANCEL intent itself is still passed on to
     * super.onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Sets the loader state directly; the loader and expander fields hold whatever
                    // objects the latest request created.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                } if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
