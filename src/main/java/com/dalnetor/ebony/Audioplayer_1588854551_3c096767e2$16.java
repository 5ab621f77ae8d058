package com.dalnetor.ebony;

/**
 * Track info callback for one item; results are passed on, and some errors record the server.
 */
final class Audioplayer_1588854551_3c096767e2$16 implements TrackResolver.ResultListener {
    final Audioplayer_1588854551_3c096767e2 player;
    final AudioItem item;

    Audioplayer_1588854551_3c096767e2$16(final Audioplayer_1588854551_3c096767e2 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(final ResolvedTrack result) {
        Audioplayer_1588854551_3c096767e2.handleError(player, item, result);
    }

    @Override
    public final void onResolveError(final String server, final int error) {
        // Only error codes -3 and -1 mark the server as failed; other codes leave failedServer
        // unchanged.
        if ((error == -3) || (error == -1)) {
            player.failedServer = server;
        }
    }
}
