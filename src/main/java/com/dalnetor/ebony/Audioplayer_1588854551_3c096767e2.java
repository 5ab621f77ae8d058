package com.dalnetor.ebony;

import android.content.Intent;

/**
 * A player screen for its own playlist, loaded and expanded through its own playlist manager.
 */
public class Audioplayer_1588854551_3c096767e2 extends AudioplayerActivity {

    String trackUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackType;
    /** The failure kept from the last track info request, or null. */
    String failedServer;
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
        failedServer = null;
        return new Audioplayer_1588854551_3c096767e2$16(this, item);
    }

    static void handleError(Audioplayer_1588854551_3c096767e2 player, AudioItem item, ResolvedTrack track) {
        passOn(track, player.failedServer != null, new Audioplayer_1588854551_3c096767e2$17(player, item),
                new Audioplayer_1588854551_3c096767e2$18(player, item), new Audioplayer_1588854551_3c096767e2$19(player));
    }

    void updateTrackInfo() {
        setTrackInfoText(trackTitle, trackArtist, trackAlbum, trackComment, trackUrl, trackType);
    }
}
