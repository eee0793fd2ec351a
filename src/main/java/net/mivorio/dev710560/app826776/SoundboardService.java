/*
 * Soundboard playback service built on AudioService. onStartCommand routes incoming intents by
 * action string to the inherited playback controls, while this class sets the restart behaviour,
 * the audio usage and content type, and focus handling. Focus is tracked in the shared focusState,
 * which changes only when focusListener reports success, so a failed request or abandon leaves it
 * as it was. The playback event hooks are empty. Once a source is ready, onPrepared sets the state
 * to Playing, updates the notification and starts the player.
 */
package net.mivorio.dev710560.app826776;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    protected final void onSourceChanged(String sourcePath) {
        // Do nothing
    }

    @Override
    protected final void onMediaInfo(String infoType, long infoValue) {
        // Do nothing
    }

    @Override
    protected final void onPlaybackStart() {
        // Do nothing
    }

    @Override
    protected final void onPlaybackStop() {
        // Do nothing
    }

    @Override
    protected final void onPlaybackPause() {
        // Do nothing
    }

    @Override
    protected final void onPlaybackComplete() {
        // Do nothing
    }

    @Override
    final void startPlayback(Intent intent) {
        // Playing a sound that is already playing rewinds it to the start before the normal start
        // path runs, but only when the player reports SEEK_TO support.
        if(playbackState == PlaybackState.Playing && player != null &&
                player.supports(PlayerControl.Operation.SEEK_TO)) {
            // Already playing: restart from the beginning
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    final int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    /**
     * These strings must stay identical to the ones matched in onStartCommand, or an intent
     * carrying them falls through every branch.
     */
    @Override
    public final String getPlayAction() {
        return "net.mivorio.dev710560.app826776.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "net.mivorio.dev710560.app826776.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "net.mivorio.dev710560.app826776.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "net.mivorio.dev710560.app826776.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "net.mivorio.dev710560.app826776.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
        // API 26 and later request focus with the cached AudioFocusRequest, while older releases
        // pass the music stream. In both cases no request is made when focus is already held or
        // there is no listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(focusState != FocusState.Focused && focusListener != null &&
                    focusListener.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if(focusState != FocusState.Focused && focusListener != null &&
                    focusListener.requestFocus(android.media.AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }


    /**
     * Built once and reused, so abandonAudioFocus hands back the same request object that gained
     * focus, and the listener is captured at build time. The request asks for transient focus that
     * lets others duck and accepts delayed gain. willPauseWhenDucked is set, so a duck reaches the
     * listener instead of lowering the volume automatically.
     */
    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if(audioFocusRequest == null) {
            audioFocusRequest =
                    new AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(getAudioAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build();
        }

        return audioFocusRequest;
    }


    @Override
    final void abandonAudioFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(focusState == FocusState.Focused && focusListener != null &&
                    focusListener.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if(focusState == FocusState.Focused && focusListener != null &&
                    focusListener.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an unknown action matches no branch, so nothing happens.
        if(intent != null) {
            String action = intent.getAction();

            if("net.mivorio.dev710560.app826776.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if("net.mivorio.dev710560.app826776.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if("net.mivorio.dev710560.app826776.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if("net.mivorio.dev710560.app826776.soundboard.action.STOP".equals(action)) {
                stop();
            } else if("net.mivorio.dev710560.app826776.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if("net.mivorio.dev710560.app826776.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if("net.mivorio.dev710560.app826776.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if("net.mivorio.dev710560.app826776.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means that if the system kills the service, it is not restarted until a
        // new intent arrives.
        return START_NOT_STICKY;
    }
}
