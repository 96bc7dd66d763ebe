/*
 * Shows a full-screen, lock-screen-capable alert for the one reminder whose id arrives as an
 * intent extra, and closes itself when that reminder is missing, inactive or no longer awaiting
 * action. showAlert builds the whole view in code and runs again for each new intent. Its buttons
 * do one of four things: send snooze or done to ReminderActionReceiver, restart
 * ReminderAlertService to read the text aloud, start WakeWordService for a voice reply, or just
 * close. A main-thread handler runs checkPending, which polls the database while the activity is
 * started and refreshes the voice status line.
 */
package co.selnorel.voz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Full-screen reminder alert that can show over the lock screen. */
public final class ReminderAlertActivity extends Activity {
    /**
     * Runs both the polling loop and the 90-second screen-on timeout; showAlert and onDestroy
     * clear all of its callbacks together.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reread from the current intent on every showAlert, so after onNewIntent every later button
     * acts on the new reminder.
     */
    private long reminderId;
    private String reminderText;
    /**
     * Stays null if showAlert finished early before building the view, hence the null guard in
     * checkPending.
     */
    private TextView voiceStatus;

    /**
     * Opens and closes the database on each tick. It finishes as soon as the reminder has been
     * resolved elsewhere; otherwise it updates the status text and reschedules itself one second
     * later.
     */
    private final Runnable checkPending = new Runnable() {
        @Override public void run() {
            ReminderDatabase database = new ReminderDatabase(ReminderAlertActivity.this);
            Reminder reminder = database.find(reminderId);
            database.close();
            if (reminder == null || !reminder.active || !reminder.awaitingAction) {
                finish();
            } else {
                if (voiceStatus != null) voiceStatus.setText(AlertVoiceStatus.message(ReminderAlertActivity.this, reminderId));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // API 27 and later use the Activity methods; older releases use the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // A task posted by showAlert clears this after 90 seconds, so the screen can sleep if
        // nobody answers.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showAlert();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // showAlert reads the id through getIntent(), so without setIntent the previous reminder
        // would be shown again.
        setIntent(intent);
        showAlert();
    }

    private void showAlert() {
        // Drops earlier polls and the old screen-on timeout so a rebuilt alert never runs two
        // polling chains.
        handler.removeCallbacksAndMessages(null);
        reminderId = getIntent().getLongExtra(ReminderAlertService.EXTRA_REMINDER_ID, -1L);
        ReminderDatabase database = new ReminderDatabase(this);
        Reminder reminder = database.find(reminderId);
        database.close();
        if (reminder == null || !reminder.active || !reminder.awaitingAction) { finish(); return; }
        reminderText = reminder.text;
        boolean privateHealth = UsageSettings.privateHealth(this, reminderText);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int)(24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.rgb(255, 244, 206));
        TextView title = new TextView(this);
        // Health reminders get a generic title instead of the greeting personalized with the
        // stored preferred name.
        title.setText(privateHealth ? "Recordatorio de salud" : VoiceGreeting.personalize(getSharedPreferences("selnorel", MODE_PRIVATE).getString("preferred_name", ""), "SELNOREL te recuerda"));
        title.setTextSize(27);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        title.setTextColor(Color.rgb(24, 61, 49));
        layout.addView(title);
        TextView body = new TextView(this);
        // Private health text stays behind a prompt unless the intent sets HealthPrivacy.SHOW;
        // "Mostrar sin leer" reveals it without speech.
        body.setText(privateHealth && !getIntent().getBooleanExtra(HealthPrivacy.SHOW, false) ? "¿Quieres escuchar o mostrar el recordatorio?" : reminderText);
        body.setTextSize(30);
        body.setTextColor(Color.rgb(24, 61, 49));
        body.setPadding(0, padding, 0, padding);
        layout.addView(body);
        if (privateHealth) addButton(layout, "Mostrar sin leer", () -> body.setText(reminderText));
        addButton(layout, "Escuchar recordatorio", this::readReminderAloud);
        voiceStatus = new TextView(this); voiceStatus.setTextSize(19); voiceStatus.setTextColor(Color.rgb(24, 61, 49)); voiceStatus.setPadding(0,0,0,padding); voiceStatus.setText(AlertVoiceStatus.message(this, reminderId)); layout.addView(voiceStatus);
        addButton(layout, "Posponer 10 minutos", () -> resolve(ReminderActionReceiver.ACTION_SNOOZE));
        // Only the label differs for birthdays; both labels send ACTION_DONE.
        addButton(layout, ReminderResponseCommands.birthday(reminderText) ? "Confirmado" : "Finalizar aviso", () -> resolve(ReminderActionReceiver.ACTION_DONE));
        // Screen-only mode leaves out both voice-reply buttons.
        if (!UsageSettings.screenOnly(this)) {
            addButton(layout, "Responder por voz · 10 segundos", () -> startVoiceResponse(ResponseWindow.STANDARD_MS));
            addButton(layout, "Responder con más tiempo · 30 segundos", () -> startVoiceResponse(ResponseWindow.EXTENDED_MS));
        }
        // Only closes the activity, so the reminder stays awaiting action in the database.
        addButton(layout, "Cerrar · dejar pendiente", this::finish);
        ScrollView scroll = new ScrollView(this); scroll.addView(layout); setContentView(scroll);
        handler.postDelayed(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON), 90000L);
        // onStart removes this delayed post and runs the check at once, so polling effectively
        // begins immediately.
        handler.postDelayed(checkPending, 3000L);
    }

