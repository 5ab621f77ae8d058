package com.dalnetor.ebony;

/**
 * Fallback when track info cannot be fetched: shows only the item's title and description.
 */
final class Audioplayer_1588854176_1713b155c2$18 implements Runnable {
    final Audioplayer_1588854176_1713b155c2 player;
    final AudioItem item;

    Audioplayer_1588854176_1713b155c2$18(final Audioplayer_1588854176_1713b155c2 p, final AudioItem i) {
        player = p;
        item = i;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1588854176_1713b155c2.access$5300(player);
        // Called before the fields are filled, unlike the info-ready callback, which calls it
        // afterward.
        Audioplayer_1588854176_1713b155c2.access$5500(player);

        // Only the item's own fields are known; the rest stay empty
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;

        Audioplayer_1588854176_1713b155c2.access$5100(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
