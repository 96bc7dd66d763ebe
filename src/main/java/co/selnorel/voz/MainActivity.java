package co.selnorel.voz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The app's start: the menu of sections and every screen behind it, built in code like
 * ReminderAlertActivity. One TextToSpeech speaks the prompts and the "Hablar" button dictates
 * through OfflineSpeechRecognizer.
 */
public final class MainActivity extends Activity
        implements TextToSpeech.OnInitListener, OfflineSpeechRecognizer.Listener {
    private static final String SECTIONS = "Hoy, Salud, Avisos, Préstamos, Fechas especiales, "
            + "Contactos y mensajes, Servicios de confianza, Recreación, Auxilio y Tu SELNOREL";

    private SharedPreferences prefs;
    private TextToSpeech tts;
    private boolean ttsReady;
    private String pendingSpeech;
    private OfflineSpeechRecognizer recognizer;
    private boolean dictationRequested;
    private LinearLayout layout;
    private TextView status;
    private EditText focusedField;
    /** The shown screen's own voice answers; true when the words were taken. */
    private Predicate<String> voiceAnswers;
    /** Rebuilds the shown screen; null on the menu. */
    private Runnable current;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("selnorel", MODE_PRIVATE);
        if (!UsageSettings.screenOnly(this)) tts = new TextToSpeech(getApplicationContext(), this);
        showMenu();
        greet();
        handleVoiceCommand(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleVoiceCommand(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // While the app is shown, background listening pauses; the pause also acknowledges a
        // hand-off from WakeWordService.
        if (WakeWordService.running) {
            startService(new Intent(this, WakeWordService.class).setAction(WakeWordService.ACTION_PAUSE));
        } else if (handsFreeWanted()) {
            try {
                startForegroundService(new Intent(this, WakeWordService.class)
                        .setAction(WakeWordService.ACTION_START)
                        .putExtra(WakeWordService.EXTRA_START_PAUSED, true));
            } catch (RuntimeException refused) {
                setStatus("No pude preparar el modo manos libres.");
            }
        }
    }

    @Override protected void onStop() {
        if (recognizer != null) recognizer.stop();
        if (WakeWordService.running && handsFreeWanted()) {
            startService(new Intent(this, WakeWordService.class).setAction(WakeWordService.ACTION_RESUME));
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (recognizer != null) recognizer.close();
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if (current != null) showMenu();
        else super.onBackPressed();
    }

    private boolean handsFreeWanted() {
        return prefs.getBoolean(WakeWordService.PREF_ENABLED, false) && !UsageSettings.screenOnly(this);
    }

    // ---- Menu and start ----

    private void showMenu() {
        LinearLayout menu = screen(null, "SELNOREL", VoiceGreeting.personalize(
                prefs.getString("preferred_name", ""), "¿Qué quieres hacer?"));
    }

    private void greet() {
        String name = prefs.getString("preferred_name", "");
        if (!UsageSettings.quietReminderReturn(this)) {
            String greeting = "Hola, soy SELNOREL. Toca una opción o toca Hablar.";
            setStatus(VoiceGreeting.personalize(name, greeting));
            speak(prefs.getBoolean(SpokenNamePreference.ENABLED, true)
                    ? VoiceGreeting.personalize(name, greeting) : greeting);
        }
        SpecialDateDatabase dates = new SpecialDateDatabase(this);
        Calendar now = Calendar.getInstance();
        SpecialDateBriefing briefing = new SpecialDateBriefing(dates.allUpcoming(), now);
        dates.close();
        StringBuilder announcement = new StringBuilder();
        if (SpecialDateBriefing.shouldAnnounceWeekly(now) && !briefing.weekly.isEmpty()
                && !briefing.weekKey.equals(prefs.getString("special_dates_week_key", ""))) {
            announcement.append(briefing.weekly);
            prefs.edit().putString("special_dates_week_key", briefing.weekKey).apply();
        }
        if (!briefing.daily.isEmpty()
                && !briefing.dayKey.equals(prefs.getString("special_dates_day_key", ""))) {
            announcement.append(briefing.daily);
            prefs.edit().putString("special_dates_day_key", briefing.dayKey).apply();
        }
        if (announcement.length() > 0) {
            addText(layout, announcement.toString().trim(), 20);
            speakAfter(announcement.toString().trim());
        }
    }

    // ---- Voice ----

    private void handleVoiceCommand(Intent intent) {
        String command = intent == null ? null : intent.getStringExtra(WakeWordService.EXTRA_VOICE_COMMAND);
        if (command == null) return;
        intent.removeExtra(WakeWordService.EXTRA_VOICE_COMMAND);
        navigate(command);
    }

    /** Words from "Hablar": the focused field takes them on a form, else the screen, else navigation. */
    private void heard(String text) {
        if (focusedField != null) {
            focusedField.setText(text);
            setStatus("Escuché: “" + text + "”. Revisa el texto y toca el botón para continuar.");
            return;
        }
        String spoken = ServiceContactCommands.normalize(text);
        if (voiceAnswers != null && voiceAnswers.test(spoken)) return;
        navigate(text);
    }

    /** Opens the section that a spoken command asks for; false when nothing matched. */
    private boolean navigate(String command) {
        String spoken = ServiceContactCommands.normalize(command);
        if (MainMenuCommands.requestsOptions(spoken)) {
            say("Puedo ayudarte con: " + SECTIONS + ".");
            return true;
        }
        if (!HandsFreeCommands.supported(spoken)) {
            say("No identifiqué esa opción. Puedes decir opciones para escuchar las secciones.");
            return false;
        }
        say("No identifiqué esa opción. Puedes decir opciones para escuchar las secciones.");
        return false;
    }

    private void dictate() {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 1);
            setStatus("Activa el permiso de micrófono y vuelve a tocar Hablar.");
            return;
        }
        if (recognizer == null) recognizer = new OfflineSpeechRecognizer(this, this);
        if (recognizer.isListening()) {
            recognizer.stop();
            setStatus("Dejé de escuchar.");
            return;
        }
        if (tts != null) tts.stop();
        dictationRequested = true;
        if (recognizer.isReady()) onOfflineModelReady();
        else {
            setStatus("Preparando el micrófono…");
            recognizer.initialize();
        }
    }

    @Override public void onOfflineModelReady() {
        if (!dictationRequested) return;
        dictationRequested = false;
        if (recognizer.start()) setStatus(UsageSettings.noisy(this)
                ? "Te escucho durante 30 segundos. Habla cerca del teléfono."
                : "Te escucho…");
    }

    @Override public void onOfflinePartial(String text) {
        setStatus("Escuchando: " + text);
    }

    @Override public void onOfflineResult(String text) {
        recognizer.stop();
        heard(text);
    }

    @Override public void onOfflineUncertain(String text) {
        // In noisy mode an uncertain result is only offered for review, never acted on.
        if (focusedField != null) focusedField.setText(text);
        say("No estoy seguro de haber entendido: “" + text + "”. Revisa el texto o vuelve a tocar Hablar.");
    }

    @Override public void onOfflineNoiseDetected() {
        setStatus("Hay ruido alrededor. Habla cerca del teléfono.");
    }

    @Override public void onOfflineError(String message) {
        say(message);
    }

    @Override public void onInit(int result) {
        if (result != TextToSpeech.SUCCESS || tts == null) return;
        ttsReady = true;
        tts.setLanguage(new Locale("es", "CO"));
        tts.setSpeechRate(prefs.getFloat("voice_rate", 0.90f));
        if (pendingSpeech != null) speak(pendingSpeech);
        pendingSpeech = null;
    }

    /** Shows a message in the status line and speaks it. */
    private void say(String message) {
        setStatus(message);
        speak(message);
    }

    private void speak(String message) {
        speak(message, TextToSpeech.QUEUE_FLUSH);
    }

    private void speakAfter(String message) {
        speak(message, TextToSpeech.QUEUE_ADD);
    }

    private void speak(String message, int queue) {
        if (UsageSettings.screenOnly(this) || tts == null) return;
        if (!ttsReady) {
            pendingSpeech = pendingSpeech == null || queue == TextToSpeech.QUEUE_FLUSH
                    ? message : pendingSpeech + " " + message;
            return;
        }
        tts.speak(VoiceGreeting.spoken(message), queue, null, "selnorel-main");
    }

    // ---- Views ----

    /** Starts a screen with its title, status line and the "Hablar" button. */
    private LinearLayout screen(Runnable rebuild, String title, String statusText) {
        current = rebuild;
        voiceAnswers = null;
        focusedField = null;
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView heading = addText(layout, title, 27);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        status = addText(layout, statusText, 19);
        status.setPadding(0, padding / 2, 0, padding / 2);
        if (!UsageSettings.screenOnly(this)) addButton(layout, "Hablar", this::dictate);
        if (rebuild != null) addButton(layout, "Volver al menú", this::showMenu);
        Configuration configuration = getResources().getConfiguration();
        boolean wide = ScreenLayoutPolicy.useWideLayout(configuration.screenWidthDp,
                configuration.screenHeightDp, configuration.smallestScreenWidthDp);
        int width = ScreenLayoutPolicy.contentWidthPx(getResources().getDisplayMetrics().widthPixels, density, wide);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(255, 244, 206));
        scroll.addView(layout, new FrameLayout.LayoutParams(width, -2, Gravity.CENTER_HORIZONTAL));
        setContentView(scroll);
        return layout;
    }

    private void setStatus(String text) {
        if (status != null) status.setText(text);
    }

    private TextView addText(LinearLayout parent, String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(24, 61, 49));
        parent.addView(view);
        return view;
    }

    private EditText addField(LinearLayout parent, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTextSize(22);
        field.setTextColor(Color.rgb(24, 61, 49));
        field.setOnFocusChangeListener((view, focused) -> {
            if (focused) focusedField = field;
        });
        if (focusedField == null) focusedField = field;
        parent.addView(field);
        return field;
    }

    private Button addButton(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(22);
        button.setAllCaps(false);
        boolean secondary = label.startsWith("Volver") || label.startsWith("Hablar")
                || label.startsWith("Cancelar");
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(16 * getResources().getDisplayMetrics().density);
        shape.setColor(secondary ? Color.WHITE : Color.rgb(24, 61, 49));
        shape.setStroke((int) getResources().getDisplayMetrics().density, Color.rgb(24, 61, 49));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(90, 194, 75, 47)), shape, null));
        button.setTextColor(secondary ? Color.rgb(24, 61, 49) : Color.WHITE);
        button.setMinHeight((int) (72 * getResources().getDisplayMetrics().density));
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, (int) (12 * getResources().getDisplayMetrics().density));
        parent.addView(button, params);
        return button;
    }
}
