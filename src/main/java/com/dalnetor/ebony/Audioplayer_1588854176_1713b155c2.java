/*
 * Ties the shared AudioplayerActivity to one playlist. The constructor passes it this playlist's
 * manager class, prefixes, file name and resource arrays, and the overrides hand loading and
 * playlist storage to static methods of that manager. A track info request begins with
 * createTrackInfoListener, which returns a ResolveListener. Its onResolveError may keep a message
 * in resolveErrorMessage, and its onTrackResolved goes through showResolvedTrack to passOn along
 * with three handlers. InfoCallback and InfoFallback both fill the six info fields on the player,
 * push them with updateTrackInfo, set trackInfoShown and show dialog 2; InfoCallback copies
 * artist, album and genre from the TrackInfo, while InfoFallback leaves them empty. InfoFailure
 * only closes dialog 3 and shows a toast.
 */
package com.dalnetor.ebony;

import android.content.Intent;
import android.widget.Toast;

/**
 * The launcher: a player screen for its own playlist, loaded and expanded through its own
 * playlist manager.
 */
public class Audioplayer_1588854176_1713b155c2 extends AudioplayerActivity {

    /**
     * Filled by InfoCallback or InfoFallback, then handed by updateTrackInfo to setTrackInfoText
     * in declaration order.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** The failure kept from the last track info request, or null. */
    String resolveErrorMessage;
    /**
     * Set true by InfoCallback and InfoFallback once the info is filled; nothing in this class
     * clears it.
     */
    boolean trackInfoShown;

    public Audioplayer_1588854176_1713b155c2() {
        // The four resource arrays are files, titles, descriptions and track types, the same order
        // in which PlaylistExpander.addTracks takes its arrays.
        super(Audioplayer_1588854176_1713b155c2_PlaylistManager.class,
                Audioplayer_1588854176_1713b155c2_PlaylistManager.getActionPrefix(),
                "com.example.audioapp.PlaylistManager.extra.",
                "audioplayer_1588854176.json", "1588854176", "Town and harbour",
                R.array.audioplayer_1588854176_files, R.array.audioplayer_1588854176_titles,
                R.array.audioplayer_1588854176_descriptions, R.array.audioplayer_1588854176_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1588854176_1713b155c2_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audioplayer_1588854176_1713b155c2_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1588854176_1713b155c2_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    TrackResolver.ResultListener createTrackInfoListener(AudioItem item) {
        // Cleared for each new request, so an error kept from an earlier request cannot reach this
        // request's showResolvedTrack.
        resolveErrorMessage = null;
        return new ResolveListener(this, item);
    }

    static void showResolvedTrack(Audioplayer_1588854176_1713b155c2 player, AudioItem item, ResolvedTrack track) {
        // The flag tells passOn whether an error with code -3 or -1 was kept for this request; the
        // three handlers go along with it.
        passOn(track, player.resolveErrorMessage != null, new InfoCallback(player, item),
                new InfoFallback(player, item), new InfoFailure(player));
    }

    void updateTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    static final class ResolveListener implements TrackResolver.ResultListener {
        final Audioplayer_1588854176_1713b155c2 player;
        final AudioItem item;

        ResolveListener(final Audioplayer_1588854176_1713b155c2 p, final AudioItem i) {
            player = p;
            item = i;
        }

        @Override
        public final void onTrackResolved(final ResolvedTrack track) {
            Audioplayer_1588854176_1713b155c2.showResolvedTrack(player, item, track);
        }

        @Override
        public final void onResolveError(final String message, final int code) {
            // Only codes -3 and -1 store the message; any other code leaves resolveErrorMessage as
            // it was.
            switch (code) {
                case -3:
                case -1:
                    player.resolveErrorMessage = message;
                    break;
            }
        }
    }

    static final class InfoCallback implements TrackInfoCallback {
        final Audioplayer_1588854176_1713b155c2 player;
        final AudioItem item;

        InfoCallback(final Audioplayer_1588854176_1713b155c2 p, final AudioItem i) {
            player = p;
            item = i;
        }

        @Override
        public final void onTrackInfoReady(final TrackInfo trackInfo) {
            player.removeDialog(3);
            player.resetTrackInfoRequest();

            // The title always comes from the playlist item, even when a TrackInfo is present.
            player.infoTitle = item.title;
            // A null TrackInfo blanks artist, album and genre, so values from an earlier track
            // don't linger.
            if (trackInfo != null) {
                player.infoArtist = trackInfo.artist;
                player.infoAlbum = trackInfo.album;
                player.infoGenre = trackInfo.genre;
            } else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            player.infoComment = "";
            player.infoDescription = item.description;

            // Must follow the assignments above, since it reads all six fields.
            player.updateTrackInfo();
            // Set before updatePlayerViews and showDialog, which may read it.
            player.trackInfoShown = true;
            player.updatePlayerViews();
            player.showDialog(2);
        }
    }

    static final class InfoFallback implements Runnable {
        final Audioplayer_1588854176_1713b155c2 player;
        final AudioItem item;

        InfoFallback(final Audioplayer_1588854176_1713b155c2 p, final AudioItem i) {
            player = p;
            item = i;
        }

        @Override
        public final void run() {
            // The same closing steps as InfoCallback: dialog 3 is removed and the request is reset
            // before dialog 2 opens.
            player.removeDialog(3);
            player.resetTrackInfoRequest();
            player.updatePlayerViews();

            // Only the item's own fields are known; the rest stay empty
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            player.infoDescription = item.description;

            player.updateTrackInfo();
            player.trackInfoShown = true;
            player.showDialog(2);
        }
    }

    static final class InfoFailure implements Runnable {
        final Audioplayer_1588854176_1713b155c2 player;

        InfoFailure(final Audioplayer_1588854176_1713b155c2 p) {
            player = p;
        }

        @Override
        public final void run() {
            // Unlike the other two handlers, it neither resets the request nor touches the info
            // fields or trackInfoShown.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
