/*
 * Prepares the device while a reminder response is spoken and heard: a partial wake lock of up to
 * a minute, the alarm stream at maximum volume, and transient audio focus that lets other sound
 * duck. begin stores the prior volume in original, and releaseAudio uses original and raised to
 * decide the restore, then clears both; close also frees the wake lock.
 */
package co.selnorel.voz;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.PowerManager;

final class ReminderSpeechAudio {
    private final AudioManager audio;
    private final PowerManager.WakeLock wake;
    private AudioFocusRequest focus;
    /**
     * -1 in original or raised means no volume is stored or was set.
     */
    private int original = -1;
    private int raised = -1;

    ReminderSpeechAudio(Context context) {
        audio = context.getSystemService(AudioManager.class);
        PowerManager power = context.getSystemService(PowerManager.class);
        wake = power == null ? null : power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Selnorel:ReminderResponse");
        if (wake != null) {
            // Not reference counted, so one release frees the lock however often holdAwake
            // acquired it.
            wake.setReferenceCounted(false);
        }
    }

    void holdAwake() {
        try {
            if (wake != null) {
                // The 60-second timeout lets the lock lapse even if close is never called.
                wake.acquire(60_000);
            }
        } catch (RuntimeException ignored) {
        }
    }

    void begin() {
        holdAwake();
        // An already stored volume skips setup, so a repeated begin keeps the first saved level.
        if (audio == null || original >= 0
                || CallAudioPolicy.blocksAlert(audio.getMode())) {
            return;
        }
        try {
            original = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (original < maximum) {
                // raised stays -1 when the volume was already at maximum.
                raised = maximum;
                audio.setStreamVolume(AudioManager.STREAM_ALARM, maximum, 0);
            }
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setOnAudioFocusChangeListener(change -> {
                    })
                    .build();
            audio.requestAudioFocus(focus);
        } catch (RuntimeException ignored) {
        }
    }

    void releaseAudio() {
        if (audio != null) {
            try {
                if (focus != null) {
                    audio.abandonAudioFocusRequest(focus);
                }
            } catch (RuntimeException ignored) {
            }
            try {
                if (original >= 0 && ReminderFeedback.restoreVolume(
                        audio.getStreamVolume(AudioManager.STREAM_ALARM), raised)) {
                    audio.setStreamVolume(AudioManager.STREAM_ALARM, original, 0);
                }
            } catch (RuntimeException ignored) {
            }
        }
        // State is cleared even when audio is null or a call failed, so the next begin records a
        // fresh volume.
        focus = null;
        original = -1;
        raised = -1;
    }

    void close() {
        releaseAudio();
        try {
            if (wake != null && wake.isHeld()) {
                wake.release();
            }
        } catch (RuntimeException ignored) {
        }
    }
}
