package com.dalnetor.ebony;

/**
 * Fills the player's info fields from the track info and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1588854176_1713b155c2$17 implements TrackInfoCallback {
    final Audioplayer_1588854176_1713b155c2 player;
    final AudioItem item;

    Audioplayer_1588854176_1713b155c2$17(final Audioplayer_1588854176_1713b155c2 p, final AudioItem i) {
        player = p;
        item = i;
    }

    @Override
    public final void onTrackInfoReady(final TrackInfo trackInfo) {
        player.removeDialog(3);
        Audioplayer_1588854176_1713b155c2.access$5300(player);

        player.infoTitle = item.title;
        // A null trackInfo clears artist, album and genre to empty strings, so values from an
        // earlier track are not shown.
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

        Audioplayer_1588854176_1713b155c2.access$5100(player);
        // Set before access$5500 and showDialog, which may read it.
        player.trackInfoShown = true;
        Audioplayer_1588854176_1713b155c2.access$5500(player);
        player.showDialog(2);
    }
}
