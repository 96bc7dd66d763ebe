/*
 * Judges whether a recognized phrase can be trusted from its per-word confidences, and allows
 * background listening only when it is not restricted and the control is enabled.
 */
package co.selnorel.voz;

final class NoisySpeechPolicy {
    static final String ENABLED = "noisy_environment";
    static final String MANUAL = "manual_voice_response";
    static final long WINDOW_MS = 30_000L;

    static boolean reliable(String text, double[] words) {
        if (text == null || text.trim().isEmpty() || text.contains("[unk]") || words.length == 0) {
            return false;
        }
        double total = 0.0;
        for (double confidence : words) {
            // Every word confidence must be finite and between 0.35 and 1.0, and the mean must
            // reach 0.65. For example, {0.9, 0.5} passes with a mean of 0.7, while {0.95, 0.3}
            // fails on 0.3.
            if (!Double.isFinite(confidence) || confidence < 0.35 || confidence > 1.0) {
                return false;
            }
            total += confidence;
        }
        return total / words.length >= 0.65;
    }

    static boolean backgroundAllowed(boolean restricted, boolean controlEnabled) {
        return !restricted && controlEnabled;
    }
}
