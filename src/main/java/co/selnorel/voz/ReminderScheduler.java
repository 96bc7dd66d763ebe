/*
 * Arms and cancels reminder alarms through AlarmManager, each a broadcast to ReminderReceiver
 * carrying the reminder id. schedule and cancel derive the same request code from the id, so
 * cancel finds the alarm that schedule created. restoreAll reloads reminders, moves overdue
 * recurring ones forward, re-arms them, then re-arms repeat alarms for reminders still awaiting
 * action.
 */
package co.selnorel.voz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

final class ReminderScheduler {
    private ReminderScheduler() {
    }

    static void schedule(Context context, Reminder reminder) {
        if (reminder == null || !reminder.active || reminder.triggerAt <= 0) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(ReminderReceiver.EXTRA_REMINDER_ID, reminder.id);
        // FLAG_UPDATE_CURRENT reuses a PendingIntent with the same request code and replaces its
        // extras, so rescheduling moves the alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode(reminder.id),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A trigger time in the past or within the next second becomes one second from now.
        long triggerAt = Math.max(reminder.triggerAt, System.currentTimeMillis() + 1000);
        // From Android 12 without exact alarm permission, an inexact alarm is set instead, which
        // the system may deliver later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent);
            return;
        }
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent);
    }

    static void cancel(Context context, long id) {
        ReminderRepeats.cancel(context, id);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, ReminderReceiver.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists; matching ignores
        // extras, so this intent without the id still finds the scheduled one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode(id),
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    static void restoreAll(Context context) {
        ReminderDatabase database = new ReminderDatabase(context);
        long now = System.currentTimeMillis();
        for (Reminder reminder : database.activeScheduled()) {
            // Non-recurring reminders awaiting action are left to the repeat loop below.
            if (reminder.awaitingAction && !reminder.isRecurring()) {
                continue;
            }
            if (reminder.triggerAt <= now && reminder.isRecurring()) {
                long next = ReminderParser.nextOccurrence(reminder, now);
                reminder.triggerAt = next;
                reminder.displayWhen = ReminderParser.formatDate(next);
                database.updateNext(reminder.id, next, reminder.displayWhen);
            }
            schedule(context, reminder);
        }
        for (Reminder reminder : database.awaitingAction()) {
            int repeats = database.repeatCount(reminder.id);
            // Repeats are spaced five minutes apart from the last trigger.
            long next = reminder.lastTriggeredAt + ((repeats + 1) * ReminderRepeatPolicy.INTERVAL_MS);
            // With two repeats already done, next is lastTriggeredAt plus three intervals, and
            // never earlier than one second from now.
            ReminderRepeats.schedule(context, reminder, repeats, Math.max(now + 1000, next));
        }
        database.close();
    }

    private static int requestCode(long id) {
        // Keeps the low 31 bits, giving a non-negative code; ids equal in those bits share one
        // alarm slot.
        return (int) (id & Integer.MAX_VALUE);
    }
}