    private void startVoiceResponse(long windowMs) {
        // Without microphone permission it records an explanatory status for this reminder and
        // keeps the alert open, so the buttons stay usable.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Activa el permiso de micrófono en SELNOREL. Puedes usar los botones.", Toast.LENGTH_LONG).show();
            String message = "El micrófono no tiene permiso. Puedes usar los botones del aviso.";
            AlertVoiceStatus.publish(this, reminderId, message);
            voiceStatus.setText(AlertVoiceStatus.message(this, reminderId));
            return;
        }
        // Stops the alert service before the voice service starts, so the two never run at the
        // same time.
        stopService(new Intent(this, ReminderAlertService.class));
        AlertVoiceStatus.publish(this, reminderId, AlertVoiceStatus.PREPARING);
        voiceStatus.setText(AlertVoiceStatus.PREPARING);
        // If the start throws, the status becomes UNAVAILABLE and the alert service stays stopped;
        // a toast points to the buttons instead.
        try {
            startForegroundService(new Intent(this, WakeWordService.class)
                    .setAction(WakeWordService.ACTION_REMINDER_RESPONSE)
                    .putExtra(WakeWordService.EXTRA_REMINDER_ID, reminderId)
                    .putExtra(NoisySpeechPolicy.MANUAL, true)
                    .putExtra(WakeWordService.EXTRA_RESPONSE_WINDOW, windowMs)
                    .putExtra(WakeWordService.EXTRA_REMINDER_TEXT, reminderText));
        } catch (RuntimeException error) {
            AlertVoiceStatus.publish(this, reminderId, AlertVoiceStatus.UNAVAILABLE);
            voiceStatus.setText(AlertVoiceStatus.UNAVAILABLE);
            Toast.makeText(this, "No pude abrir el micrófono. Usa Posponer o Finalizar.", Toast.LENGTH_LONG).show();
        }
    }

    private void readReminderAloud() {
        // Stopping first makes the start below a fresh run with HealthPrivacy.AUTHORIZED set,
        // since pressing the button counts as consent to read aloud.
        stopService(new Intent(this, ReminderAlertService.class));
        try {
            startForegroundService(new Intent(this, ReminderAlertService.class)
                    .putExtra(ReminderAlertService.EXTRA_REMINDER_ID, reminderId)
                    .putExtra(ReminderAlertService.EXTRA_REMINDER_TEXT, reminderText)
                    .putExtra(HealthPrivacy.AUTHORIZED, true));
        } catch (RuntimeException error) {
            Toast.makeText(this, "No pude iniciar la lectura. Puedes verlo en pantalla.", Toast.LENGTH_LONG).show();
        }
    }

    private void addButton(LinearLayout layout, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(22);
        button.setAllCaps(false);
        // Style depends on the label prefix, so renaming a label can change its look. "Responder
        // por voz" and "Cerrar" get a white fill with dark text; "Posponer" gets a dark fill with
        // white text.
        boolean secondary = label.startsWith("Cerrar") || label.startsWith("Responder");
        GradientDrawable shape = new GradientDrawable();
        // Sizes are in dp times density. At density 2 this gives a 32 px radius, a 2 px stroke, a
        // 144 px minimum height and a 24 px bottom margin.
        shape.setCornerRadius(16 * getResources().getDisplayMetrics().density);
        shape.setColor(secondary ? Color.WHITE : Color.rgb(24, 61, 49));
        shape.setStroke((int)getResources().getDisplayMetrics().density, Color.rgb(24, 61, 49));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(90, 194, 75, 47)), shape, null));
        button.setTextColor(secondary ? Color.rgb(24, 61, 49) : Color.WHITE);
        button.setMinHeight((int)(72 * getResources().getDisplayMetrics().density));
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,(int)(12 * getResources().getDisplayMetrics().density));
        layout.addView(button, params);
    }

    private void resolve(String action) {
        // Sends an explicit broadcast carrying the reminder id and finishes right away; the
        // receiver applies snooze or done on its own.
        sendBroadcast(new Intent(this, ReminderActionReceiver.class).setAction(action).putExtra(ReminderAlertService.EXTRA_REMINDER_ID, reminderId));
        finish();
    }

    @Override protected void onDestroy() {
        // Cancels the polling and the screen-on timeout so neither runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override protected void onStart() {
        super.onStart();
        // Removing before posting keeps a single polling chain, both after the delayed post from
        // showAlert and on return from the background.
        handler.removeCallbacks(checkPending);
        handler.post(checkPending);
    }

    @Override protected void onStop() {
        // Polling pauses while the alert is hidden; onStart restarts it with an immediate check.
        handler.removeCallbacks(checkPending);
        super.onStop();
    }
}
