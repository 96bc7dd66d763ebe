/*
 * Tracks the RMS level of each audio buffer in a 20-slot ring and, once every slot is filled,
 * reports whether the noise floor stays steadily high.
 */
package co.selnorel.voz;

import java.util.Arrays;

final class AdaptiveNoiseMeter {
    private final double[] levels = new double[20];
    private int next;
    private int count;

    boolean observe(short[] samples, int length) {
        if (length <= 0) return false;
        double total = 0;
        for (int i = 0; i < length; i++) {
            double normalized = samples[i] / 32768.0;
            total += normalized * normalized;
        }
        levels[next] = Math.sqrt(total / length);
        next = (next + 1) % levels.length;
        count = Math.min(count + 1, levels.length);
        if (count < levels.length) return false;
        double[] sorted = levels.clone();
        Arrays.sort(sorted);
        double quiet = sorted[2];
        // The noise floor is the third-quietest level, and the spread is compared against the
        // third-loudest level. For example, a quiet level of 0.02 and sorted[17] of 0.07 give a
        // ratio of 3.5, so the call returns true.
        return quiet >= 0.018 && sorted[17] / Math.max(quiet, 0.0001) < 4.0;
    }
}
