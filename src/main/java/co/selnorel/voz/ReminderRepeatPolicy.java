package co.selnorel.voz;

/** A triggered reminder may repeat only while it is still active and awaiting action, up to LIMIT times. */
final class ReminderRepeatPolicy {
    /**
     * Three repeats, 300,000 ms (5 minutes) apart.
     */
    static final int LIMIT = 3; static final long INTERVAL_MS = 5 * 60_000L;
    static boolean eligible(boolean active, boolean awaiting, long epoch, int count) {
        // Epoch 0 means the reminder has not triggered, or its trigger was cleared by snooze.
        return active && awaiting && epoch > 0 && count >= 0 && count < LIMIT;
    }
}
