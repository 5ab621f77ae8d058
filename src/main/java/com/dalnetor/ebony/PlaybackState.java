package com.dalnetor.ebony;

/**
 * Where an {@link AudioService} is in playing its source.
 */
enum PlaybackState {
    /**
     * Declaration order fixes ordinal(), so keep it if ordinals are stored or compared.
     */
    Stopped,
    Preparing,
    Playing,
    Paused
}
