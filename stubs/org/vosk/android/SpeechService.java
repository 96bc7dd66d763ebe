/*
 * Stand-in for Vosk's org.vosk.android.SpeechService: records 16 kHz mono PCM with AudioRecord on its
 * own thread, feeds the Recognizer and posts results to the main thread. stop() posts the final result.
 */
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

/**
 * Vosk's SpeechService also offers startListening with a timeout that ends in onTimeout; this stub
 * has no such overload and never calls onTimeout.
 */
public class SpeechService {
    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final int bufferSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean active;
    private Thread worker;
    private RecognitionListener listener;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        bufferSize = Math.round(sampleRate * 0.1f);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int) sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
        }
    }

    public boolean startListening(RecognitionListener listener) {
        if (worker != null) return false;
        this.listener = listener;
        recorder.startRecording();
        active = true;
        worker = new Thread(this::capture, "vosk-speech-service");
        worker.start();
        return true;
    }

    public boolean stop() {
        if (!halt()) return false;
        String result = recognizer.getFinalResult();
        main.post(() -> listener.onFinalResult(result));
        return true;
    }

    public void shutdown() {
        halt();
        recorder.release();
    }

    private boolean halt() {
        if (worker == null) return false;
        active = false;
        try {
            worker.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        worker = null;
        try {
            recorder.stop();
        } catch (IllegalStateException ignored) {
        }
        return true;
    }

    private void capture() {
        short[] buffer = new short[bufferSize];
        while (active) {
            int count = recorder.read(buffer, 0, buffer.length);
            if (!active) break;
            if (count < 0) {
                active = false;
                main.post(() -> listener.onError(new IOException("Error reading from AudioRecord")));
                break;
            }
            if (recognizer.acceptWaveForm(buffer, count)) {
                String result = recognizer.getResult();
                main.post(() -> listener.onResult(result));
            } else {
                String partial = recognizer.getPartialResult();
                main.post(() -> listener.onPartialResult(partial));
            }
        }
    }
}
