/*
 * Tracks a single spoken-response turn after an alert. begin bumps the generation and resets the
 * attempt, and token embeds both, so a finish id from an earlier turn or attempt never matches.
 * retry allows one extra attempt per turn.
 */
package co.selnorel.voz;

/** Tracks the spoken response turn that may follow a reminder alert. */
final class ReminderFeedback {
    long reminderId; String message = ""; private boolean active;
    private int generation, attempt;
    void begin(long id, String value) { generation++; attempt = 0; active = true; reminderId = id; message = value; }
    boolean active() { return active; }
    String token() { return "reminder-response-finished-" + generation + "-" + attempt; }
    boolean matches(String candidate) { return active && token().equals(candidate); }
    boolean retry() { if (!active || attempt >= 1) return false; attempt++; return true; }
    void complete() { active = false; }
    static boolean alarmSpeech(String id) { return id != null && id.startsWith("reminder-response-"); }
    /**
     * A negative expected value means no volume was saved, so nothing is restored.
     */
    static boolean restoreVolume(int current, int expected) { return expected >= 0 && current == expected; }
}
