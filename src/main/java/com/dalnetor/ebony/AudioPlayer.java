package com.dalnetor.ebony;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The {@link MediaPlayer} an {@link AudioService} plays through.
 */
class AudioPlayer {

    enum Capability { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();

    AudioPlayer(MediaPlayer.OnPreparedListener preparedListener,
                MediaPlayer.OnCompletionListener completionListener) {
        // Set once here; every source this player is given reports to the same listeners.
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    /**
     * Only a prepared source can be asked: a source with a known length can seek, a live stream
     * (length -1) cannot.
     */
    boolean hasCapability(Capability capability) {
        // A source still preparing must not be asked, because the query is only valid once it is
        // prepared.
        return capability == Capability.SEEK_TO && mediaPlayer.getDuration() > 0;
    }

    void seekTo(int positionMillis) {
        mediaPlayer.seekTo(positionMillis);
    }

    void setDataSource(String url) throws IOException {
        mediaPlayer.setDataSource(url);
    }

    void prepareAsync() {
        // Returns at once; the source may start only after onPrepared arrives.
        mediaPlayer.prepareAsync();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    /**
     * Returns the player to idle, which a new setDataSource needs.
     */
    void reset() {
        mediaPlayer.reset();
    }

    void release() {
        // The player cannot be used after this.
        mediaPlayer.release();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }
}
