/*
 * Recognizes three reminder action names and tells whether a resume came within 15 seconds of a
 * start.
 */
package co.selnorel.voz;

final class ReminderReturnPolicy {
    static final String LAST_RESPONSE = "last_reminder_response_at";

    static boolean confirmation(String action) {
        return "reminder-action".equals(action)
                || "reminder-rescheduled".equals(action)
                || "reminder-finished".equals(action);
    }

    static boolean quietReturn(long started, long resumed) {
        // started 1000 with resumed 16000 gives true; resumed 16001, or a started of zero or less,
        // gives false.
        return started > 0 && resumed >= started && resumed - started <= 15_000L;
    }
}
