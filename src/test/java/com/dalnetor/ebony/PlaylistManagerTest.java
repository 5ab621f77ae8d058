/*
 * Checks three playlist manager IntentServices with one set of scenarios: each M record supplies a
 * manager's class, action and extra prefixes, resource arrays and static accessors, so
 * expandSaveAndLoad and the error tests run unchanged against each. run delivers intents to one
 * service instance, idles the loopers and returns the local broadcasts it heard, in order;
 * expected builds track lines from the string arrays and tracks builds them from a playlist, so
 * the two compare directly.
 */
package com.dalnetor.ebony;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.IntentService;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.*;
import java.util.function.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** A manager: class, action prefix, extra prefix, track arrays, static setter, getter, status, load intent. */
    record M(Class<? extends IntentService> cls, String pre, String ext, int[] arr, Consumer<Playlist> set,
             Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status,
             BiFunction<Context, String, Intent> load) {}

    static final String X = "com.dalnetor.ebony.PlaylistManager.extra.";
    /**
     * Order matches the FILES, TITLES, DESCRIPTIONS and TRACK_TYPES keys that expand sends.
     */
    static final int[] S176 = {R.array.audioplayer_1588854176_files, R.array.audioplayer_1588854176_titles,
            R.array.audioplayer_1588854176_descriptions, R.array.audioplayer_1588854176_track_types};
    static final int[] S551 = {R.array.audioplayer_1588854551_files, R.array.audioplayer_1588854551_titles,
            R.array.audioplayer_1588854551_descriptions, R.array.audioplayer_1588854551_track_types};
    /**
     * A reuses the S176 arrays; only C expands from S551.
     */
    static final M A = new M(Audioplayer_1588575025_86af391970_PlaylistManager.class,
            "com.dalnetor.ebony.Audioplayer_1588575025_86af391970.PlaylistManager.", X, S176,
            Audioplayer_1588575025_86af391970_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1588575025_86af391970_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1588575025_86af391970_PlaylistManager::readStatus,
            Audioplayer_1588575025_86af391970_PlaylistManager::createLoadIntent);
    /**
     * B uses other action and extra prefixes than A and C.
     */
    static final M B = new M(Audioplayer_1588854176_1713b155c2_PlaylistManager.class,
            "com.example.audioapp.Audioplayer_1588854176_1713b155c2.PlaylistManager.",
            "com.example.audioapp.PlaylistManager.extra.", S176,
            Audioplayer_1588854176_1713b155c2_PlaylistManager::setLoadedPlaylist,
            Audioplayer_1588854176_1713b155c2_PlaylistManager::getLoadedPlaylist,
            Audioplayer_1588854176_1713b155c2_PlaylistManager::getStatus,
            Audioplayer_1588854176_1713b155c2_PlaylistManager::createLoadIntent);
    static final M C = new M(Audioplayer_1588854551_3c096767e2_PlaylistManager.class,
            "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.", X, S551,
            Audioplayer_1588854551_3c096767e2_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1588854551_3c096767e2_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1588854551_3c096767e2_PlaylistManager::readStatus,
            Audioplayer_1588854551_3c096767e2_PlaylistManager::createLoadIntent);

    final Application app = RuntimeEnvironment.getApplication();

    /** Runs the intents on one service instance; returns its broadcasts as "NAME" or "NAME:STATUS". */
    List<String> run(M m, Intent... intents) {
        List<String> got = new ArrayList<>();
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            f.addAction(m.pre + "broadcast." + b);
        }
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(m.ext + "STATUS");
                // Cuts the prefix and "broadcast.", then adds the STATUS extra if any:
                // "...broadcast.ERROR" with ERROR_SAVING becomes "ERROR:ERROR_SAVING".
                got.add(i.getAction().substring(m.pre.length() + 10) + (s == null ? "" : ":" + s));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(r, f);
        // All intents go to this one instance with start ids 1, 2 and so on; IntentService queues
        // each on its worker looper, which idleLoopers drains in order before idling the main
        // looper that delivers the broadcasts.
        ServiceController<? extends IntentService> sc = Robolectric.buildService(m.cls, intents[0]).create();
        for (int n = 0; n < intents.length; n++) {
            sc.withIntent(intents[n]).startCommand(0, n + 1);
        }
        Host.idleLoopers();
        // Unregistered so a later run does not count these broadcasts again.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        return got;
    }

    Intent intent(M m, String action, String file) {
        return new Intent(m.pre + "action." + action).setClass(app, m.cls).putExtra(m.ext + "FILENAME", file);
    }

    Intent expand(M m, String file) {
        // SAVE_AFTER_EXPANDING makes one EXPAND broadcast both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED.
        Intent i = intent(m, "EXPAND", file).putExtra(m.ext + "SAVE_AFTER_EXPANDING", true);
        String[] k = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        for (int n = 0; n < 4; n++) i.putExtra(m.ext + k[n] + "_RES_ID", m.arr[n]);
        return i;
    }

    String expected(M m) {
        String[][] a = new String[4][];
        for (int n = 0; n < 4; n++) a[n] = app.getResources().getStringArray(m.arr[n]);
        String s = "";
        // One line per track, "file|title|description|type", taken index by index; the four arrays
        // must be equally long.
        for (int i = 0; i < a[0].length; i++) s += a[0][i] + "|" + a[1][i] + "|" + a[2][i] + "|" + a[3][i] + "\n";
        return s;
    }

    static String tracks(Playlist p) {
        String s = "";
        for (AudioItem t : p.tracks) s += t.url + "|" + t.title + "|" + t.description + "|" + t.type + "\n";
        return s;
    }

    /** EXPAND a base playlist and save it, then LOAD the saved file. */
    void expandSaveAndLoad(M m) {
        m.set.accept(new Playlist("base", "Base"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, expand(m, "list.json")));
        assertEquals(expected(m), tracks(m.get.get()));
        // The expanded playlist must also be the object AudioService.playlist holds.
        assertSame(m.get.get(), AudioService.playlist);
        assertTrue(new File(app.getFilesDir(), "list.json").exists());
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        // Cleared so the following LOAD must read the playlist from the file.
        m.set.accept(null);
        assertEquals(List.of("PLAYLIST_LOADED"), run(m, m.load.apply(app, "list.json")));
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        // The id given to the base playlist survives the save and load.
        assertEquals("base", m.get.get().id);
        assertEquals(expected(m), tracks(m.get.get()));
    }

    @Test public void manager1588575025ExpandsSavesAndLoads() { expandSaveAndLoad(A); }
    @Test public void manager1588854176ExpandsSavesAndLoads() { expandSaveAndLoad(B); }
    @Test public void manager1588854551ExpandsSavesAndLoads() { expandSaveAndLoad(C); }

    @Test public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        // A file that was never written gives NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(B, B.load.apply(app, "none.json")));
        C.set.accept(new Playlist("base", "Base"));
        run(C, expand(C, "old.json"));
        // Waits so the file is older than the 1 ms limit below, while a one-hour limit still loads
        // it.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_LOADED"),
                run(C, intent(C, "LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 3600000L)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"),
                run(C, intent(C, "LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
        // The status is kept in the manager's preferences under "STATUS" as the enum's name.
        assertEquals("STALE", app.getSharedPreferences(
                Audioplayer_1588854551_3c096767e2_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            // A lone brace cannot be parsed, so loading ends in ERROR_LOADING.
            out.write("{".getBytes());
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(A, A.load.apply(app, "bad.json")));
    }

    @Test public void missingArgumentsAndCancelGiveErrors() {
        // LOAD without a file name, and SAVE and EXPAND without a current playlist, each give
        // ERROR with the matching status.
        assertEquals(List.of("ERROR:ERROR_LOADING"), run(C, intent(C, "LOAD", null)));
        B.set.accept(null);
        assertEquals(List.of("ERROR:ERROR_SAVING"), run(B, intent(B, "SAVE", "x.json")));
        A.set.accept(null);
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), run(A, expand(A, "x.json")));
        for (M m : new M[] {A, B, C}) {
            m.set.accept(new Playlist("base", "Base"));
            // CANCEL goes before EXPAND on the same instance, so the expansion is cancelled and
            // nothing is saved.
            assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), run(m, intent(m, "CANCEL", null), expand(m, "x.json")));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
        }
        assertFalse(new File(app.getFilesDir(), "x.json").exists());
    }

    @Test public void expanderPrefixesRelativeFilesAndStopsWhenCancelled() {
        // The same array serves as files, titles, descriptions and types.
        String[] two = {"x.mp3", "https://example.org/y.mp3"};
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "n");
        e.baseUrl = "https://example.org/a/";
        Playlist p = e.addTracks(two, two, two, two).build();
        // The relative "x.mp3" is joined to baseUrl; the absolute URL is kept as is.
        assertEquals("https://example.org/a/x.mp3 " + two[1], p.tracks.get(0).url + " " + p.tracks.get(1).url);
        e = new Playlist.PlaylistExpander("id", "n");
        // Cancelling before any tracks are added makes build return null.
        e.cancel();
        assertNull(e.addTracks(two, two, two, two).build());
    }
}
