package com.dalnetor.ebony;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and gives back the audio focus of an {@link AudioService} through the
 * {@link AudioManager}, and pauses the service when the focus is lost.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(AudioManager audioManager, AudioService service) {
        this.audioManager = audioManager;
        this.service = service;
    }

    /**
     * Android O and later; the same request object must be passed to abandonFocus.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The form used before Android O; this helper is the focus listener.
     */
    boolean requestFocus(int focusGain) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        // Only releases focus taken with this same request.
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gains are positive and ignored, so playback is not resumed when the focus comes back.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Lost for good: the request is given back too.
            service.pause(true);
        } else if (focusChange < 0) {
            // A transient loss (ducking included): the request stays, the focus comes back to it.
            service.pause(false);
        }
    }
}
