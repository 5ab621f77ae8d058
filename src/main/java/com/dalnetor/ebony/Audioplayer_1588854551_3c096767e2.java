/*
 * Ties the shared AudioplayerActivity to one playlist. The constructor passes it this playlist's
 * manager class, a literal action prefix, an extra prefix, a file name and resource arrays, and
 * the overrides route loading and playlist storage to static methods of that manager.
 * createTrackInfoListener starts a track info request and returns a ResolveListener. Its
 * onResolveError may store a string in failedServer, and its onTrackResolved goes through
 * showResolvedTrack to passOn along with three handlers. InfoCallback and InfoFallback both set
 * the six track fields on the player, push them with updateTrackInfo, set showingTrackInfo and
 * show dialog 2; only InfoCallback takes title, artist and album from the TrackInfo. InfoFailure
 * closes dialog 3 and shows a toast.
 */
package com.dalnetor.ebony;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen for its own playlist, loaded and expanded through its own playlist manager.
 */
public class Audioplayer_1588854551_3c096767e2 extends AudioplayerActivity {

    /**
     * Set by InfoCallback or InfoFallback; updateTrackInfo passes them to setTrackInfoText as
     * title, artist, album, comment, URL, type, which is not declaration order.
     */
    String trackUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackType;
    /** The failure kept from the last track info request, or null. */
    String failedServer;
    /**
     * Set true by InfoCallback and InfoFallback once the fields are filled; nothing in this class
     * clears it.
     */
    boolean showingTrackInfo;

    public Audioplayer_1588854551_3c096767e2() {
        super(Audioplayer_1588854551_3c096767e2_PlaylistManager.class,
                "com.dalnetor.ebony.Audioplayer_1588854551_3c096767e2.PlaylistManager.",
                "com.dalnetor.ebony.PlaylistManager.extra.",
                "audioplayer_1588854551.json", "1588854551", "Forest and city",
                R.array.audioplayer_1588854551_files, R.array.audioplayer_1588854551_titles,
                R.array.audioplayer_1588854551_descriptions, R.array.audioplayer_1588854551_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1588854551_3c096767e2_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audioplayer_1588854551_3c096767e2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1588854551_3c096767e2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackResolver.ResultListener createTrackInfoListener(AudioItem item) {
        // Reset for each request, so a failure from an earlier request cannot affect this
        // request's showResolvedTrack.
        failedServer = null;
        return new ResolveListener(this, item);
    }

    static void showResolvedTrack(Audioplayer_1588854551_3c096767e2 player, AudioItem item, ResolvedTrack track) {
        // The flag tells passOn whether an error with code -3 or -1 was recorded for this request.
        passOn(track, player.failedServer != null, new InfoCallback(player, item),
                new InfoFallback(player, item), new InfoFailure(player));
    }

    void updateTrackInfo() {
        setTrackInfoText(trackTitle, trackArtist, trackAlbum, trackComment, trackUrl, trackType);
    }

    static final class ResolveListener implements TrackResolver.ResultListener {
        final Audioplayer_1588854551_3c096767e2 player;
        final AudioItem item;

        ResolveListener(final Audioplayer_1588854551_3c096767e2 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackResolved(final ResolvedTrack result) {
            Audioplayer_1588854551_3c096767e2.showResolvedTrack(player, item, result);
        }

        @Override
        public final void onResolveError(final String server, final int error) {
            // Only errors -3 and -1 keep the server string; any other code leaves failedServer
            // unchanged.
            if ((error == -3) || (error == -1)) {
                player.failedServer = server;
            }
        }
    }

    static final class InfoCallback implements TrackInfoCallback {
        final Audioplayer_1588854551_3c096767e2 player;
        final AudioItem item;

        InfoCallback(final Audioplayer_1588854551_3c096767e2 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReady(final TrackInfo metadata) {
            player.removeDialog(3);
            player.resetTrackInfoRequest();
            // URL and type always come from the item; title, artist and album come from the
            // metadata when it is present.
            player.trackUrl = item.url;
            // Null metadata blanks title, artist and album, so values from an earlier track don't
            // linger.
            if (metadata != null) {
                player.trackTitle = metadata.title;
                player.trackArtist = metadata.artist;
                player.trackAlbum = metadata.album;
            } else {
                player.trackTitle = "";
                player.trackArtist = "";
                player.trackAlbum = "";
            }
            player.trackComment = "";
            player.trackType = item.type;
            // Must follow the assignments above, since it reads all six fields.
            player.updateTrackInfo();
            player.showingTrackInfo = true;
            player.updatePlayerViews();
            player.showDialog(2);
        }
    }

    static final class InfoFallback implements Runnable {
        final Audioplayer_1588854551_3c096767e2 player;
        final AudioItem item;

        InfoFallback(final Audioplayer_1588854551_3c096767e2 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // The same closing steps as InfoCallback: dialog 3 is removed and the request is reset
            // before dialog 2 opens.
            player.removeDialog(3);
            player.resetTrackInfoRequest();
            player.updatePlayerViews();
            player.trackUrl = item.url;
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackComment = "";
            player.trackType = item.type;
            player.updateTrackInfo();
            player.showingTrackInfo = true;
            player.showDialog(2);
        }
    }

    static final class InfoFailure implements Runnable {
        final Audioplayer_1588854551_3c096767e2 player;

        InfoFailure(final Audioplayer_1588854551_3c096767e2 player) {
            this.player = player;
        }

        /**
         * Closes dialog 3 and shows a long toast.
         */
        @Override
        public final void run() {
            // The request, the track fields and showingTrackInfo are left as they were.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
