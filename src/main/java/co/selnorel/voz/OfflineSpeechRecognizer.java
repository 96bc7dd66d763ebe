/*
 * Runs offline Spanish dictation with the Vosk library. initialize() unpacks the "model-es" asset
 * in the background and reports onOfflineModelReady; only after that can start() build a 16 kHz
 * Recognizer. start() then feeds audio either through Vosk's SpeechService, with this object as
 * its listener, or through NoisySpeechCapture when UsageSettings.noisy is on. Both paths turn JSON
 * hypotheses into plain text for the Listener. The flags listening, stopping and closed, together
 * with two generation counters, decide which late callbacks still reach the Listener after stop()
 * or close().
 */
package co.selnorel.voz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;
import org.vosk.android.StorageService;

final class OfflineSpeechRecognizer implements RecognitionListener {
    /**
     * Receives the recognizer's output. If onOfflineUncertain is not overridden, it reports a
     * fixed message through onOfflineError. onOfflineNoiseDetected does nothing unless overridden.
     */
    interface Listener {
        void onOfflineModelReady();
        void onOfflinePartial(String text);
        void onOfflineResult(String text);
        default void onOfflineUncertain(String text) {
            onOfflineError("No entendí con suficiente claridad. Usa los botones o vuelve a intentarlo.");
        }
        default void onOfflineNoiseDetected() {}
        void onOfflineError(String message);
    }

    private final Context context;
    private final Listener listener;
    /**
     * Noisy-capture callbacks are posted through this main-looper handler, so they read and change
     * the flags on the main thread.
     */
    private final Handler callbacks = new Handler(Looper.getMainLooper());
    private Model model;
    private SpeechService speechService;
    private NoisySpeechCapture noisyCapture;
    private boolean loading;
    private boolean ready;
    private boolean listening;
    /**
     * Set by stop(), so a final result or error that arrives after a deliberate stop is not
     * reported as new dictation.
     */
    private boolean stopping;
    /**
     * Set by close(). A model that finishes unpacking afterwards is closed instead of kept.
     */
    private boolean closed;
    // Generation counters let callbacks from superseded loads or sessions be ignored.
    private int loadGeneration;
    private int sessionGeneration;

    OfflineSpeechRecognizer(Context context, Listener listener) {
        // Keeping only the application context means this object and its unpack callbacks hold on
        // to no Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    void initialize() {
        // A second call while loading, or once ready, does nothing. After close(), ready is false,
        // so calling this loads the model again.
        if (loading || ready) return;
        closed = false;
        loading = true;
        // The load is tagged with this value. close() increments loadGeneration, which marks the
        // callbacks of an older load as stale.
        int generation = ++loadGeneration;
        StorageService.unpack(context, "model-es", "selnorel-model-es",
            unpacked -> {
                // A model from a stale or closed load is closed at once, so only the current load
                // can set model.
                if (closed || generation != loadGeneration) {
                    unpacked.close();
                    return;
                }
                model = unpacked;
                loading = false;
                ready = true;
                listener.onOfflineModelReady();
            },
            error -> {
                // Errors from stale loads are dropped without telling the listener.
                if (closed || generation != loadGeneration) return;
                loading = false;
                ready = false;
                listener.onOfflineError("No pude preparar el dictado offline: "
                    + error.getMessage());
            });
    }

    boolean isReady() {
        return ready && model != null;
    }

    boolean isLoading() {
        return loading;
    }

    boolean isListening() {
        return listening;
    }

    boolean start() {
        // Returns false without any listener callback when the model is not ready or a session is
        // running.
        if (!isReady() || listening) return false;
        try {
            stopping = false;
            // The same 16 kHz rate is given to the Recognizer and to SpeechService, so the audio
            // matches what the recognizer expects.
            Recognizer recognizer = new Recognizer(model, 16_000.0f);
            boolean noisyListening = UsageSettings.noisy(context);
            if (!noisyListening) {
                try {
                    speechService = new SpeechService(recognizer, 16_000.0f);
                } catch (IOException failure) {
                    // The microphone could not be opened; the recognizer is closed before rethrowing.
                    recognizer.close();
                    throw failure;
                }
                // listening is set before startListening, because the callbacks below ignore
                // anything that arrives while it is false.
                listening = true;
                speechService.startListening(this);
                return true;
            }
            // Word output adds a "result" array with a "conf" value per word to the JSON, and
            // reliable() reads that array.
            recognizer.setWords(true);
            // Every callback built below keeps this value. stop() increments sessionGeneration, so
            // posts still queued from an ended session are ignored.
            int generation = ++sessionGeneration;
            try {
                noisyCapture = new NoisySpeechCapture(
                    recognizer,
                    new RecognitionListener() {
                        @Override
                        public void onPartialResult(String hypothesis) {
                            callbacks.post(() -> {
                                if (generation != sessionGeneration || !listening
                                        || noisyListening) return;
                                String partial = jsonText(hypothesis, "partial");
                                if (!partial.isEmpty()) {
                                    listener.onOfflinePartial(partial);
                                }
                            });
                        }

                        @Override
                        public void onResult(String hypothesis) {
                            deliver(hypothesis);
                        }

                        @Override
                        public void onFinalResult(String hypothesis) {
                            deliver(hypothesis);
                        }

                        private void deliver(String hypothesis) {
                            callbacks.post(() -> {
                                if (generation != sessionGeneration || !listening) return;
                                String text = jsonText(hypothesis, "text");
                                if (text.isEmpty()) return;
                                // Text that fails the confidence check ends the session and goes
                                // to onOfflineUncertain rather than onOfflineResult.
                                if (!reliable(hypothesis, text)) {
                                    stop();
                                    listener.onOfflineUncertain(text);
                                    return;
                                }
                                if (noisyListening) stop();
                                listener.onOfflineResult(text);
                            });
                        }

                        @Override
                        public void onError(Exception exception) {
                            callbacks.post(() -> {
                                // Only the generation is checked here, not listening. The outer
                                // onError then releases the services and reports unless a stop is
                                // in progress.
                                if (generation != sessionGeneration) return;
                                OfflineSpeechRecognizer.this.onError(exception);
                            });
                        }

                        @Override
                        public void onTimeout() {
                            callbacks.post(() -> {
                                if (generation != sessionGeneration || !listening) return;
                                stop();
                                listener.onOfflineError(
                                    "Terminó la escucha. Toca Hablar para continuar.");
                            });
                        }
                    },
                    noisyListening,
                    () -> callbacks.post(() -> {
                        if (generation == sessionGeneration && listening) {
                            listener.onOfflineNoiseDetected();
                        }
                    }));
            } catch (RuntimeException failure) {
                // If NoisySpeechCapture cannot be built, the recognizer is closed before the outer
                // catch reports the failure.
                recognizer.close();
                throw failure;
            }
            noisyCapture.start();
            listening = true;
            return true;
        } catch (IOException | RuntimeException exception) {
            // Any failure to start clears listening, releases whatever was created, reports the
            // message and returns false.
            listening = false;
            shutdownService();
            listener.onOfflineError("No pude iniciar el dictado offline: "
                + exception.getMessage());
            return false;
        }
    }

