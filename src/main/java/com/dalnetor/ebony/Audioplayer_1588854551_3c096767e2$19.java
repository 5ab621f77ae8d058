package com.dalnetor.ebony;

import android.widget.Toast;

final class Audioplayer_1588854551_3c096767e2$19 implements Runnable {
    final Audioplayer_1588854551_3c096767e2 player;

    Audioplayer_1588854551_3c096767e2$19(final Audioplayer_1588854551_3c096767e2 player) {
        this.player = player;
    }

    /**
     * Closes dialog 3 and shows a toast; the 1 passed to makeText is the long display length.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
