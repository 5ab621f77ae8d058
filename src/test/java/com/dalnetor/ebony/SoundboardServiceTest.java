/*
 * Tests drive SoundboardService through start intents whose actions share one prefix. They assert
 * on the MediaPlayer's position and data source, on the service's playbackState and audioFocus
 * fields, on the audio focus requests, and on the foreground notification. setUp runs before each
 * test to register shadow media for two URLs and create a fresh service. Each send delivers an
 * intent and then idles the main looper briefly, so asynchronous preparation finishes before the
 * next assertion.
 */
package com.dalnetor.ebony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Media info is registered only for these two URLs; the missing-URL test relies on any other
     * URL having none.
     */
    private static final String A = "https://example.org/a.mp3", B = "https://example.org/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        for (String url : new String[] {A, B}) {
            // Each clip is 60000 ms long and takes 10 ms to prepare, so the 20 ms idle in send is
            // enough to get it playing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    /**
     * The extra is added only when value is a String or an Integer, so a null value sends the bare
     * action; every command uses flags 0 and start id 1.
     */
    private void send(String action, String extra, Object value) {
        Intent intent = new Intent("com.dalnetor.ebony.soundboard.action." + action);
        if (value instanceof String) intent.putExtra(extra, (String) value);
        if (value instanceof Integer) intent.putExtra(extra, (Integer) value);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * URL sets the source first and PLAY then starts it; reversing the order would leave PLAY with
     * nothing to open.
     */
    private void playUrl(String url) {
        send("URL", "com.dalnetor.ebony.extra.URL", url);
        send("PLAY", null, null);
    }

    /**
     * This reads the service's package-visible player field directly rather than going through any
     * public API.
     */
    private MediaPlayer mediaPlayer() {
        return service.player.mediaPlayer;
    }

    private ShadowAudioManager audio() {
        return shadowOf(app.getSystemService(AudioManager.class));
    }

    private void assertPlaying(String url) {
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer()).getDataSource());
        assertEquals(PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void urlThenPlayPlaysWithFocusAndNotification() {
        Intent url = new Intent("com.dalnetor.ebony.soundboard.action.URL")
                .putExtra("com.dalnetor.ebony.extra.URL", A).putExtra("com.dalnetor.ebony.extra.TITLE", "Bell");
        // This call does not idle the looper; the PLAY send that follows does the idling for both
        // intents.
        controller.withIntent(url).startCommand(0, 1);
        send("PLAY", null, null);

        assertPlaying(A);
        assertEquals(FocusState.FOCUSED, service.audioFocus);
        assertSame(service.audioFocusRequest, audio().getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(3, service.audioFocusRequest.getFocusGain());
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The title is the TITLE extra with the playback state in parentheses.
        assertEquals("Bell (Playing)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The binder returned by onBind hands back this same service instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
    }

    @Test
    public void playAgainRewindPauseResumeStop() {
        playUrl(A);
        // After 2 s of idling the position is at least 2000 ms; a second PLAY restarts the clip,
        // and the 20 ms tolerance covers send's own idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(mediaPlayer().getCurrentPosition() >= 2000);
        send("PLAY", null, null);
        assertEquals(0, mediaPlayer().getCurrentPosition(), 20);
        assertPlaying(A);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send("PAUSE", null, null);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(PlaybackState.Paused, service.playbackState);
        send("REWIND", null, null);
        // No time passes while paused, so REWIND lands exactly on 0 with no tolerance needed.
        assertEquals(0, mediaPlayer().getCurrentPosition());
        send("PLAY_IF_PAUSED", null, null);
        assertPlaying(A);

        send("STOP", null, null);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(FocusState.NO_FOCUS, service.audioFocus);
        // STOP abandons the same request object it acquired and leaves the foreground; a later
        // PAUSE_IF_PLAYING keeps the state Stopped rather than Paused.
        assertSame(service.audioFocusRequest, audio().getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        send("PAUSE_IF_PLAYING", null, null);
        assertEquals(PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void playlistTrackThenSkipThenExpanded() throws Exception {
        // A two-track playlist, A then B, is saved to sounds.json and loaded through the manager
        // service. Host.idleLoopers lets that load finish before the service is given a
        // TRACK_INDEX.
        Playlist list = new Playlist("p1", "Sounds");
        for (String url : new String[] {A, B}) {
            AudioItem item = new AudioItem();
            item.url = url;
            list.tracks.add(item);
        }
        new Playlist.PlaylistLoader(list).save(app, "sounds.json");
        Robolectric.buildService(Audioplayer_1588575025_86af391970_PlaylistManager.class,
                Audioplayer_1588575025_86af391970_PlaylistManager.createLoadIntent(app, "sounds.json"))
                .create().startCommand(0, 1);
        Host.idleLoopers();

        send("PLAY", "com.dalnetor.ebony.extra.TRACK_INDEX", 0);
        assertPlaying(A);
        // SKIP moves from index 0 to the next track, B.
        send("SKIP", null, null);
        assertPlaying(B);

        Playlist expanded = new Playlist("p1", "Sounds");
        expanded.tracks.add(list.tracks.get(0));
        // The expanded playlist has the same id and only track A, so index 0 must still resolve to
        // A after the replacement.
        AudioService.onPlaylistExpanded(expanded);
        send("PLAY", "com.dalnetor.ebony.extra.TRACK_INDEX", 0);
        assertPlaying(A);
    }

    @Test
    public void noisyAndFocusLossPause() {
        playUrl(A);
        // The becoming-noisy broadcast alone pauses playback once the looper delivers it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mediaPlayer().isPlaying());

        send("PLAY_IF_PAUSED", null, null);
        AudioManager.OnAudioFocusChangeListener listener = audio().getLastAudioFocusRequest().listener;
        // A transient loss pauses playback but keeps FOCUSED, whereas the permanent loss below
        // also drops focus to NO_FOCUS.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertEquals(FocusState.FOCUSED, service.audioFocus);

        send("PLAY_IF_PAUSED", null, null);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(FocusState.NO_FOCUS, service.audioFocus);
    }

    @Test
    public void urlThePlayerCannotOpenLeavesItStopped() {
        // This URL has no registered media, so the player never starts and no focus is held.
        playUrl("https://example.org/missing.mp3");
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertEquals(FocusState.NO_FOCUS, service.audioFocus);
    }

    @Test
    public void intentReceiverIsDeclaredAndIgnoresWhatItGets() {
        Intent intent = new Intent("com.dalnetor.ebony.soundboard.action.PLAY").setClass(app, SoundboardIntentReceiver.class);
        // Exactly one receiver in the manifest matches this explicit intent; receiving the
        // broadcast starts no service and leaves playback Stopped.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(PlaybackState.Stopped, service.playbackState);
    }
}
