package com.dalnetor.ebony;

final class Audioplayer_1588854551_3c096767e2$18 implements Runnable {
    final Audioplayer_1588854551_3c096767e2 player;
    final AudioItem item;

    Audioplayer_1588854551_3c096767e2$18(final Audioplayer_1588854551_3c096767e2 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fallback with no metadata: every text field is cleared, but the URL and type still come from
     * the item.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        player.resetTrackInfoRequest();
        // Views are refreshed here before showingTrackInfo is set, unlike the metadata path.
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
