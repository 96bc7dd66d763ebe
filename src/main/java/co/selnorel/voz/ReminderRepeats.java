/*
 * Keeps at most one repeat alarm per reminder. The alarm is identified by the action plus the data
 * URI holding the id, because PendingIntent matching ignores extras. So schedule replaces the
 * previous alarm's epoch and count through FLAG_UPDATE_CURRENT, and cancel finds it with the same
 * intent.
 */
package co.selnorel.voz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

final class ReminderRepeats {
    static final String ACTION = "co.selnorel.voz.REPEAT_PENDING";
    static final String EPOCH = "repeat_epoch";
    static final String COUNT = "repeat_count";

    private static Intent intent(Context context, long id) {
        return new Intent(context, ReminderReceiver.class).setAction(ACTION)
            .setData(Uri.parse("selnorel://repeat/" + id)).putExtra(ReminderReceiver.EXTRA_REMINDER_ID, id);
    }

    static void schedule(Context context, Reminder reminder, int count, long triggerAt) {
        if (!ReminderRepeatPolicy.eligible(reminder.active, reminder.awaitingAction,
            reminder.lastTriggeredAt, count)) return;
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return;
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
            intent(context, reminder.id).putExtra(EPOCH, reminder.lastTriggeredAt)
                .putExtra(COUNT, count), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Never less than one second ahead, even for a past trigger time.
        long when = Math.max(triggerAt, System.currentTimeMillis() + 1000L);
        try {
            // On Android 12 and later without exact-alarm permission, or when the exact call
            // throws SecurityException, an inexact alarm is used, which may fire later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms())
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
            else alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
        } catch (SecurityException denied) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
        }
    }

    static void cancel(Context context, long id) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent(context, id),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_NO_CREATE yields null when no repeat alarm exists, so there is nothing to cancel.
        if (pending == null) return;
        if (alarm != null) alarm.cancel(pending);
        pending.cancel();
    }
}
