/*
 * Handles the snooze and done buttons of a reminder alert. It first stops the alert and clears its
 * notification, then updates the stored reminder: snooze moves the trigger 10 minutes ahead and
 * reschedules it, and done acknowledges it.
 */
package co.selnorel.voz;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderActionReceiver extends BroadcastReceiver {
    static final String ACTION_SNOOZE = "co.selnorel.voz.action.SNOOZE_REMINDER";
    static final String ACTION_DONE = "co.selnorel.voz.action.COMPLETE_REMINDER";
    /**
     * Ten minutes in milliseconds, which is 600,000.
     */
    static final long SNOOZE_MS = 10 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(ReminderAlertService.EXTRA_REMINDER_ID, -1L);
        // A missing reminder id reads as -1 and is ignored, as are any other actions.
        if (id < 0) return;
        if (!ACTION_SNOOZE.equals(intent.getAction())
            && !ACTION_DONE.equals(intent.getAction())) return;
        UsageSettings.reminderResponded(context);
        context.stopService(new Intent(context, ReminderAlertService.class));
        if (!context.getSharedPreferences("selnorel", Context.MODE_PRIVATE)
            .getBoolean(WakeWordService.PREF_ENABLED, false)) {
            context.stopService(new Intent(context, WakeWordService.class));
        }
        NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(ReminderAlertService.notificationId(id));
        }

        ReminderDatabase database = new ReminderDatabase(context);
        Reminder reminder = database.find(id);
        // The reminder may no longer exist; the database is still closed before returning.
        if (reminder == null) {
            database.close();
            return;
        }
        if (ACTION_SNOOZE.equals(intent.getAction())) {
            long triggerAt = System.currentTimeMillis() + SNOOZE_MS;
            // The in-memory reminder is updated before scheduling, so ReminderScheduler receives
            // the new time and display text that were also written to the database.
            reminder.triggerAt = triggerAt;
            reminder.displayWhen = ReminderParser.formatDate(triggerAt);
            database.snooze(reminder.id, triggerAt, reminder.displayWhen);
            ReminderScheduler.schedule(context, reminder);
        } else if (ACTION_DONE.equals(intent.getAction())) {
            database.acknowledge(reminder);
        }
        database.close();
    }
}
