/*
 * Each intent first passes through onStartCommand on the main thread, which records or withdraws a
 * cancel for its FROM_URI in the static cancelled set. IntentService then queues the intent for
 * onHandleIntent. onHandleIntent checks that set before starting and before each read, so a cancel
 * reaches a download that is still queued as well as one that is running. Each status goes out
 * through send, which names the broadcast BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. send also copies FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so a receiver
 * can match the broadcast to its request.
 */
package com.dalnetor.ebony;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and reports each step
 * as a local broadcast. The file is written beside TO_PATH and renamed when complete. The CANCEL
 * action stops a download in progress or one still waiting its turn.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dalnetor.ebony.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dalnetor.ebony.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.dalnetor.ebony.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalnetor.ebony.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalnetor.ebony.extra.AUDIO_CACHE_FILENAME";
    /**
     * Minimum gap between PROGRESS broadcasts for one download.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Keys whose cancel request arrived after their last download request. */
    private static final Set<String> cancelled =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seen here, before the request queues, so it reaches a download waiting or running. A
        // new download request supersedes an earlier cancel.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        else {
            cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // Cancel intents are queued as well; onHandleIntent drops them when their turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel already did its work in onStartCommand; nothing is broadcast for it here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // remove both checks and consumes the cancel, so one cancel stops at most one download of
        // that URI.
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE an existing file counts as done: DOWNLOADED is broadcast and nothing
        // is fetched.
        if (!intent.getBooleanExtra("com.dalnetor.ebony.extra.OVERWRITE", false) && file.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        // The data goes to this neighbouring file and only a completed download is renamed to
        // TO_PATH, so a failed or cancelled download leaves no partial file at TO_PATH.
        File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.dalnetor.ebony.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 2xx responses continue; a 304 or 404, for example, broadcasts ERROR with the
            // code and URI.
            if ((code < 200) || (code > 299)) {
                broadcastError(intent, "HTTP " + code + " " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.dalnetor.ebony.extra.UNACCEPTABLE_MIME_TYPES");
            if ((mimeType != null) && (unacceptable != null)) {
                // Parameters after ';' are dropped and the type is lowercased, so "Text/HTML;
                // charset=UTF-8" matches a listed "text/html"; listed types must be lowercase to
                // match.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable type " + mimeType + " " + fromUri);
                    return;
                }
            }
            // HttpURLConnection gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[16384];
                // The cancel check runs before each read, so stopped is true only when a cancel
                // ended the loop; a read returning -1 ends it with stopped false.
                for (int n; !(stopped = cancelled.remove(fromUri)) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first read always reports; with later reads
                    // 100 ms and 300 ms after it, the first is skipped and the second is sent.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.putExtra("com.dalnetor.ebony.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.dalnetor.ebony.extra.TOTAL_BYTES", total);
                        send(progress, intent);
                    }
                }
            }
            // The try-with-resources block has closed both streams by now, so the temp file can be
            // deleted or renamed.
            if (stopped) {
                tempFile.delete();
                broadcast("CANCELLED", intent);
            }
            else if (tempFile.renameTo(file)) {
                broadcastDownloaded(intent);
            }
            else {
                // If the rename fails the temp file is removed and ERROR names the target path.
                tempFile.delete();
                broadcastError(intent, "Unable to write " + toPath);
            }
        }
        catch (IOException e) {
            // This covers a bad URL, connection, response and stream errors; the temp file is
            // removed before ERROR is sent.
            tempFile.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            if (connection != null) {
                // Runs on every path, the early returns for HTTP code and MIME type included.
                connection.disconnect();
            }
        }
    }

    /**
     * DOWNLOADED carries all the request's extras, the autoplay ones among them.
     */
    private void broadcastDownloaded(Intent request) {
        Intent intent = new Intent(BROADCAST + "DOWNLOADED");
        intent.putExtras(request);
        send(intent, request);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra("com.dalnetor.ebony.extra.ERROR_MESSAGE", message);
        send(intent, request);
    }

    private void broadcast(String name, Intent request) {
        send(new Intent(BROADCAST + name), request);
    }

    private void send(Intent intent, Intent request) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // These three are copied from the request onto every broadcast, as null when the request
        // lacked them.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
