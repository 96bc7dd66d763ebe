/*
 * Plays the heartbeat raw sound once as media while holding transient, duckable audio focus, and
 * makes sure the caller's completion runs whether the sound ends, fails or is skipped. Nothing
 * plays while a call is active. Focus is requested before the player is created, and every exit
 * after that point gives it back through releaseFocus.
 */
package co.selnorel.voz;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;

final class HeartbeatPlayer {
    private HeartbeatPlayer() {
    }

    static void play(Context context, Runnable completion) {
        // During a call the sound is skipped, but completion still runs so that work chained on it
        // carries on.
        if (CallAudioPolicy.isCallActive(context)) {
            if (completion != null) {
                completion.run();
            }
            return;
        }

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        // focusRequest is null exactly when audioManager is null, so the paired null checks below
        // always agree. The focus listener does nothing, so losing focus never stops playback.
        AudioFocusRequest focusRequest = audioManager == null ? null : new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        )
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(focusChange -> {
                })
                .build();
        if (audioManager != null && focusRequest != null) {
            // The grant result is ignored, so the sound still plays if focus is denied.
            audioManager.requestAudioFocus(focusRequest);
        }
        MediaPlayer player = MediaPlayer.create(context, R.raw.heartbeat, attributes, 0);
        if (player == null) {
            releaseFocus(audioManager, focusRequest);
            if (completion != null) {
                completion.run();
            }
            return;
        }

        player.setVolume(1f, 1f);
        // On both completion and error, the player and focus are released and then completion
        // runs. Returning true from the error listener marks the error as handled, so the
        // completion listener does not fire as well and completion runs only once.
        player.setOnCompletionListener(mediaPlayer -> {
            mediaPlayer.release();
            releaseFocus(audioManager, focusRequest);
            if (completion != null) {
                completion.run();
            }
        });
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            mediaPlayer.release();
            releaseFocus(audioManager, focusRequest);
            if (completion != null) {
                completion.run();
            }
            return true;
        });
        player.start();
    }

    private static void releaseFocus(AudioManager audioManager, AudioFocusRequest focusRequest) {
        if (audioManager != null && focusRequest != null) {
            try {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
