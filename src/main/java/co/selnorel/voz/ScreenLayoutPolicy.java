/*
 * Sizes the content column and decides when to use the wide layout from screen metrics.
 */
package co.selnorel.voz;

final class ScreenLayoutPolicy {
    private static final int WIDE_CONTENT_MAX_DP = 760;
    private static final int PHONE_CONTENT_MAX_DP = 620;
    private static final int WIDE_MIN_WIDTH_DP = 700;
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private ScreenLayoutPolicy() {
    }

    static int contentWidthPx(int availablePx, float density, boolean wide) {
        // Example: wide at density 2.0 caps at 1520 px, and a negative available width yields 0.
        int maximumPx = Math.round((wide ? WIDE_CONTENT_MAX_DP : PHONE_CONTENT_MAX_DP) * density);
        return Math.min(Math.max(0, availablePx), maximumPx);
    }

    static boolean useWideLayout(int widthDp, int heightDp, int smallestWidthDp) {
        // Wide needs a tablet-sized smallest width, at least 700 dp across, and landscape
        // orientation.
        return smallestWidthDp >= TABLET_SMALLEST_WIDTH_DP
                && widthDp >= WIDE_MIN_WIDTH_DP
                && widthDp > heightDp;
    }
}
