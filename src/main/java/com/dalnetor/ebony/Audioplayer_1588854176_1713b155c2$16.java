package com.dalnetor.ebony;

/**
 * Passes resolved tracks to the player and keeps only the error messages for codes -1 and -3.
 */
final class Audioplayer_1588854176_1713b155c2$16 implements TrackResolver.ResultListener {
    final Audioplayer_1588854176_1713b155c2 player;
    final AudioItem item;

    Audioplayer_1588854176_1713b155c2$16(final Audioplayer_1588854176_1713b155c2 p, final AudioItem i) {
        player = p;
        item = i;
    }

    @Override
    public final void onTrackResolved(final ResolvedTrack track) {
        Audioplayer_1588854176_1713b155c2.access$3300(player, item, track);
    }

    @Override
    public final void onResolveError(final String message, final int code) {
        // Other codes are dropped and leave the earlier message unchanged.
        switch (code) {
            case -3:
            case -1:
                player.resolveErrorMessage = message;
                break;
        }
    }
}
