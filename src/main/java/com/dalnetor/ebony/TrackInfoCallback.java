package com.dalnetor.ebony;

/**
 * Receives a track's tags on the main thread.
 */
interface TrackInfoCallback {
    /**
     * Called on the main thread, so it may touch views but must not block.
     */
    void onTrackInfoReady(TrackInfo trackInfo);
}
