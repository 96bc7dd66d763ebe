/*
 * Records 16 kHz mono PCM from the microphone on a worker thread and feeds it to a Vosk
 * recognizer. Results go to a RecognitionListener, and noiseDetected runs once, the first time the
 * meter reports noise. In manual mode it listens for a fixed window and sends only full results.
 * Otherwise it runs until stop() and also sends partial results. The instance owns the recorder,
 * the suppressor and the recognizer, and releases all three when capture ends, so each instance
 * serves a single start().
 */
package co.selnorel.voz;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;

import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;

final class NoisySpeechCapture {
    private final AudioRecord recorder;
    private final Recognizer recognizer;
    private final RecognitionListener listener;
    private final boolean manual;
    private final Runnable noiseDetected;
    private final AdaptiveNoiseMeter meter = new AdaptiveNoiseMeter();
    private NoiseSuppressor suppressor;
    private Thread worker;
    /**
     * stop() writes this on the caller's thread and the worker reads it, so it must be volatile.
     */
    private volatile boolean active;
    /**
     * Only the worker thread touches this; it limits noiseDetected to one call per capture.
     */
    private boolean noiseReported;

    NoisySpeechCapture(
            Recognizer recognizer,
            RecognitionListener listener,
            boolean manual,
            Runnable noiseDetected
    ) {
        this.recognizer = recognizer;
        this.listener = listener;
        this.manual = manual;
        this.noiseDetected = noiseDetected;
        int minimum = AudioRecord.getMinBufferSize(
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        if (minimum <= 0) {
            throw new IllegalStateException("El micrófono no admite este formato");
        }
        recorder = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minimum, 6_400)
        );
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IllegalStateException("No se pudo preparar el micrófono");
        }
        try {
            // Noise suppression is optional. If it is unavailable or its setup throws, capture
            // goes on without it.
            if (NoiseSuppressor.isAvailable()) {
                suppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (suppressor != null) suppressor.setEnabled(true);
            }
        } catch (RuntimeException ignored) {
            releaseEffect();
        }
    }

    void start() {
        try {
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("No se pudo abrir el micrófono");
            }
            active = true;
            worker = new Thread(this::capture, "selnorel-noisy-speech");
            worker.start();
        } catch (RuntimeException error) {
            // If recording cannot start, everything is released here, including the recognizer
            // passed in, and the error is rethrown.
            releaseEffect();
            recorder.release();
            recognizer.close();
            throw error;
        }
    }

    private void capture() {
        long deadline = manual
                ? SystemClock.elapsedRealtime() + NoisySpeechPolicy.WINDOW_MS
                : Long.MAX_VALUE;
        // 1,600 samples per read is 100 ms at 16 kHz.
        short[] buffer = new short[1_600];
        try {
            while (active && SystemClock.elapsedRealtime() < deadline) {
                int count = recorder.read(buffer, 0, buffer.length);
                // active is checked again after the blocking read, so a chunk returned after
                // stop() is never processed.
                if (!active) break;
                if (count < 0) {
                    throw new IllegalStateException("Error de captura: " + count);
                }
                if (count == 0) continue;
                boolean noisy = meter.observe(buffer, count);
                if (noisy && !noiseReported) {
                    noiseReported = true;
                    noiseDetected.run();
                }
                if (recognizer.acceptWaveForm(buffer, count)) {
                    listener.onResult(recognizer.getResult());
                } else if (!manual && !noisy) {
                    listener.onPartialResult(recognizer.getPartialResult());
                }
            }
            // active is still true here only when the manual deadline has passed. A timed-out
            // capture then gets its final result followed by the timeout. After stop(), neither is
            // sent, and errors are not reported either.
            if (active) {
                listener.onFinalResult(recognizer.getFinalResult());
                listener.onTimeout();
            }
        } catch (RuntimeException difficulty) {
            if (active) listener.onError(difficulty);
        } finally {
            active = false;
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
            }
            releaseEffect();
            recorder.release();
            recognizer.close();
        }
    }

    void stop() {
        active = false;
        try {
            recorder.stop();
        } catch (RuntimeException ignored) {
        }
    }

    private void releaseEffect() {
        if (suppressor != null) {
            suppressor.release();
            suppressor = null;
        }
    }
}
