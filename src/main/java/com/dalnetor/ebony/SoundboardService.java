/*
 * Runs soundboard playback as an AudioService subclass, using the inherited player, playbackState,
 * audioFocus and focusHelper fields. onStartCommand compares each intent's action with the
 * soundboard action strings and sends it to the matching inherited method: play, pause, skip,
 * stop, rewind, loadUrl, pauseIfPlaying or resume. Playing while a sound is already playing seeks
 * to zero first. Audio focus is requested and abandoned as transient may-duck, with one cached
 * AudioFocusRequest on API 26 and later. A receiver registered in onCreate and removed in
 * onDestroy turns audio-becoming-noisy broadcasts into a pause.
 */
package com.dalnetor.ebony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest audioFocusRequest = null;

//========INHERITED INTERFACE========//

    @Override final int getServiceType() { return 1; }
    @Override final int getFocusMode() { return 2; }

    /**
     * These playback hooks are empty and final, so the soundboard does nothing on these events and
     * subclasses cannot change that.
     */
    @Override protected final void onPlayStarted()   { }
    @Override protected final void onPlayPaused()    { }
    @Override protected final void onPlayStopped()   { }
    @Override protected final void onPlayCompleted() { }
    @Override protected final void onUrlChanged(String channelUrl) { }
    @Override protected final void onSourceLoaded(String sourceUrl, long duration) { }

    /**
     * These strings are written out again in onStartCommand, so a change must be made in both
     * places.
     */
    @Override public final String getPlayAction() { return "com.dalnetor.ebony.soundboard.action.PLAY"; }
    @Override public final String getPauseAction() { return "com.dalnetor.ebony.soundboard.action.PAUSE"; }
    @Override public final String getStopAction() { return "com.dalnetor.ebony.soundboard.action.STOP"; }
    @Override public final String getSkipAction() { return "com.dalnetor.ebony.soundboard.action.SKIP"; }
    @Override public final String getRewindAction() { return "com.dalnetor.ebony.soundboard.action.REWIND"; }

    @Override
    final void play(Intent intent) {

        // Restart from the beginning if a sound is already playing
        if (playbackState == PlaybackState.Playing && player != null && player.hasCapability(AudioPlayer.Capability.SEEK_TO)) {
            // The seek happens only when a sound is Playing and the player supports SEEK_TO. For
            // example, tapping the same sound twice rewinds it to 0 before super.play runs.
            // Otherwise super.play is reached unchanged.
            player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused for requesting and abandoning focus
        if (audioFocusRequest == null) {
            // The transient may-duck focus gain is used on both paths, here in the builder and in the
            // pre-26 requestFocus call, so the two stay in step. Keeping one instance matters because
            // focus is abandoned with the same request object it was requested with.
            audioFocusRequest = new AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        // On API 26 and later, focus is abandoned with the cached request, and older versions use
        // the no-argument call. The state becomes NO_FOCUS only if it was FOCUSED and the helper
        // reports success, so after a failure it stays FOCUSED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocus = FocusState.NO_FOCUS;
                return;
            }
        } else if (audioFocus == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonFocus()) {
            audioFocus = FocusState.NO_FOCUS;
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When focus is already FOCUSED, no new request is made. When the helper returns
            // false, audioFocus stays unchanged.
            if (audioFocus != FocusState.FOCUSED && focusHelper != null && focusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocus = FocusState.FOCUSED;
                return;
            }
        } else if (audioFocus != FocusState.FOCUSED && focusHelper != null && focusHelper.requestFocus(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            audioFocus = FocusState.FOCUSED;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {

            // Broadcast receiver for right after audio is disconnected from DAC
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        } catch (Exception ignored) {}

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Android throws IllegalArgumentException when the receiver is not registered, for
            // example after a failed registration in onCreate. The catch absorbs that.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) { }
    }

//========EVENT HANDLING========//

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    	// Play the soundboard right away
	    setState(PlaybackState.Playing);
        // The text is the title followed by the localized playing string in parentheses. For a
        // title Bell this gives "Bell (" plus that string plus ")".
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPrepared();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, @SuppressWarnings("unused") int startId) {

        // A null intent or an unrecognised action reaches the return without changing anything.
        if (intent != null) {

            String action = intent.getAction();

            if ("com.dalnetor.ebony.soundboard.action.PLAY".equals(action)) {
                play(intent);

            } else if ("com.dalnetor.ebony.soundboard.action.PAUSE".equals(action)) {
                pause(true);

            } else if ("com.dalnetor.ebony.soundboard.action.SKIP".equals(action)) {
                skip();

            } else if ("com.dalnetor.ebony.soundboard.action.STOP".equals(action)) {
                stop();

            } else if ("com.dalnetor.ebony.soundboard.action.REWIND".equals(action)) {
                rewind();
            }

		    else if ("com.dalnetor.ebony.soundboard.action.URL".equals(action)) {
			    loadUrl(intent);
            }

            else if ("com.dalnetor.ebony.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.dalnetor.ebony.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                resume(intent);
            }

        }

		// START_NOT_STICKY means the system does not recreate the service after killing the
		// process until a new start request arrives.
		return START_NOT_STICKY;
	}

//========PAUSE HANDLING========//

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Pause the playback
		    if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			    // The intent goes straight to onStartCommand on this instance, not through
			    // startService. Dispatch there reads only the action, so it lands on pause(true)
			    // no matter which class is named.
			    Intent pauseIntent = new Intent("com.dalnetor.ebony.soundboard.action.PAUSE", null, context, AudioService.class);
			    pauseIntent.putExtra("com.dalnetor.ebony.extra.IGNORE_PAUSE_IF_STOPPED", true);
			    onStartCommand(pauseIntent, 0, 0);
		    }
		}
	};

}
