/*
 * Maps the current AudioManager mode to a yes-or-no answer on holding alerts back. Ringing,
 * in-call, communication, screening and redirect modes all count as blocking.
 */
package co.selnorel.voz;

import android.content.Context;
import android.media.AudioManager;

/** Tells whether the audio mode reports an active or ringing call. */
final class CallAudioPolicy {
    private CallAudioPolicy() {
    }

    /**
     * A null context, a missing service or a runtime failure all yield false, so alerts are not
     * held back when the mode cannot be read.
     */
    static boolean isCallActive(Context context) {
        if (context == null) return false;
        try {
            AudioManager audio = context.getSystemService(AudioManager.class);
            return audio != null && blocksAlert(audio.getMode());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean blocksAlert(int audioMode) {
        return audioMode == AudioManager.MODE_RINGTONE
                || audioMode == AudioManager.MODE_IN_CALL
                || audioMode == AudioManager.MODE_IN_COMMUNICATION
                || audioMode == AudioManager.MODE_CALL_SCREENING
                || audioMode == AudioManager.MODE_CALL_REDIRECT
                || audioMode == AudioManager.MODE_COMMUNICATION_REDIRECT;
    }
}
