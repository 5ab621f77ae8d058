/*
 * Exercises AudioCacheService under Robolectric against a loopback HTTP server that serves 50000
 * seeded random bytes as audio/mpeg and an HTML page, so downloads go through a real socket. Each
 * test builds a service with cache, sends it intents, and lets run play the host: it idles the
 * main looper, builds any service that was started, queues every start command before idling the
 * background loopers, and repeats while new starts appear. The receiver records each broadcast's
 * short name in got, and live holds every controller so tearDown can destroy them.
 */
package com.dalnetor.ebony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra prefixes; an action is A plus "action." or "broadcast." plus a name, an
     * extra is X plus a name.
     */
    static final String A = "com.dalnetor.ebony.AudioCache.", X = "com.dalnetor.ebony.extra.";
    final byte[] audio = new byte[50000];
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> got = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> live = new HashMap<>();
    HttpServer server;
    String url, page;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same payload on every run.
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port, which is read back when building url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", audio);
        serve("/page", "text/html", "<html></html>".getBytes());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        page = url.replace("a.mp3", "page");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED CANCELLED".split(" ")) {
            filter.addAction(A + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cuts A and the ten characters of "broadcast.", so "...AudioCache.broadcast.SAVED" is
            // recorded as "SAVED".
            got.add(intent.getAction().substring(A.length() + 10));
        }
    };

    @After
    public void tearDown() {
        // the broadcast manager outlives the test: leave no receiver behind
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> c : live.values()) {
            c.destroy();
        }
        server.stop(0);
    }

    void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** The host's part: runs every service started so far, as a live instance per class. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        List<Intent> started = new ArrayList<>();
        // Loops until a pass finds no new start, so chains of services starting services run out.
        do {
            started.clear();
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every start recorded so far; starts made while the commands below run are
            // picked up by the next pass.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(next);
            }
            for (Intent next : started) {
                String name = next.getComponent().getClassName();
                // Keyed by class name, whereas cache keys by file name, so an intent a cache
                // service sends to its own class reaches another instance built here.
                if (!live.containsKey(name)) {
                    live.put(name, Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), next).create());
                }
            }
            // a request waits its turn in its service, as on a device
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).pause();
            }
            for (Intent next : started) {
                live.get(next.getComponent().getClassName()).withIntent(next).startCommand(0, 1);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        } while (!started.isEmpty());
    }

    void await(BooleanSupplier done) throws Exception {
        // At most 500 rounds of a 10 ms sleep and a full run, about five seconds, before the final
        // assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(done.getAsBoolean());
    }

    ServiceController<AudioCacheService> cache(String fileName) throws Exception {
        // Built directly rather than from a start intent; setCurrentFile chooses the cache file
        // the service records into before any request arrives.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        live.put(fileName, c);
        c.get().setCurrentFile(fileName);
        run();
        return c;
    }

    void send(ServiceController<AudioCacheService> c, String action, String extra, String value) throws Exception {
        c.withIntent(new Intent(A + "action." + action).putExtra(X + extra, value)).startCommand(0, 1);
        run();
    }

    @Test
    public void downloadsIntoTheCacheFolder() throws Exception {
        ServiceController<AudioCacheService> c = cache("job");
        AudioCacheService service = c.get();
        // Sent without run so the foreground notification can be checked while the download is
        // only queued.
        c.withIntent(new Intent(A + "action.DOWNLOAD").putExtra(X + "FROM_URI", url)).startCommand(0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        run();
        // The file on disk must match the served bytes exactly.
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(got.containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URL ends with ALREADY_IN_CACHE and must leave the
        // foreground again.
        send(c, "DOWNLOAD", "FROM_URI", url);
        assertEquals("ALREADY_IN_CACHE", got.get(got.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedCancelledAndOfflineDownloadsLeaveNoFile() throws Exception {
        ServiceController<AudioCacheService> c = cache("fails");
        AudioCacheService service = c.get();
        // The page is served as text/html, which is refused, leaving the ERROR state and no file.
        send(c, "DOWNLOAD", "FROM_URI", page);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getFilePath(page)).exists());

        // Cancel is called before run lets the download start, so neither the final file nor the
        // temp file may remain.
        service.downloadFile(url);
        service.cancelDownload(url);
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getTempPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, downloadFile returns false and starts no service at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savesLoadsInAFreshServiceAndDeletes() throws Exception {
        ServiceController<AudioCacheService> c = cache("saved");
        send(c, "DOWNLOAD", "FROM_URI", url);
        String path = c.get().getFilePath(url);
        got.clear();
        // With got cleared, saving must broadcast SAVED and nothing else.
        send(c, "SAVE_CACHE", "FILENAME", "saved");
        assertEquals(Arrays.asList("SAVED"), got);
        live.remove("saved").destroy();
        AudioCacheService.registerCache("saved", null); // only the file is left, as after a restart
        ServiceController<AudioCacheService> fresh = cache("saved");
        got.clear();
        // A new instance with the same current file reads the saved cache back.
        send(fresh, "LOAD_CACHE", "FILENAME", "saved");
        assertEquals(Arrays.asList("LOADED"), got);
        assertTrue(fresh.get().isDownloaded(url));

        send(fresh, "DELETE", "FROM_URI", url);
        // The delete completes asynchronously, so the test polls for DELETED.
        await(() -> got.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(fresh.get().isDownloaded(url));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        ServiceController<AudioCacheService> c = cache("during");
        c.withIntent(new Intent(A + "action.SAVE_CACHE")).startCommand(0, 1);
        // The save intent the service started is run by hand on a new AudioCacheSaver, so the
        // change below can land between the write and the SAVED broadcast.
        Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) { // the saver writes; SAVED waits on the main looper
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        // Puts the state change at least 2 ms after the saver's write.
        Thread.sleep(2);
        c.get().setItemState(url, CacheItem.CacheState.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service and running what that starts must write the changed state to the
        // file.
        live.remove("during").destroy();
        run();
        // A separate map reads the file to check what was stored; its first argument is the item
        // limit, which the last test sets to 1 to force eviction.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.load(app, "during");
        assertEquals(CacheItem.CacheState.ERROR, saved.getItem(url).state);
    }

    @Test
    public void loadsAnotherCacheFileEachTimeItIsAsked() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloaded(url, true);
        other.save(app, "later");
        ServiceController<AudioCacheService> c = cache("now");
        got.clear();
        // Loading the same file twice must broadcast LOADED both times.
        send(c, "LOAD_CACHE", "FILENAME", "later");
        send(c, "LOAD_CACHE", "FILENAME", "later");
        assertEquals(Arrays.asList("LOADED", "LOADED"), got);
        // The loaded state is checked under the name it was saved as.
        c.get().setCurrentFile("later");
        assertTrue(c.get().isDownloaded(url));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath(url, "/other/a.mp3");
        other.setDownloaded(url, true);
        other.save(app, "other");
        ServiceController<AudioCacheService> c = cache("merged");
        // An entry already in the current map must survive the merge.
        c.get().setItemDownloaded(page, true);
        c.get().mergeAndDeleteFile("other");
        // Polls until "other" is gone, then checks that both entries are present.
        await(() -> !app.getFileStreamPath("other").exists());
        assertTrue(c.get().isDownloaded(url));
        assertTrue(c.get().isDownloaded(page));
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasStartedFor() throws Exception {
        ServiceController<AudioCacheService> c = cache("first");
        c.get().downloadFile(url);
        c.get().downloadFile(page); // refused as text/html once "second" is current
        // Switches the current file before run, so the queued download must still be stored under
        // "first".
        c.get().setCurrentFile("second");
        run();
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        // Not in "second", yet DOWNLOADED was broadcast and "first" on disk holds the entry and
        // the bytes.
        assertFalse(c.get().isDownloaded(url));
        assertTrue(got.contains("DOWNLOADED"));
        AudioCacheMap first = new AudioCacheMap(8, null);
        first.load(app, "first");
        assertTrue(first.isDownloaded(url));
        assertArrayEquals(audio, Files.readAllBytes(new File(first.getFilePath(url)).toPath()));
    }

    @Test
    public void dropsTheOldestItemPastCapacityAndDeletesItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        // Limit 1: adding "new" pushes out "old"; the removal listener records key plus success,
        // statusListener key plus state.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> told.add(key + success));
        map.statusListener = (key, state) -> told.add(key + state);
        File old = new File(app.getCacheDir(), "old");
        assertTrue(old.createNewFile());
        map.setPath("old", old.getPath());
        map.setState("new", CacheItem.CacheState.QUEUED);
        await(() -> told.size() == 2);
        // Expected order: the QUEUED status of "new" first, then the successful removal of "old",
        // whose file is deleted and whose path reads as empty.
        assertEquals(Arrays.asList("newQUEUED", "oldtrue"), told);
        assertFalse(old.exists());
        assertEquals("", map.getFilePath("old"));
    }
}
