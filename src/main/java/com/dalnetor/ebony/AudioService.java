package com.dalnetor.ebony;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * A service that plays one URL at a time through an {@link AudioPlayer}, or a track of the playlist
 * the playlist managers last loaded or expanded; the subclass gives its action strings, its audio
 * focus handling and what happens once a source is prepared, and is told of each change through
 * the hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    static final String EXTRA_URL = "com.dalnetor.ebony.extra.URL";
    static final String EXTRA_TITLE = "com.dalnetor.ebony.extra.TITLE";
    static final String EXTRA_TRACK_INDEX = "com.dalnetor.ebony.extra.TRACK_INDEX";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * Handed over from the playlist managers' worker threads, read here on the main thread.
     */
    static volatile Playlist playlist;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected FocusState audioFocus = FocusState.NO_FOCUS;
    protected AudioPlayer player;
    protected AudioFocusHelper focusHelper;

    /** The URL to play (loaded, or the picked track's) and its title. */
    private String url;
    private String title;
    /** The URL the player was last given. */
    private String source;
    /** The playlist track being played, -1 for a loaded URL. */
    private int trackIndex = -1;

//========SUBCLASS INTERFACE========//

    abstract int getServiceType();
    abstract int getFocusMode();

    protected abstract void onPlayStarted();
    protected abstract void onPlayPaused();
    protected abstract void onPlayStopped();
    protected abstract void onPlayCompleted();
    protected abstract void onUrlChanged(String channelUrl);
    protected abstract void onSourceLoaded(String sourceUrl, long duration);

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();

    abstract AudioFocusRequest getAudioFocusRequest();
    abstract void abandonAudioFocus();
    abstract void requestAudioFocus();

//========PLAYLIST========//

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expanded playlist replaces the one played from, so its added tracks can be played.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

//========LIFECYCLE========//

    @Override
    public void onCreate() {
        super.onCreate();
        // Like stop() but without a reset, and onPlayCompleted is called instead of onPlayStopped.
        player = new AudioPlayer(this, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                setState(PlaybackState.Stopped);
                stopForeground(true);
                abandonAudioFocus();
                onPlayCompleted();
            }
        });
        focusHelper = new AudioFocusHelper((AudioManager) getSystemService(Context.AUDIO_SERVICE), this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need the channel before updateNotification posts to it; creating
            // it again with the same values changes nothing.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The focus is given back before the player is released.
        abandonAudioFocus();
        player.release();
        player = null;
        focusHelper = null;
        super.onDestroy();
    }

//========PLAYBACK========//

    /**
     * Takes the focus, then plays the given track of the playlist, or else the loaded URL: a new
     * source is prepared (the subclass's onPrepared follows), a paused one goes on.
     */
    void play(Intent intent) {
        // An index outside the playlist plays nothing and leaves the current URL unchanged.
        if (intent.hasExtra(EXTRA_TRACK_INDEX) && !selectTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, 0))) {
            return;
        }
        // Nothing was loaded or picked yet.
        if (url == null) {
            return;
        }
        requestAudioFocus();
        // A new URL is prepared even while another plays. A second PLAY while the same URL
        // prepares does nothing.
        if (playbackState == PlaybackState.Stopped || !url.equals(source)) {
            prepare();
        } else if (playbackState == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            onPlayStarted();
        }
    }

    /**
     * Pauses a playing source; the audio focus is given back when asked, even if nothing was playing.
     */
    void pause(boolean giveUpFocus) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The notification is removed, so a paused service no longer runs in the foreground.
            stopForeground(true);
            onPlayPaused();
        }
        if (giveUpFocus) {
            abandonAudioFocus();
        }
    }

    /**
     * Unlike pause(true), it keeps the focus when nothing is playing.
     */
    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void resume(Intent intent) {
        // Ignored while stopped or preparing.
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Plays the next track of the playlist, if there is one.
     */
    void skip() {
        // With a loaded URL trackIndex is -1, so skip starts at track 0. Past the last track
        // nothing happens.
        if (selectTrack(trackIndex + 1)) {
            requestAudioFocus();
            // Unlike play(), this always prepares afresh.
            prepare();
        }
    }

    void stop() {
        // Resets from any state, including preparing.
        player.reset();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        abandonAudioFocus();
        onPlayStopped();
    }

    void rewind() {
        if ((playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                && player.hasCapability(AudioPlayer.Capability.SEEK_TO)) {
            // Only when a prepared source has a known length; a live stream is left alone.
            player.seekTo(0);
        }
    }

    /**
     * The URL is played on the next PLAY; without a title extra the URL is the title.
     */
    void loadUrl(Intent intent) {
        // -1 makes the next skip start at track 0.
        trackIndex = -1;
        setUrl(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE));
    }

    void setState(PlaybackState state) {
        playbackState = state;
    }

    /**
     * Starts the prepared source.
     */
    void notifyPrepared() {
        player.start();
        // A live stream reports a duration of -1.
        onSourceLoaded(source, player.getDuration());
        onPlayStarted();
    }

    /**
     * Shows the text in the service's foreground notification.
     */
    void updateNotification(String text) {
        // The service type doubles as the notification id; calling startForeground again updates
        // the same notification.
        startForeground(getServiceType(), new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    String getTitle() {
        return title;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private boolean selectTrack(int index) {
        // Read once: the manager threads may replace the playlist between the checks and the get.
        Playlist tracks = playlist;
        if (tracks == null || index < 0 || index >= tracks.tracks.size()) {
            return false;
        }
        AudioItem track = tracks.tracks.get(index);
        trackIndex = index;
        setUrl(track.url, track.title);
        return true;
    }

    private void setUrl(String newUrl, String newTitle) {
        url = newUrl;
        // With no title the URL itself is shown.
        title = (newTitle != null) ? newTitle : newUrl;
        onUrlChanged(newUrl);
    }

    /**
     * Hands the URL to the player and prepares it in the background; a URL it cannot open stops
     * the service's playback.
     */
    private void prepare() {
        // Set before setDataSource, so a URL that fails still counts as given.
        source = url;
        // A player that was used must be reset before it takes a new source.
        player.reset();
        try {
            player.setDataSource(url);
        } catch (IOException | IllegalArgumentException e) {
            // stop() also gives back the focus play() took.
            stop();
            return;
        }
        // onPrepared comes later on the main thread; until then the state stays Preparing.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }
}
