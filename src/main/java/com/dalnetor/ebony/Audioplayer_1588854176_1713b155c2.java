package com.dalnetor.ebony;

import android.content.Intent;

/**
 * The launcher: a player screen for its own playlist, loaded and expanded through its own
 * playlist manager.
 */
public class Audioplayer_1588854176_1713b155c2 extends AudioplayerActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** The failure kept from the last track info request, or null. */
    String resolveErrorMessage;
    boolean trackInfoShown;

    public Audioplayer_1588854176_1713b155c2() {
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
        resolveErrorMessage = null;
        return new Audioplayer_1588854176_1713b155c2$16(this, item);
    }

    static void access$3300(Audioplayer_1588854176_1713b155c2 player, AudioItem item, ResolvedTrack track) {
        passOn(track, player.resolveErrorMessage != null, new Audioplayer_1588854176_1713b155c2$17(player, item),
                new Audioplayer_1588854176_1713b155c2$18(player, item), new Audioplayer_1588854176_1713b155c2$19(player));
    }

    static void access$5100(Audioplayer_1588854176_1713b155c2 player) {
        player.setTrackInfoText(player.infoTitle, player.infoArtist, player.infoAlbum, player.infoGenre,
                player.infoComment, player.infoDescription);
    }

    static void access$5300(Audioplayer_1588854176_1713b155c2 player) {
        player.resetTrackInfoRequest();
    }

    static void access$5500(Audioplayer_1588854176_1713b155c2 player) {
        player.updatePlayerViews();
    }
}
