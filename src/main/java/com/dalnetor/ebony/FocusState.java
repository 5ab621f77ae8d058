package com.dalnetor.ebony;

/**
 * Whether an {@link AudioService} holds the audio focus.
 */
enum FocusState {
    /**
     * Only these two states exist; a new one must be handled wherever FocusState is switched on.
     */
    FOCUSED,
    NO_FOCUS
}
