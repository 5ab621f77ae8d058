/*
 * Resolves an audio item to a ResolvedTrack: each resolve call starts its own thread, which checks
 * the URL, opens it with MediaMetadataRetriever and reads four tags, then hands the outcome to the
 * main looper through post. The listener runs only on the main thread and hears onResolveError,
 * when there is one, before onTrackResolved, so a failure still ends with a track object.
 */
package com.dalnetor.ebony;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an item's source off the main thread. On the main thread the listener then hears of each
 * failure (-1: the item has no URL, -3: the source can't be read) and last of the resolved track.
 */
final class TrackResolver {

    interface ResultListener {
        void onTrackResolved(ResolvedTrack track);

        void onResolveError(String message, int code);
    }

    private final ResultListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TrackResolver(ResultListener listener) {
        this.listener = listener;
    }

    void resolve(final AudioItem item) {
        // A new thread per call, so the results of several calls may reach the listener in a
        // different order than they were asked for.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = item.url;
                if ((url == null) || url.isEmpty()) {
                    post(new ResolvedTrack(null, null), "No URL for " + item.title, -1);
                    return;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // An unreadable or unreachable source makes this throw a RuntimeException,
                    // which becomes code -3 with the URL kept in the track.
                    retriever.setDataSource(url, new HashMap<String, String>());
                    TrackInfo info = new TrackInfo();
                    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // Info is kept if any one tag is present; with only a genre, for example, the
                    // track carries info whose title, artist and album are null.
                    boolean tagged = (info.title != null) || (info.artist != null) || (info.album != null) || (info.genre != null);
                    post(new ResolvedTrack(url, tagged ? info : null), null, 0);
                } catch (RuntimeException e) {
                    post(new ResolvedTrack(url, null), "Unable to read " + url, -3);
                } finally {
                    try {
                        // Runs on both paths to free the retriever; the IOException that release
                        // declares is dropped.
                        retriever.release();
                    } catch (IOException ignored) { }
                }
            }
        }).start();
    }

    private void post(final ResolvedTrack track, final String error, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onResolveError(error, code);
                }
                listener.onTrackResolved(track);
            }
        });
    }
}
