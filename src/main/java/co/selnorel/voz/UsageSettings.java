/*
 * Reads and records user choices about how the app speaks: noisy mode, screen-only output, health
 * privacy and the time of the last reminder response.
 */
package co.selnorel.voz;

import android.content.Context;

/**
 * Every setting is read from the "selnorel" preferences file.
 */
final class UsageSettings {
    static final String SCREEN_ONLY = "screen_only";

    static boolean noisy(Context context) {
        return context.getSharedPreferences("selnorel", Context.MODE_PRIVATE)
                .getBoolean(NoisySpeechPolicy.ENABLED, false);
    }

    /**
     * apply() saves asynchronously, so the timestamp is visible in memory at once but may reach
     * disk later.
     */
    static void reminderResponded(Context context) {
        context.getSharedPreferences("selnorel", Context.MODE_PRIVATE).edit()
                .putLong(ReminderReturnPolicy.LAST_RESPONSE, System.currentTimeMillis()).apply();
    }

    /**
     * A reminder never answered reads as 0, and that value with the current time is left to
     * ReminderReturnPolicy to judge.
     */
    static boolean quietReminderReturn(Context context) {
        return ReminderReturnPolicy.quietReturn(
                context.getSharedPreferences("selnorel", Context.MODE_PRIVATE)
                        .getLong(ReminderReturnPolicy.LAST_RESPONSE, 0), System.currentTimeMillis());
    }

    /**
     * True only for health text while direct health reading is off or unset; other text is never
     * private.
     */
    static boolean privateHealth(Context context, String text) {
        return HealthPrivacy.health(text)
                && !context.getSharedPreferences("selnorel", Context.MODE_PRIVATE)
                .getBoolean(HealthPrivacy.DIRECT, false);
    }

    static boolean screenOnly(Context context) {
        return context.getSharedPreferences("selnorel", Context.MODE_PRIVATE)
                .getBoolean(SCREEN_ONLY, false);
    }
}
