/*
 * Stores the latest voice-reply status text for one alert in shared preferences and rebuilds that
 * alert's notification so it can show the text. publish records the status first. It then reposts
 * the notification only while the reminder is still active and awaiting action. message reads the
 * status back for the given id and replaces stale listening or preparing states with the timeout
 * text.
 */
package co.selnorel.voz;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

final class AlertVoiceStatus {
    static final String LISTENING = "Te escucho durante 10 segundos. También puedes tocar un botón.";
    static final String LISTENING_LONG = "Te escucho durante 30 segundos. También puedes tocar un botón.";
    static final String PREPARING = "Estoy preparando la respuesta por voz. Puedes usar los botones sin esperar.";
    static final String TIMEOUT = "El aviso sigue pendiente. Puedes tocar Posponer o el botón de confirmación.";
    static final String UNAVAILABLE = "No pude activar el micrófono. Abre el aviso y toca Responder por voz, o usa los botones.";

    /**
     * Negative ids are ignored and nothing is recorded. Because the status is written before the
     * reminder lookup, it persists even when no notification is reposted.
     */
    static void publish(Context context, long id, String message) {
        if (id < 0) return;
        record(context, id, message);
        ReminderDatabase database = new ReminderDatabase(context);
        Reminder reminder = database.find(id);
        database.close();
        if (reminder == null || !reminder.active || !reminder.awaitingAction) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        try {
            // A runtime failure while posting is swallowed, so only the stored status remains.
            manager.notify(ReminderAlertService.notificationId(id),
                    ReminderAlertService.buildNotification(context, id, reminder.text));
        } catch (RuntimeException ignored) {
        }
    }

    static void record(Context context, long id, String message) {
        context.getSharedPreferences("selnorel", Context.MODE_PRIVATE).edit()
                .putLong("alert_voice_id", id)
                .putString("alert_voice_status", message)
                .putLong("alert_voice_updated", System.currentTimeMillis())
                .apply();
    }

    static String message(Context context, long id) {
        if (UsageSettings.screenOnly(context)) {
            return "Solo pantalla. Usa Posponer o el botón de confirmación.";
        }
        SharedPreferences preferences = context.getSharedPreferences("selnorel", Context.MODE_PRIVATE);
        // Only one alert's status is kept at a time, so any other id gets the generic hint.
        if (preferences.getLong("alert_voice_id", -1) != id) {
            return "Puedes usar los botones o tocar Responder por voz.";
        }
        String status = preferences.getString("alert_voice_status", "");
        long age = System.currentTimeMillis() - preferences.getLong("alert_voice_updated", 0);
        // Each listening state expires 2 s after its spoken window (10 s becomes 12 s, 30 s
        // becomes 32 s), and preparing expires after 45 s. For example, LISTENING recorded 13 s
        // ago returns TIMEOUT.
        if ((LISTENING.equals(status) && age > 12_000)
                || (LISTENING_LONG.equals(status) && age > 32_000)
                || (PREPARING.equals(status) && age > 45_000)) {
            return TIMEOUT;
        }
        return status;
    }
}