    void stop() {
        // Increments the generation first, so callbacks already posted from the noisy path become
        // stale even before the capture stops.
        sessionGeneration++;
        if (noisyCapture != null) {
            noisyCapture.stop();
            noisyCapture = null;
        }
        if (speechService == null) {
            listening = false;
            return;
        }
        // stopping is set before speechService.stop(), so any onFinalResult or onError that call
        // triggers is not passed on.
        stopping = true;
        listening = false;
        try {
            speechService.stop();
        } catch (RuntimeException ignored) {
        }
        // Runs even if stop() threw, so the service is always shut down and cleared.
        shutdownService();
    }

    void close() {
        // Marks the object closed and invalidates any unpack in flight, then stops the session and
        // frees the native model. After close(), isReady() is false until initialize() runs again.
        closed = true;
        loadGeneration++;
        loading = false;
        stop();
        ready = false;
        if (model != null) {
            model.close();
            model = null;
        }
    }

    @Override
    public void onPartialResult(String hypothesis) {
        // Used only on the SpeechService path, where partials are forwarded while listening.
        if (!listening) return;
        String partial = jsonText(hypothesis, "partial");
        if (!partial.isEmpty()) listener.onOfflinePartial(partial);
    }

    @Override
    public void onResult(String hypothesis) {
        if (!listening) return;
        String text = jsonText(hypothesis, "text");
        if (!text.isEmpty()) listener.onOfflineResult(text);
    }

    @Override
    public void onFinalResult(String hypothesis) {
        // The result is accepted only if listening was still true and no stop was under way, and
        // this is read before the flags are reset. After stop() has set stopping, the final text
        // is discarded.
        boolean expected = listening && !stopping;
        listening = false;
        shutdownService();
        if (!expected) return;
        String text = jsonText(hypothesis, "text");
        if (!text.isEmpty()) listener.onOfflineResult(text);
    }

    @Override
    public void onError(Exception exception) {
        listening = false;
        shutdownService();
        if (!stopping) {
            // A null exception gets a generic message. Errors are suppressed while stopping.
            listener.onOfflineError(exception == null
                ? "Error de dictado offline."
                : exception.getMessage());
        }
    }

    @Override
    public void onTimeout() {
        // On the SpeechService path a timeout ends the session without any listener callback.
        listening = false;
        shutdownService();
    }

    /**
     * Can be called repeatedly: it stops and clears the noisy capture, then shuts down and clears
     * the SpeechService if one exists, ignoring runtime failures.
     */
    private void shutdownService() {
        if (noisyCapture != null) {
            noisyCapture.stop();
            noisyCapture = null;
        }
        if (speechService == null) return;
        try {
            speechService.shutdown();
        } catch (RuntimeException ignored) {
        }
        speechService = null;
    }

    /**
     * Returns "" for null, empty or malformed JSON, or when the key is absent. For example,
     * {"text":" hola "} with key "text" gives "hola".
     */
    private String jsonText(String payload, String key) {
        if (payload == null || payload.isEmpty()) return "";
        try {
            return new JSONObject(payload).optString(key, "").trim();
        } catch (JSONException exception) {
            return "";
        }
    }

    /**
     * A hypothesis with no "result" array counts as unreliable, and a word without "conf" gets
     * -1.0. For example, {"result":[{"conf":0.9},{"word":"x"}]} gives [0.9, -1.0]. The decision
     * itself is left to NoisySpeechPolicy.reliable.
     */
    private boolean reliable(String payload, String text) {
        try {
            JSONArray words = new JSONObject(payload).optJSONArray("result");
            if (words == null) return false;
            double[] confidences = new double[words.length()];
            for (int index = 0; index < words.length(); index++) {
                confidences[index] = words.getJSONObject(index).optDouble("conf", -1.0);
            }
            return NoisySpeechPolicy.reliable(text, confidences);
        } catch (JSONException exception) {
            return false;
        }
    }
}
