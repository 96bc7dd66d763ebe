/*
 * Handles reminder alarms. A first trigger marks the reminder triggered, while a repeat broadcast
 * must first win claimRepeat for its epoch and count. The row is then reread, the next repeat is
 * scheduled five minutes out, and the alert is either deferred to a notification during a call or
 * handed to ReminderAlertService. For first triggers of recurring reminders the next occurrence is
 * stored and scheduled. The database is closed on every return path.
 */
package co.selnorel.voz;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
    static final String EXTRA_REMINDER_ID = "reminder_id";
    @Override public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(EXTRA_REMINDER_ID, -1); if (id < 0) return;
        ReminderDatabase db = new ReminderDatabase(context); Reminder reminder = db.find(id);
        if (reminder == null || !reminder.active) { db.close(); return; }
        int repeat = 0;
        if (ReminderRepeats.ACTION.equals(intent.getAction())) {
            // Missing extras give -1, which claimRepeat refuses. After a successful claim the
            // count is incremented so the next alarm carries it: a claimed count 0 schedules the
            // next repeat with 1.
            repeat = intent.getIntExtra(ReminderRepeats.COUNT, -1);
            long epoch = intent.getLongExtra(ReminderRepeats.EPOCH, -1);
            if (!db.claimRepeat(id, epoch, repeat)) { db.close(); return; }
            repeat++;
        } else {
            db.markTriggered(reminder.id);
        }
        // Reread so the repeat check sees the awaiting state and epoch just written.
        Reminder pending = db.find(id);
        if (pending == null || !pending.active) { db.close(); return; }
        // Scheduled before the call check, so a suppressed alert still repeats; at count 3
        // ReminderRepeatPolicy.eligible stops the chain.
        ReminderRepeats.schedule(context, pending, repeat,
            System.currentTimeMillis() + ReminderRepeatPolicy.INTERVAL_MS);
        if (CallAudioPolicy.isCallActive(context)) {
            String limitation = "Llamada en curso. El aviso permanece pendiente y se presentará después.";
            AlertVoiceStatus.record(context, pending.id, limitation);
            ReminderAlertService.createChannel(context);
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            if (notifications != null) {
                try {
                    notifications.notify(ReminderAlertService.notificationId(pending.id),
                        ReminderAlertService.buildCallDeferredNotification(context, pending.id,
                            pending.text));
                } catch (SecurityException denied) {
                    // Notification not allowed; the reminder stays pending.
                }
            }
            // Repeat broadcasts skip this, so a recurring reminder advances once per occurrence
            // rather than once per repeat.
            if (!ReminderRepeats.ACTION.equals(intent.getAction()) && pending.isRecurring()) {
                long next = ReminderParser.nextOccurrence(pending, System.currentTimeMillis() + 1000);
                pending.triggerAt = next; pending.displayWhen = ReminderParser.formatDate(next);
                db.updateNext(pending.id, next, pending.displayWhen);
                ReminderScheduler.schedule(context, pending);
            }
            db.close();
            return;
        }
        context.startForegroundService(new Intent(context, ReminderAlertService.class)
            .putExtra(EXTRA_REMINDER_ID, pending.id).putExtra(ReminderAlertService.EXTRA_REMINDER_TEXT, pending.text));
        if (!ReminderRepeats.ACTION.equals(intent.getAction()) && pending.isRecurring()) {
            long next = ReminderParser.nextOccurrence(pending, System.currentTimeMillis() + 1000);
            pending.triggerAt = next; pending.displayWhen = ReminderParser.formatDate(next);
            db.updateNext(pending.id, next, pending.displayWhen); ReminderScheduler.schedule(context, pending);
        }
        db.close();
    }
}
