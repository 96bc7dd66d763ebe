/*
 * Presents one due reminder as a foreground alert. It first checks that the reminder is still
 * active in ReminderDatabase, then raises the alarm stream to its maximum, takes transient audio
 * focus, plays a tone, plays a heartbeat and speaks the reminder through TextToSpeech on the alarm
 * stream. When speech ends or fails, finishSpeaking restores the audio, replaces the foreground
 * notification with a quiet one and hands off to WakeWordService for a voice reply. A main-thread
 * poller and the focus listener watch for phone calls and switch to deferForActiveCall, which
 * posts a silent notification instead. cleanupAudio, guarded by cleanedUp, is the one teardown
 * point that every path shares.
 */
package co.selnorel.voz;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ReminderAlertService extends Service {
    static final String EXTRA_REMINDER_ID = "reminder_id";
    static final String EXTRA_REMINDER_TEXT = "reminder_text";
    static final String CHANNEL_ID = "selnorel_recorderis_controlados_v3";
    private static final String SILENT_CHANNEL_ID =
            "selnorel_avisos_durante_llamada_v1";
    /**
     * Static and volatile, so other components can read which reminder is being presented without
     * binding. It is -1 when none is; onDestroy clears it only if it still holds this service's
     * reminder.
     */
    static volatile long activeReminderId = -1L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private ToneGenerator alarmTone;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * Both volume markers use -1 to mean "not recorded". cleanupAudio restores the volume only
     * when both are at least 0.
     */
    private int originalAlarmVolume = -1;
    private int raisedAlarmVolume = -1;
    private long currentReminderId = -1L;
    /**
     * Set by cleanupAudio and reset only by beginAlert. While it is true, the TTS init callback,
     * the delayed speak, finishSpeaking and the call poller all return at once.
     */
    private boolean cleanedUp;
    private String currentReminderText = "";
    private boolean authorizedReading;
    /**
     * Sets both how long the tone lasts and the shortest delay before speech may start.
     */
    private static final long ALERT_SOUND_MS = 2400L;
    /**
     * Polls every 350 ms while an alert runs. It does not reschedule once it defers, and
     * cleanupAudio's removeCallbacksAndMessages stops it.
     */
    private final Runnable callMonitor = new Runnable() {
        @Override public void run() {
            if (cleanedUp) return;
            if (CallAudioPolicy.isCallActive(ReminderAlertService.this)) {
                deferForActiveCall();
            } else {
                handler.postDelayed(this, 350L);
            }
        }
    };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives id -1, so the guard below stops the service before intent is
        // dereferenced on the health_read_authorized line.
        final long reminderId = intent == null ? -1L : intent.getLongExtra(EXTRA_REMINDER_ID, -1L);
        final String reminderText = intent == null ? "" : intent.getStringExtra(EXTRA_REMINDER_TEXT);
        if (reminderId < 0L || reminderText == null || reminderText.trim().isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!isReminderActive(reminderId)) {
            // Ignore stale or completed alarms. A service may be running for another reminder,
            // but it must never be stopped because of this duplicate start request.
            if (currentReminderId < 0L) stopSelf();
            return START_NOT_STICKY;
        }
        // Recorded before the call check so deferForActiveCall knows which reminder to re-post.
        currentReminderId = reminderId;
        activeReminderId = reminderId;
        currentReminderText = reminderText.trim();
        authorizedReading = intent.getBooleanExtra(HealthPrivacy.AUTHORIZED, false);
        createChannel(this);
        // A call already in progress means no tone, no speech and no foreground alert; only the
        // silent deferred notification is posted.
        if (CallAudioPolicy.isCallActive(this)) {
            deferForActiveCall();
            return START_NOT_STICKY;
        }
        AlertVoiceStatus.record(this, reminderId,
                "Estoy leyendo el aviso. Puedes usar los botones en cualquier momento.");
        // quiet is false here, so this notification may alert and may carry the full-screen
        // intent.
        startForeground(notificationId(reminderId), buildNotification(this,
                reminderId, currentReminderText, false));
        beginAlert(currentReminderText);
        // Not sticky: if the process is killed, the alert is not replayed with a null intent.
        return START_NOT_STICKY;
    }

    private void beginAlert(final String text) {
        // Tears down any alert that is still playing before starting a new one. It then clears
        // cleanedUp, because cleanupAudio has just set it.
        cleanupAudio(true);
        cleanedUp = false;
        pauseHandsFreeListening();

        // Taken before the tone starts, so the time TextToSpeech spends initialising counts toward
        // the tone's duration.
        final long startedAt = SystemClock.elapsedRealtime();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        handler.post(callMonitor);
        raiseAlarmVolumeTemporarily();
        requestAlarmAudioFocus();
        playAlarmSound();
        // Initialisation is asynchronous. If it fails, or cleanup happened meanwhile,
        // finishSpeaking moves straight to the quiet notification; finishSpeaking itself does
        // nothing if cleanup already ran.
        tts = new TextToSpeech(getApplicationContext(), status -> {
            if (status != TextToSpeech.SUCCESS || cleanedUp) {
                finishSpeaking();
                return;
            }
            final int spanish = tts.setLanguage(new Locale("es", "CO"));
            if (spanish == TextToSpeech.LANG_MISSING_DATA
                    || spanish == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Falls back to Spain Spanish when the Colombian locale has no data or is not
                // supported.
                tts.setLanguage(new Locale("es", "ES"));
            }
            selectOfflineSpanishVoice();
            // The stored rate defaults to 0.84 when the user never set one.
            tts.setSpeechRate(getSharedPreferences("selnorel", MODE_PRIVATE)
                    .getFloat("voice_rate", 0.84f));
            tts.setPitch(1.02f);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                // Progress callbacks arrive off the main thread, so finishing is posted to the
                // main handler. Both done and error end the alert the same way.
                @Override public void onDone(String id) { handler.post(ReminderAlertService.this::finishSpeaking); }
                @Override public void onError(String id) { handler.post(ReminderAlertService.this::finishSpeaking); }
                @Override public void onError(String id, int errorCode) {
                    handler.post(ReminderAlertService.this::finishSpeaking);
                }
            });
            // Speak only after the alarm tone has had its full duration.
            final long elapsed = SystemClock.elapsedRealtime() - startedAt;
            // For example, if initialisation took 900 ms, speech waits another 1500 ms; if it took
            // 3000 ms, the max clamps the wait to 0.
            final long remaining = Math.max(0L, ALERT_SOUND_MS - elapsed);
            handler.postDelayed(() -> speakReminder(text), remaining);
        });
    }

    private void speakReminder(String text) {
        if (cleanedUp || tts == null) return;
        // Release the alarm tone before the heartbeat and the spoken reminder.
        stopAlarmSound();
        // Speech continues only through the heartbeat's callback; the checks in the next method
        // cover a cleanup that happens during the heartbeat.
        HeartbeatPlayer.play(this, () -> speakReminderAfterHeartbeat(text));
    }

    private void speakReminderAfterHeartbeat(String text) {
        if (cleanedUp || tts == null) return;
        final Bundle params = new Bundle();
        // Speech uses the alarm stream so it follows the raised volume and the alarm audio focus.
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
                AudioManager.STREAM_ALARM);
        // True when the text is health-related and UsageSettings does not mark it private. The
        // announcement gets this OR'd with the authorization that came in the intent.
        final boolean privateHealth = HealthPrivacy.health(text)
                && !UsageSettings.privateHealth(this, text);
        // The third argument mirrors what offerHandsFreeResponse checks later: not screen-only,
        // not noisy, and microphone permission granted.
        final String guidedScript = ReminderVoiceSequence.announcement(text,
                authorizedReading || privateHealth,
                !UsageSettings.screenOnly(this) && !UsageSettings.noisy(this)
                        && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED);
        final SharedPreferences preferences = getSharedPreferences("selnorel", MODE_PRIVATE);
        final boolean sayName = preferences.getBoolean(SpokenNamePreference.ENABLED, true);
        // The preferred name defaults to empty and saying it is enabled by default;
        // SpokenNamePreference decides how the prefix is formed.
        final String spokenText = SpokenNamePreference.prefix(
                preferences.getString("preferred_name", ""), sayName, guidedScript);
        // QUEUE_FLUSH drops anything already queued. The utterance id lets the progress listener
        // fire onDone for this text.
        tts.speak(spokenText, TextToSpeech.QUEUE_FLUSH, params, "selnorel-reminder");
    }

    private void selectOfflineSpanishVoice() {
        if (tts == null) return;
        final Set<Voice> available = tts.getVoices();
        if (available == null) return;
        final List<Voice> spanish = new ArrayList<>();
        for (final Voice voice : available) {
            if ("es".equals(voice.getLocale().getLanguage())) spanish.add(voice);
        }
        // Prefer a local voice before any online fallback.
        spanish.sort(Comparator
                .comparingInt((Voice voice) -> voice.isNetworkConnectionRequired() ? 1 : 0)
                .thenComparing(voice -> voice.getName()));
        // With no Spanish voice, the voice chosen by setLanguage stays in place.
        if (!spanish.isEmpty()) tts.setVoice(spanish.get(0));
    }

    private void playAlarmSound() {
        // Runs at full generator volume on the alarm stream. The tone ends by itself after
        // ALERT_SOUND_MS unless stopAlarmSound cuts it sooner.
        alarmTone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        alarmTone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, (int) ALERT_SOUND_MS);
    }

    private void raiseAlarmVolumeTemporarily() {
        if (audioManager == null) return;
        originalAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        // Math.max keeps the target at 1 or more even if the stream reports a maximum of 0.
        final int max = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        // If the volume is already at the maximum, raisedAlarmVolume stays -1, so cleanup never
        // writes the volume.
        if (originalAlarmVolume < max) {
            raisedAlarmVolume = max;
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
        }
    }

    private void requestAlarmAudioFocus() {
        if (audioManager == null) return;
        final AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(change -> {
                    // This only reacts to the transient loss codes, and it defers only when
                    // CallAudioPolicy confirms a call. Other focus changes let the alert go on.
                    if (change <= AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        handler.post(() -> {
                            if (CallAudioPolicy.isCallActive(ReminderAlertService.this)) {
                                deferForActiveCall();
                            }
                        });
                    }
                })
                .build();
        audioManager.requestAudioFocus(focusRequest);
    }

    private void finishSpeaking() {
        // Both onDone and onError may post this method, so the guard keeps the teardown to one
        // run.
        if (cleanedUp) return;
        // Stop audio and restore focus/volume before reverting to a visible notification.
        cleanupAudio(true);
        // If the reminder was completed or snoozed during speech, its notification is removed and no
        // voice reply is offered. Otherwise the loud notification is kept and updated below with
        // quiet set, so it does not alert again.
        final boolean active = currentReminderId >= 0L && isReminderActive(currentReminderId);
        stopForeground(active ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        if (active) {
            final NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                try {
                    manager.notify(notificationId(currentReminderId),
                            buildNotification(this, currentReminderId, currentReminderText));
                } catch (SecurityException ignored) {
                    // Notification permission may be missing.
                }
            }
            offerHandsFreeResponse();
        }
        stopSelf();
    }

    private boolean isHandsFreeEnabled() { return handsFreeEnabled(); }

    private boolean isReminderActive(long reminderId) {
        // A new database is opened on every check and closed in finally, even if find throws. A
        // missing row counts as inactive.
        final ReminderDatabase database = new ReminderDatabase(this);
        try {
            final Reminder reminder = database.find(reminderId);
            return reminder != null && reminder.active;
        } finally {
            database.close();
        }
    }

    private boolean handsFreeEnabled() {
        // Screen-only mode always wins; otherwise hands-free is off unless it was enabled.
        if (UsageSettings.screenOnly(this)) return false;
        return getSharedPreferences("selnorel", MODE_PRIVATE)
                .getBoolean(WakeWordService.PREF_ENABLED, false);
    }

    private void pauseHandsFreeListening() {
        // Sends a pause only when the listener is running, so the microphone listener stays idle
        // while the alert plays.
        if (!WakeWordService.running) return;
        try {
            startService(new Intent(this, WakeWordService.class)
                    .setAction(WakeWordService.ACTION_PAUSE));
        } catch (RuntimeException ignored) {
            // Pausing hands-free listening is best-effort only.
        }
    }

    private void offerHandsFreeResponse() {
        // Checks run in this order: call, noise, screen-only, permission. Each fallback except
        // screen-only publishes a status message pointing the user to the buttons.
        if (CallAudioPolicy.isCallActive(this)) {
            deferForActiveCall();
            return;
        }
        if (UsageSettings.noisy(this)) {
            AlertVoiceStatus.publish(this, currentReminderId,
                    "Ambiente ruidoso. Toca Responder por voz en el aviso o usa los botones.");
            return;
        }
        if (UsageSettings.screenOnly(this)) return;
        final int permission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        // Captured so every status message and the extras name the same reminder.
        final long presentedReminderId = currentReminderId;
        if (permission != PackageManager.PERMISSION_GRANTED) {
            AlertVoiceStatus.publish(this, presentedReminderId,
                    "El micrófono no tiene permiso. Puedes usar los botones del aviso.");
            return;
        }
        AlertVoiceStatus.publish(this, presentedReminderId, AlertVoiceStatus.PREPARING);
        final Intent intent = new Intent(this, WakeWordService.class)
                .setAction(WakeWordService.ACTION_REMINDER_RESPONSE)
                .putExtra(WakeWordService.EXTRA_REMINDER_ID,
                        presentedReminderId)
                .putExtra(HealthPrivacy.AUTHORIZED, authorizedReading)
                .putExtra(WakeWordService.EXTRA_REMINDER_TEXT,
                        currentReminderText);
        try {
            // A failure here, such as a refused foreground start, is reported through
            // AlertVoiceStatus instead of crashing the service.
            startForegroundService(intent);
        } catch (RuntimeException ignored) {
            AlertVoiceStatus.publish(this, presentedReminderId, AlertVoiceStatus.UNAVAILABLE);
        }
    }

    private void deferForActiveCall() {
        // With no reminder recorded there is nothing to keep pending, so the service just stops.
        if (currentReminderId < 0L) {
            stopSelf();
            return;
        }
        // Do not play a ringtone or launch the full-screen alarm over a call; post a
        // silent notification instead.
        cleanupAudio(true);
        AlertVoiceStatus.record(this, currentReminderId,
                "Llamada en curso. El aviso permanece pendiente y se presentará después.");
        stopForeground(true);
        final NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            try {
                // Uses the same id as the alert notification, so the silent deferred version
                // replaces it.
                manager.notify(notificationId(currentReminderId),
                        buildCallDeferredNotification(this, currentReminderId,
                                currentReminderText));
            } catch (SecurityException ignored) {
            }
        }
        // Resumes the listener that beginAlert paused, but only when hands-free is enabled.
        if (handsFreeEnabled()) {
            try {
                startService(new Intent(this, WakeWordService.class)
                        .setAction(WakeWordService.ACTION_RESUME));
            } catch (RuntimeException ignored) {
            }
        }
        stopSelf();
    }

    private void cleanupAudio(boolean restoreVolume) {
        // This guard makes cleanup run once per alert. beginAlert clears cleanedUp to allow the
        // next run.
        if (cleanedUp) return;
        cleanedUp = true;
        // Cancels the call poller, the delayed speak and any posted finish or defer runnables.
        handler.removeCallbacksAndMessages(null);
        stopAlarmSound();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }
        // Restores only if the volume still equals the raised value. For example, with an original
        // of 3 and a raise to 7: if the user moved it to 5 during the alert, it stays at 5.
        if (restoreVolume && audioManager != null
                && originalAlarmVolume >= 0 && raisedAlarmVolume >= 0
                && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == raisedAlarmVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalAlarmVolume, 0);
        }
        // The markers are cleared even when no restore happened, so a later cleanup cannot reuse
        // stale values.
        originalAlarmVolume = -1;
        raisedAlarmVolume = -1;
    }

    private void stopAlarmSound() {
        if (alarmTone != null) {
            alarmTone.stopTone();
            alarmTone.release();
            alarmTone = null;
        }
    }

    @Override public void onDestroy() {
        if (activeReminderId == currentReminderId) activeReminderId = -1L;
        cleanupAudio(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    static void createChannel(Context context) {
        final NotificationManager manager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Alertas importantes", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Avisos con vibración, alarma y lectura en voz alta");
        // Both channels are silent because the service plays its own tone and speech on the alarm
        // stream. The pattern is a 0 ms delay, then alternating vibrate and pause durations in
        // milliseconds.
        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 800, 250, 800, 250, 1200});
        channel.enableLights(true);
        channel.setLightColor(0xFFC24B2F);
        manager.createNotificationChannel(channel);

        final NotificationChannel silentChannel = new NotificationChannel(
                SILENT_CHANNEL_ID, "Avisos aplazados durante llamadas",
                NotificationManager.IMPORTANCE_LOW);
        silentChannel.setDescription("Notificaciones silenciosas que no interrumpen una llamada");
        silentChannel.setSound(null, null);
        silentChannel.enableVibration(false);
        silentChannel.enableLights(false);
        manager.createNotificationChannel(silentChannel);
    }

    static Notification buildNotification(
            Context context, long reminderId, String text) {
        // The quiet variant sets only-alert-once and never attaches a full-screen intent;
        // finishSpeaking uses it for the follow-up notification.
        return buildNotification(context, reminderId, text, true);
    }

    private static Notification buildNotification(
            Context context, long reminderId, String text, boolean quiet) {
        return buildNotification(context, reminderId, text, quiet, CHANNEL_ID, false);
    }

    static Notification buildCallDeferredNotification(
            Context context, long reminderId, String text) {
        return buildNotification(context, reminderId, text, true, SILENT_CHANNEL_ID, true);
    }

    private static Notification buildNotification(
            Context context, long reminderId, String text, boolean quiet,
            String channelId, boolean callDeferred) {
        final Intent open = new Intent(context, ReminderAlertActivity.class)
                .putExtra(EXTRA_REMINDER_ID, reminderId).putExtra(EXTRA_REMINDER_TEXT, text);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes keep each reminder's PendingIntents apart. For id 7: activity 7, snooze
        // 71, complete 72. FLAG_UPDATE_CURRENT refreshes the extras on reuse.
        final PendingIntent activity = PendingIntent.getActivity(context, (int) reminderId, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final Intent snooze = new Intent(context, ReminderActionReceiver.class)
                .setAction(ReminderActionReceiver.ACTION_SNOOZE)
                .putExtra(EXTRA_REMINDER_ID, reminderId);
        final PendingIntent snoozeAction = PendingIntent.getBroadcast(context,
                (int) (reminderId * 10L + 1L), snooze,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final Intent complete = new Intent(context, ReminderActionReceiver.class)
                .setAction(ReminderActionReceiver.ACTION_DONE)
                .putExtra(EXTRA_REMINDER_ID, reminderId);
        final PendingIntent completeAction = PendingIntent.getBroadcast(context,
                (int) (reminderId * 10L + 2L), complete,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("SELNOREL te recuerda")
                .setContentText(UsageSettings.privateHealth(context, text)
                        ? "Tienes un recordatorio de salud" : text)
                .setSubText(callDeferred
                        ? "Llamada en curso · aviso pendiente"
                        : AlertVoiceStatus.message(context, reminderId))
                .setStyle(new Notification.BigTextStyle().bigText(
                        UsageSettings.privateHealth(context, text)
                                ? "Abre el aviso para mostrarlo o autorizar su lectura."
                                : text))
                .setContentIntent(activity)
                .addAction(new Notification.Action.Builder(null,
                        "Posponer 10 min", snoozeAction).build())
                .addAction(new Notification.Action.Builder(null,
                        ReminderResponseCommands.birthday(text) ? "Confirmado" : "Finalizar",
                        completeAction).build())
                .setAutoCancel(false)
                .setOnlyAlertOnce(quiet)
                .setCategory(callDeferred ? Notification.CATEGORY_REMINDER
                        : Notification.CATEGORY_ALARM)
                .setPriority(callDeferred ? Notification.PRIORITY_LOW
                        : Notification.PRIORITY_MAX)
                // Hide the reminder text on a secure lock screen.
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // The full-screen intent is used only for a loud, non-deferred alert with alert_screen_on
        // enabled. From Android 14 on it also requires canUseFullScreenIntent.
        if (!callDeferred && !quiet
                && context.getSharedPreferences("selnorel", MODE_PRIVATE)
                .getBoolean("alert_screen_on", false)) {
            final NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            // Full-screen display is optional and only used when allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    || (manager != null && manager.canUseFullScreenIntent())) {
                builder.setFullScreenIntent(activity, true);
            }
        }
        return builder.build();
    }

    /**
     * The id is narrowed to an int, so the foreground, quiet and deferred notifications for one
     * reminder all share an id and replace one another.
     */
    static int notificationId(long reminderId) { return (int) reminderId; }
}
