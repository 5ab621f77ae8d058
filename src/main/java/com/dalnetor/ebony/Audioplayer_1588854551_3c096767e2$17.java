package com.dalnetor.ebony;

final class Audioplayer_1588854551_3c096767e2$17 implements TrackInfoCallback {
    final Audioplayer_1588854551_3c096767e2 player;
    final AudioItem item;

    Audioplayer_1588854551_3c096767e2$17(final Audioplayer_1588854551_3c096767e2 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the track fields from the loaded metadata, using empty strings when metadata is null,
     * then shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onTrackInfoReady(final TrackInfo metadata) {
        player.removeDialog(3);
        player.resetTrackInfoRequest();
        player.trackUrl = item.url;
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
        player.updateTrackInfo();
        // Set after updateTrackInfo and before updatePlayerViews, so the views are drawn in track
        // info mode.
        player.showingTrackInfo = true;
        player.updatePlayerViews();
        player.showDialog(2);
    }
}
