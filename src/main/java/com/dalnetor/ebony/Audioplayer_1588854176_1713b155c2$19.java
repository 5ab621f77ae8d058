package com.dalnetor.ebony;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast, leaving the info fields unchanged.
 */
final class Audioplayer_1588854176_1713b155c2$19 implements Runnable {
    final Audioplayer_1588854176_1713b155c2 player;

    Audioplayer_1588854176_1713b155c2$19(final Audioplayer_1588854176_1713b155c2 p) {
        player = p;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
