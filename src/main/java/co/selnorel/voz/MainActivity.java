/*
 * Runs the whole app from one Activity: a menu of sections, with every screen rebuilt in code by a
 * show method that starts with screen(). screen() resets the shared state: current (how to redraw
 * the shown screen), voiceAnswers (the screen's own voice commands) and focusedField (where
 * dictated words go). A tap on Hablar calls dictate(), and OfflineSpeechRecognizer's callbacks
 * pass the words to heard(). heard() offers them to a field, then to the screen, then to
 * navigate(). Speech goes through speak(), which holds text in pendingSpeech until TextToSpeech
 * reports ready. The lifecycle methods pause and resume WakeWordService, and a backup password is
 * held between pickBackup and onActivityResult.
 */
package co.selnorel.voz;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.Locale;
import java.util.function.Predicate;

import javax.crypto.AEADBadTagException;

import org.json.JSONException;

/**
 * The app's start: the menu of sections and every screen behind it, built in code like
 * ReminderAlertActivity. One TextToSpeech speaks the prompts and the "Hablar" button dictates
 * through OfflineSpeechRecognizer.
 */
public final class MainActivity extends Activity
        implements TextToSpeech.OnInitListener, OfflineSpeechRecognizer.Listener {
    /**
     * The list spoken when the user asks for options in navigate. It names the same ten sections
     * as the buttons in showMenu, in the same order.
     */
    private static final String SECTIONS = "Hoy, Salud, Avisos, Préstamos, Fechas especiales, "
            + "Contactos y mensajes, Servicios de confianza, Recreación, Auxilio y Tu SELNOREL";

    /**
     * Request codes for the document pickers started in pickBackup. onActivityResult treats any
     * code other than REQUEST_EXPORT as a restore.
     */
    private static final int REQUEST_EXPORT = 41;
    private static final int REQUEST_RESTORE = 42;

    /**
     * The "selnorel" preferences, opened first in onCreate. Every screen and setting reads or
     * writes them.
     */
    private SharedPreferences prefs;
    /**
     * The backup password, copied from the field when a picker opens. onActivityResult blanks it
     * and sets it to null in its finally block. While it is null, a picker result is ignored.
     */
    private char[] backupPassword;
    /** The last words dictated, the fallback answer of a reminder form. */
    private String lastHeard = "";
    /**
     * True only while WakeWordService has opened the app to take a command itself. onResume then
     * leaves the service running, and onStop clears the flag.
     */
    private boolean wakeWordConversation;
    /**
     * One game session shared by every Recreación screen. menu() resets it before the game list is
     * shown.
     */
    private final RecreationSession recreation = new RecreationSession();
    /**
     * Null when the app starts in screen-only mode. speak() creates the engine later if speech is
     * needed.
     */
    private TextToSpeech tts;
    /**
     * Set by onInit. Until then, speak() stores text in pendingSpeech instead of speaking it.
     */
    private boolean ttsReady;
    private String pendingSpeech;
    /**
     * Created on the first tap of Hablar and closed in onDestroy.
     */
    private OfflineSpeechRecognizer recognizer;
    /**
     * Marks that Hablar was tapped while the model was still loading. onOfflineModelReady starts
     * listening only when this is set, so a model that becomes ready by itself starts nothing.
     */
    private boolean dictationRequested;
    /**
     * The column of the shown screen, replaced by each call to screen(). greet() appends its
     * announcement to the menu's column through this field.
     */
    private LinearLayout layout;
    /**
     * The status line of the shown screen, which say() and setStatus() write. It is null until the
     * first screen exists.
     */
    private TextView status;
    /**
     * The field that dictation fills. addField sets it to the first field added, and later to the
     * field that gains focus. screen() clears it, and the search screens clear it so that spoken
     * words reach their commands.
     */
    private EditText focusedField;
    /** The shown screen's own voice answers; true when the words were taken. */
    private Predicate<String> voiceAnswers;
    /** Rebuilds the shown screen; null on the menu. */
    private Runnable current;
    /** Shows what an alert's answer changed, once ReminderActionReceiver has stored it. */
    private final SharedPreferences.OnSharedPreferenceChangeListener alertAnswered = (preferences, key) -> {
        // Only the LAST_RESPONSE key triggers a redraw. The redraw is posted to the window's view
        // queue, so it runs on the UI thread after the preference write. On the menu, current is
        // null and nothing is redrawn.
        if (ReminderReturnPolicy.LAST_RESPONSE.equals(key)) getWindow().getDecorView().post(() -> {
            if (current != null) current.run();
        });
    };

    /**
     * Order matters here. prefs must exist before the menu reads the preferred name. greet() runs
     * after showMenu because it writes into the menu's status line and column. A voice command in
     * the launch intent is handled last, so it can replace the menu with a section.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("selnorel", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(alertAnswered);
        // In screen-only mode no engine is created at start. speak() returns early in that mode in
        // any case.
        if (!UsageSettings.screenOnly(this)) tts = new TextToSpeech(getApplicationContext(), this);
        showMenu();
        greet();
        handleVoiceCommand(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent returns it. handleVoiceCommand then removes the
        // command extra from that same intent.
        setIntent(intent);
        handleVoiceCommand(intent);
    }

    /**
     * Runs before onResume when the user comes back to a stopped activity. current is null on the
     * menu, so the menu itself is never rebuilt here.
     */
    @Override protected void onRestart() {
        super.onRestart();
        // Shows what changed meanwhile; an alert's answer may be stored later (alertAnswered).
        if (current != null) current.run();
    }

    @Override protected void onResume() {
        super.onResume();
        // While the app is shown, background listening pauses; the pause also acknowledges a
        // hand-off from WakeWordService.
        if (WakeWordService.running) {
            if (!wakeWordConversation) pauseHandsFree();
        } else if (handsFreeWanted()) {
            try {
                // The service is started paused because the app is in the foreground. onStop sends
                // ACTION_RESUME when the app leaves. If the system refuses to start a foreground
                // service, the refusal only changes the status line.
                startForegroundService(new Intent(this, WakeWordService.class)
                        .setAction(WakeWordService.ACTION_START)
                        .putExtra(WakeWordService.EXTRA_START_PAUSED, true));
            } catch (RuntimeException refused) {
                setStatus("No pude preparar el modo manos libres.");
            }
        }
    }

    /**
     * Sends ACTION_PAUSE only when the service reports that it is running, so a stopped service is
     * not started by a pause.
     */
    private void pauseHandsFree() {
        if (WakeWordService.running) {
            startService(new Intent(this, WakeWordService.class).setAction(WakeWordService.ACTION_PAUSE));
        }
    }

    @Override protected void onStop() {
        // Clearing the flag means the next onResume pauses the service again. The recognizer stops
        // so that the app does not keep listening in the background.
        wakeWordConversation = false;
        if (recognizer != null) recognizer.stop();
        // Listening resumes only when the service is running and hands-free is still wanted. If
        // the user turned on screen-only mode or disabled hands-free meanwhile, the service stays
        // as it is.
        if (WakeWordService.running && handsFreeWanted()) {
            startService(new Intent(this, WakeWordService.class).setAction(WakeWordService.ACTION_RESUME));
        }
        super.onStop();
    }

    /**
     * Releases what this activity owns: the preference listener, the recognizer and the
     * TextToSpeech engine.
     */
    @Override protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(alertAnswered);
        if (recognizer != null) recognizer.close();
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // From any section, Back returns to the menu. Only on the menu, where current is null,
        // does Back take the default action.
        if (current != null) showMenu();
        else super.onBackPressed();
    }

    /**
     * Hands-free needs both the stored switch and a mode that is not screen-only. Both are read
     * each time, so a settings change counts at once.
     */
    private boolean handsFreeWanted() {
        return prefs.getBoolean(WakeWordService.PREF_ENABLED, false) && !UsageSettings.screenOnly(this);
    }

    // ---- Menu and start ----

    private void showMenu() {
        // The menu passes null as its rebuild. This leaves current null, so there is no "Volver al
        // menú" button, Back leaves the app, and alert answers do not redraw anything.
        LinearLayout menu = screen(null, "SELNOREL", VoiceGreeting.personalize(
                prefs.getString("preferred_name", ""), "¿Qué quieres hacer?"));
        addButton(menu, "Hoy", this::showToday);
        addButton(menu, "Salud", this::showHealth);
        addButton(menu, "Avisos", this::showReminders);
        addButton(menu, "Préstamos", this::showLoans);
        addButton(menu, "Fechas especiales", this::showSpecialDates);
        addButton(menu, "Contactos y mensajes", () -> showContacts(null));
        addButton(menu, "Servicios de confianza", () -> showServices(null));
        // Resets the game session, so the Recreación entry always opens on the list of games and
        // not on a game left unfinished.
        addButton(menu, "Recreación", () -> {
            recreation.menu();
            showRecreation();
        });
        addButton(menu, "Auxilio", this::showAuxilio);
        addButton(menu, "Tu SELNOREL", this::showSettings);
    }

    // ---- Hoy ----

    private void showToday() {
        // The database is opened, read and closed before any view is built. forTodayOverview
        // supplies the buttons, and countForToday alone decides the prompt. A reminder that is no
        // longer active is labelled "Realizado" instead of with its time.
        ReminderDatabase database = new ReminderDatabase(this);
        List<Reminder> overview = database.forTodayOverview();
        int count = database.countForToday();
        database.close();
        // For example, a count of 1 gives "1 aviso" and a count of 3 gives "3 avisos". Either text
        // goes to TodayPrivacy.prompt with the label of the reading button.
        String prompt = count == 0 ? "No tienes avisos pendientes para hoy."
                : TodayPrivacy.prompt(count == 1 ? "1 aviso" : count + " avisos", "Escuchar avisos");
        LinearLayout view = screen(this::showToday, "Hoy", prompt);
        String dates = specialDates().daily;
        // The special dates for today appear under the status line. The same text is spoken after
        // the prompt at the end of this method.
        if (!dates.isEmpty()) addText(view, dates.trim(), 20);
        for (Reminder reminder : overview) {
            addButton(view, reminder.text + " · " + (reminder.active ? reminder.displayWhen : "Realizado"),
                    () -> showReminder(reminder.id));
        }
        addButton(view, "Escuchar avisos", this::readToday);
        addButton(view, "Silenciar", this::silence);
        // Returns true only for a request to read or to silence. Any other words return false, and
        // heard() sends them on to navigate.
        voiceAnswers = spoken -> {
            if (TodayPrivacy.requestsReading(spoken)) readToday();
            else if (TodayPrivacy.requestsSilence(spoken)) silence();
            else return false;
            return true;
        };
        speak(prompt + (dates.isEmpty() ? "" : " " + dates.trim()));
    }

    private void readToday() {
        // Each reminder adds "text, when. " to the reading. For example, two reminders give
        // "Caminar, 9:00. Un aviso de salud, 10:00." after trimming, when the second one is
        // private health. An empty reading is replaced by the sentence about no pending reminders.
        ReminderDatabase database = new ReminderDatabase(this);
        StringBuilder reading = new StringBuilder();
        for (Reminder reminder : database.forToday()) {
            // Private health reminders are not read aloud.
            reading.append(UsageSettings.privateHealth(this, reminder.text) ? "Un aviso de salud"
                    : reminder.text).append(", ").append(reminder.displayWhen).append(". ");
        }
        database.close();
        say(reading.length() == 0 ? "No tienes avisos pendientes para hoy." : reading.toString().trim());
    }

    /**
     * Cuts off any speech in progress and confirms the silence in writing only, because speaking
     * the confirmation would undo it.
     */
    private void silence() {
        if (tts != null) tts.stop();
        setStatus("Tus avisos quedan en silencio.");
    }

    private SpecialDateBriefing specialDates() {
        // The briefing is built from every upcoming date and the current time, and the database is
        // closed before it is returned. Its daily, weekly and key fields serve showToday,
        // showSpecialDates and greet.
        SpecialDateDatabase dates = new SpecialDateDatabase(this);
        SpecialDateBriefing briefing = new SpecialDateBriefing(dates.allUpcoming(), Calendar.getInstance());
        dates.close();
        return briefing;
    }

    // ---- Avisos ----

    private void showReminders() {
        ReminderDatabase database = new ReminderDatabase(this);
        List<Reminder> reminders = new ArrayList<>();
        // The reminder ids held by health items, loans and special dates. ReminderCatalogOwnership
        // uses them to leave those reminders out of the Avisos list.
        Set<Long> linked = linkedReminderIds();
        for (Reminder reminder : database.allActive()) {
            // Reminders that belong to health, loans or special dates are shown in their sections.
            if (ReminderCatalogOwnership.isOrdinary(reminder.id, linked)) reminders.add(reminder);
        }
        database.close();
        LinearLayout view = screen(this::showReminders, "Avisos", reminders.isEmpty()
                ? "No tienes avisos activos." : reminders.size() == 1 ? "Tienes 1 aviso activo."
                : "Tienes " + reminders.size() + " avisos activos.");
        addButton(view, "Nuevo aviso", () -> showReminderForm(""));
        addButton(view, "Listas y diligencias", () -> showLists(null));
        // Kept in the same order as the numbered buttons, so row number n is targets.get(n - 1)
        // when deleteByVoice looks up a spoken number.
        List<DeletionTarget> targets = new ArrayList<>();
        for (Reminder reminder : reminders) {
            addButton(view, (targets.size() + 1) + ". " + reminder.text + " · " + reminder.displayWhen,
                    () -> showReminder(reminder.id));
            // A plain reminder is both the record and its own reminder, so the same id fills both
            // id arguments.
            targets.add(new DeletionTarget("reminder", reminder.id, reminder.id, reminder.text));
        }
        voiceAnswers = spoken -> deleteByVoice(spoken, targets, this::showReminders);
    }

    /** Lists and errands, all of them or those for one place. */
    private void showLists(String place) {
        ReminderDatabase database = new ReminderDatabase(this);
        List<Reminder> lists = new ArrayList<>();
        for (Reminder reminder : database.contextualActive()) {
            // A reminder is kept when no place is given, or when its recurrenceData equals the
            // place exactly. navigate passes the place that ReminderParser reads from "estoy en
            // …".
            if (place == null || place.equals(reminder.recurrenceData)) lists.add(reminder);
        }
        database.close();
        String title = place == null ? "Listas y diligencias" : "En " + place;
        LinearLayout view = screen(() -> showLists(place), title, lists.isEmpty()
                ? "No hay listas ni diligencias" + (place == null ? "." : " para " + place + ".")
                : "Tienes " + lists.size() + (lists.size() == 1 ? " lista o diligencia." : " listas o diligencias."));
        List<DeletionTarget> targets = new ArrayList<>();
        // The spoken text starts with the status just set by screen() and adds each list's text.
        // For example, two lists give "Tienes 2 listas o diligencias. Pan. Farmacia."
        StringBuilder spoken = new StringBuilder(statusText());
        for (Reminder reminder : lists) {
            addButton(view, (targets.size() + 1) + ". " + reminder.text + " · " + reminder.displayWhen,
                    () -> showReminder(reminder.id));
            targets.add(new DeletionTarget("reminder", reminder.id, reminder.id, reminder.text));
            spoken.append(" ").append(reminder.text).append(".");
        }
        // The rebuild for a deletion keeps the same place, so the list stays filtered after a row
        // is removed.
        voiceAnswers = words -> deleteByVoice(words, targets, () -> showLists(place));
        speak(spoken.toString());
    }

    private void showReminderForm(String phrase) {
        showDraftForm("Nuevo aviso", "Escribe o di qué y cuándo. Por ejemplo: recuérdame llamar a Ana mañana a las 9.",
                phrase, "Guardar aviso", parsed -> {
                    // After saving, the Avisos list replaces the form before the confirmation is
                    // spoken, so the confirmation appears in that list's status line.
                    Reminder reminder = saveReminder(parsed.toReminder());
                    showReminders();
                    say("Listo. Guardé el aviso: " + reminder.text + ". " + reminder.displayWhen + ".");
                });
    }

    /**
     * A form whose sentence is parsed like a reminder. While the schedule is incomplete the task
     * is kept and the missing part is asked for; the next answer completes it.
     */
    private void showDraftForm(String title, String prompt, String phrase, String saveLabel,
                               Consumer<ReminderParser.Result> done) {
        // The rebuild calls this method again with the original phrase and a new task holder. A
        // redraw therefore drops both the text typed and a task kept from an earlier incomplete
        // answer.
        LinearLayout view = screen(() -> showDraftForm(title, prompt, phrase, saveLabel, done), title, prompt);
        EditText field = addField(view, "Qué y cuándo");
        field.setText(phrase);
        // A one-element array, so the button's lambda can change it. It holds the first sentence
        // whose schedule was incomplete, and stays null until such a sentence appears.
        String[] task = {null};
        addButton(view, saveLabel, () -> {
            String entered = field.getText().toString().trim();
            long now = System.currentTimeMillis();
            // The first pass parses the whole sentence. Later passes join the kept task with the
            // new answer through ReminderDraft.scheduled. The answer comes from the field, and the
            // last dictated words are passed as its fallback.
            ReminderParser.Result parsed = task[0] == null ? ReminderParser.parse(entered, now)
                    : ReminderDraft.scheduled(task[0], ReminderDraft.input(entered, lastHeard), now);
            // An empty field with no kept task only repeats the prompt and saves nothing.
            if (entered.isEmpty() && task[0] == null) {
                say(prompt);
                return;
            }
            if (ReminderDraft.complete(parsed)) {
                done.accept(parsed);
                return;
            }
            // Only the first incomplete sentence is kept, so later answers add the missing time to
            // that task and not to one another. The field is cleared for the next answer.
            if (task[0] == null) task[0] = entered;
            field.setText("");
            // When only the date is missing and an hour is already understood, the question names
            // that hour and asks for the day. Otherwise it repeats what was understood and asks
            // for both day and time.
            String known = ReminderDraft.needsDate(parsed) ? ReminderDraft.knownTime(task[0], now) : "";
            say(known.isEmpty()
                    ? parsed.displayWhen + ". ¿Cuándo te lo recuerdo? Escribe o di el día y la hora."
                    : "Ya tengo la hora " + known + ". ¿Qué día te lo recuerdo?");
        });
        speak(prompt);
    }

    /**
     * Stores the reminder first, then schedules its alert. Callers read reminder.id after this
     * returns to link their own records to it.
     */
    private Reminder saveReminder(Reminder reminder) {
        ReminderDatabase database = new ReminderDatabase(this);
        database.insert(reminder);
        database.close();
        ReminderScheduler.schedule(this, reminder);
        return reminder;
    }

    private void showReminder(long id) {
        ReminderDatabase database = new ReminderDatabase(this);
        Reminder reminder = database.find(id);
        database.close();
        // A reminder that no longer exists, such as one deleted while its screen was stored as
        // current, sends the user back to the list instead.
        if (reminder == null) {
            showReminders();
            return;
        }
        LinearLayout view = screen(() -> showReminder(id), ReminderActionPresentation.heading(reminder),
                reminder.active ? ReminderActionPresentation.explanation(reminder) : "Este aviso ya fue realizado.");
        addText(view, reminder.text, 24);
        addText(view, ReminderActionPresentation.schedule(reminder), 20);
        addText(view, CreationTimestamp.label(reminder.createdAt), 17);
        // Shared by the done button and by the spoken done command. It stores the acknowledgement,
        // removes the alert's notification, redraws this record and then confirms, with a separate
        // wording for birthdays.
        Runnable done = () -> {
            ReminderDatabase store = new ReminderDatabase(this);
            store.acknowledge(reminder);
            store.close();
            notifications().cancel(ReminderAlertService.notificationId(id));
            showReminder(id);
            say(ReminderResponseCommands.birthday(reminder.text) ? "Cumpleaños confirmado."
                    : "Listo. Marqué este aviso como realizado.");
        };
        if (reminder.active) {
            addButton(view, ReminderActionPresentation.doneLabel(reminder), done);
            // Snoozing is offered only while the reminder waits for an answer. The new time is
            // SNOOZE_MS after the moment of the tap.
            if (reminder.awaitingAction) addOption(view, "Posponer 10 minutos",
                    () -> reschedule(reminder, System.currentTimeMillis() + ReminderActionReceiver.SNOOZE_MS));
            addOption(view, "Cambiar horario", () -> {
                // The change screen keeps this record's rebuild, so a redraw or Back returns to
                // the reminder and not to the change form.
                LinearLayout change = screen(() -> showReminder(id), "Cambiar horario",
                        "Escribe o di la nueva fecha u hora. Por ejemplo: mañana a las 6 de la tarde.");
                EditText when = addField(change, "Nueva fecha u hora");
                addButton(change, "Guardar horario", () -> {
                    // A result greater than zero means the text held a date or time. Zero or less
                    // is taken as not understood, and nothing is changed.
                    long triggerAt = ReminderParser.parseSnoozeTime(when.getText().toString(), System.currentTimeMillis());
                    if (triggerAt > 0) reschedule(reminder, triggerAt);
                    else say("No entendí la fecha u hora. Por ejemplo: a las 6 de la tarde.");
                });
            });
        }
        addOption(view, "Eliminar", () -> confirmDeletion(
                new DeletionTarget("reminder", id, id, reminder.text), () -> showReminder(id)));
        // The done command counts only for an active reminder. Deletion needs exactly the word
        // "eliminar" after normalising.
        voiceAnswers = spoken -> {
            if (reminder.active && ReminderActionPresentation.doneCommand(spoken)) done.run();
            else if (spoken.equals("eliminar")) confirmDeletion(
                    new DeletionTarget("reminder", id, id, reminder.text), () -> showReminder(id));
            else return false;
            return true;
        };
    }

    private void reschedule(Reminder reminder, long triggerAt) {
        // Updates the reminder in memory first, so the stored row, the alarm and the spoken
        // confirmation all use the same time and label. The reminder is active again before it is
        // scheduled, and the notification of any earlier alert is removed.
        reminder.triggerAt = triggerAt;
        reminder.displayWhen = ReminderParser.formatDate(triggerAt);
        ReminderDatabase database = new ReminderDatabase(this);
        database.snooze(reminder.id, triggerAt, reminder.displayWhen);
        database.close();
        reminder.active = true;
        ReminderScheduler.schedule(this, reminder);
        notifications().cancel(ReminderAlertService.notificationId(reminder.id));
        showReminder(reminder.id);
        say("De acuerdo. Te lo recordaré el " + reminder.displayWhen + ".");
    }

    /** The reminder ids that health items, loans and special dates hold. */
    private Set<Long> linkedReminderIds() {
        // Every health item, loan and upcoming special date adds its reminderId. Ordinary
        // reminders are those whose ids are missing from this set.
        Set<Long> linked = new HashSet<>();
        HealthDatabase health = new HealthDatabase(this);
        for (HealthItem item : health.all()) linked.add(item.reminderId);
        health.close();
        LoanDatabase loans = new LoanDatabase(this);
        for (Loan loan : loans.all()) linked.add(loan.reminderId);
        loans.close();
        SpecialDateDatabase dates = new SpecialDateDatabase(this);
        for (SpecialDate date : dates.allUpcoming()) linked.add(date.reminderId);
        dates.close();
        return linked;
    }

    // ---- Salud ----

    private void showHealth() {
        HealthDatabase database = new HealthDatabase(this);
        List<HealthItem> items = database.all();
        database.close();
        LinearLayout view = screen(this::showHealth, "Salud", items.isEmpty()
                ? "No tienes medicamentos ni citas guardados." : "Tus medicamentos y citas médicas.");
        addButton(view, "Nuevo medicamento", () -> showHealthForm(HealthItem.MEDICATION, ""));
        addButton(view, "Nueva cita médica", () -> showHealthForm(HealthItem.APPOINTMENT, ""));
        List<DeletionTarget> targets = new ArrayList<>();
        for (HealthItem item : items) {
            // The target carries both the health item's id and its reminder's id, so a deletion
            // through ItemDeletion can reach the record and its alert.
            DeletionTarget target = new DeletionTarget("health", item.id, item.reminderId, item.description);
            addButton(view, (targets.size() + 1) + ". " + item.typeLabel() + ": " + item.description + " · " + item.schedule,
                    () -> showRecord(item.typeLabel(), item.description + "\n" + item.schedule, target, this::showHealth));
            targets.add(target);
        }
        voiceAnswers = spoken -> deleteByVoice(spoken, targets, this::showHealth);
    }

    private void showHealthForm(String type, String phrase) {
        boolean medication = HealthItem.MEDICATION.equals(type);
        showDraftForm(medication ? "Nuevo medicamento" : "Nueva cita médica", medication
                ? "Escribe o di el medicamento y cuándo tomarlo. Por ejemplo: Losartán todos los días a las 8 de la mañana."
                : "Escribe o di la cita y cuándo es. Por ejemplo: cita con el cardiólogo el lunes a las 10.",
                phrase, "Guardar", parsed -> {
                    // The prefix lets HealthPrivacy and ReminderActionPresentation recognise it.
                    Reminder reminder = parsed.toReminder();
                    // The stored reminder gets the prefix, and the health record keeps the plain
                    // text with the reminder's id as its link.
                    reminder.text = (medication ? "Medicamento: " : "Cita médica: ") + parsed.text;
                    saveReminder(reminder);
                    HealthDatabase database = new HealthDatabase(this);
                    database.insert(new HealthItem(0, type, parsed.text, parsed.displayWhen, reminder.id, 0));
                    database.close();
                    showHealth();
                    say("Listo. Guardé " + reminder.text + ". " + parsed.displayWhen + ".");
                });
    }

    // ---- Préstamos ----

    private void showLoans() {
        LoanDatabase database = new LoanDatabase(this);
        List<Loan> loans = database.all();
        // The prompt counts only pending loans, so a list full of returned loans can still say
        // "Tienes 0 préstamos pendientes."
        int pending = database.pendingCount();
        database.close();
        LinearLayout view = screen(this::showLoans, "Préstamos", pending == 1 ? "Tienes 1 préstamo pendiente."
                : "Tienes " + pending + " préstamos pendientes.");
        addButton(view, "Lo que presté", () -> showLoanForm(Loan.LENT, ""));
        addButton(view, "Lo que me prestaron", () -> showLoanForm(Loan.BORROWED, ""));
        List<DeletionTarget> targets = new ArrayList<>();
        // The two groups are shown in this fixed order, and each heading appears once, before the
        // first loan of its group. Numbering carries on across both groups, so the spoken numbers
        // still match the targets list.
        for (String group : new String[]{"Lo que presté", "Lo que me prestaron"}) {
            boolean headed = false;
            for (Loan loan : loans) {
                if (!loan.groupLabel().equals(group)) continue;
                if (!headed) addText(view, group, 22);
                headed = true;
                DeletionTarget target = new DeletionTarget("loan", loan.id, loan.reminderId, loan.description);
                addButton(view, (targets.size() + 1) + ". " + loan.description + " · " + loan.status, () -> showLoan(loan, target));
                targets.add(target);
            }
        }
        voiceAnswers = spoken -> deleteByVoice(spoken, targets, this::showLoans);
    }

    private void showLoan(Loan loan, DeletionTarget target) {
        // Builds the record screen with delete first. The completion button below it is added only
        // while the loan is pending.
        LinearLayout view = showRecord(loan.groupLabel(), loan.description + "\n" + loan.status, target, this::showLoans);
        if (!loan.isPending()) return;
        addButton(view, "Marcar como " + loan.completedStatus(), () -> {
            LoanDatabase database = new LoanDatabase(this);
            database.updateStatus(loan.id, loan.completedStatus());
            database.close();
            // A reminderId greater than zero means the loan has a linked reminder. Finishing the
            // loan marks that reminder completed and cancels its alarm and notification.
            if (loan.reminderId > 0) {
                ItemDeletion.Actions actions = deletionActions();
                actions.deactivate(loan.reminderId);
                actions.cancelAlerts(loan.reminderId);
            }
            showLoans();
            say("Listo. " + loan.description + ": " + loan.completedStatus() + ".");
        });
    }

    private void showLoanForm(String source, String phrase) {
        LinearLayout view = screen(() -> showLoanForm(source, phrase),
                Loan.LENT.equals(source) ? "Lo que presté" : "Lo que me prestaron",
                "Escribe o di qué se prestó, a quién y, si quieres, cuándo se devuelve.");
        EditText field = addField(view, "Préstamo");
        field.setText(phrase);
        addButton(view, "Guardar préstamo", () -> {
            String text = field.getText().toString();
            LoanParser.Result parsed = LoanParser.parse(text, source);
            // An invalid parse stores nothing and asks for the item and the person again.
            if (!parsed.isValid()) {
                say("No entendí el préstamo. Dime qué se prestó y a quién.");
                return;
            }
            // The loan starts with id 0, no status and no reminder. Its pending status, which
            // depends on its direction, is set before it is inserted.
            Loan loan = new Loan(0, parsed.direction, parsed.description, "", 0, 0);
            loan.status = loan.pendingStatus();
            LoanDatabase database = new LoanDatabase(this);
            database.insert(loan);
            // A date or time in the sentence gives a linked reminder.
            ReminderParser.Result when = ReminderParser.parse(text, System.currentTimeMillis());
            // A triggerAt greater than zero means a date or time was found. The loan's reminder
            // then gets "Reclamar:" for a loan made to someone and "Entregar:" for one received.
            if (when.triggerAt > 0) {
                Reminder reminder = when.toReminder();
                reminder.text = (loan.isLent() ? "Reclamar: " : "Entregar: ") + parsed.description;
                saveReminder(reminder);
                database.setReminderId(loan.id, reminder.id);
            }
            database.close();
            showLoans();
            say("Listo. Guardé en " + loan.groupLabel() + ": " + loan.description
                    + (when.triggerAt > 0 ? ". Te avisaré el " + when.displayWhen + "." : "."));
        });
        // Speaks the prompt that screen() just put in the status line.
        speak(statusText());
    }

    // ---- Fechas especiales ----

    private void showSpecialDates() {
        SpecialDateDatabase database = new SpecialDateDatabase(this);
        List<SpecialDate> dates = database.allUpcoming();
        database.close();
        // Only the weekly text from the briefing is used here. It becomes the prompt when not
        // empty.
        String week = specialDates().weekly;
        LinearLayout view = screen(this::showSpecialDates, "Fechas especiales",
                week.isEmpty() ? "No hay fechas especiales esta semana." : week);
        addButton(view, "Nueva fecha especial", () -> showSpecialDateForm(""));
        List<DeletionTarget> targets = new ArrayList<>();
        for (SpecialDate date : dates) {
            DeletionTarget target = new DeletionTarget("date", date.id, date.reminderId, date.title);
            // For example, day 12 of month 3 with no year on an annual date shows "12 de", the
            // month's name, then ", cada año". A year is added only when it is greater than zero.
            String when = date.day + " de " + SpecialDateParser.monthName(date.month) + (date.year > 0 ? " de " + date.year : "")
                    + (date.annual ? ", cada año" : "");
            addButton(view, (targets.size() + 1) + ". " + date.title + " · " + when,
                    () -> showRecord("Fecha especial", date.title + "\n" + when, target, this::showSpecialDates));
            targets.add(target);
        }
        voiceAnswers = spoken -> deleteByVoice(spoken, targets, this::showSpecialDates);
    }

    private void showSpecialDateForm(String phrase) {
        LinearLayout view = screen(() -> showSpecialDateForm(phrase), "Nueva fecha especial",
                "Escribe o di la fecha. Por ejemplo: cumpleaños de Ana 12 de marzo una semana antes.");
        EditText field = addField(view, "Fecha especial");
        field.setText(phrase);
        addButton(view, "Guardar fecha", () -> {
            long now = System.currentTimeMillis();
            SpecialDateParser.Result parsed = SpecialDateParser.parse(field.getText().toString(), now);
            // The parser's own error text is spoken when the sentence is not valid.
            if (!parsed.isValid()) {
                say(parsed.error);
                return;
            }
            SpecialDate date = new SpecialDate(0, parsed.title, parsed.day, parsed.month, parsed.year,
                    parsed.annual, parsed.advanceDays, 0);
            SpecialDateDatabase database = new SpecialDateDatabase(this);
            database.insert(date);
            // The reminder comes at 9:00, advanceDays before the event, or on the day when that has passed.
            long event = date.nextEventMillis(now);
            // For example, an event on the 20th with advanceDays 7 gives the 13th. If the 13th has
            // already passed at the time of saving, the reminder falls on the 20th itself.
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(event);
            at.add(Calendar.DATE, -date.advanceDays);
            if (at.getTimeInMillis() < now) at.setTimeInMillis(event);
            Reminder reminder = new Reminder(0, date.title + ": " + date.day + " de " + SpecialDateParser.monthName(date.month),
                    ReminderParser.formatDate(at.getTimeInMillis()), at.getTimeInMillis(), date.annual ? "yearly" : "none",
                    date.annual ? (at.get(Calendar.MONTH) + 1) + "," + at.get(Calendar.DAY_OF_MONTH) : "", true);
            saveReminder(reminder);
            database.setReminderId(date.id, reminder.id);
            database.close();
            showSpecialDates();
            say("Listo. Guardé " + date.title + ". Te avisaré el " + reminder.displayWhen + ".");
        });
        speak(statusText());
    }

    // ---- Contactos y mensajes ----

    private SharedPreferences contacts() {
        // A separate preferences file that maps each contact name to its digits. Saving an
        // existing name replaces its number.
        return getSharedPreferences("selnorel_contacts", MODE_PRIVATE);
    }

    /** The contacts, all of them or those whose name holds the query. */
    private void showContacts(String query) {
        List<String> names = new ArrayList<>(contacts().getAll().keySet());
        // Names are sorted without regard to case. With a query, each name is tested alone, so a
        // name stays when ContactVoiceSearch finds at least one match in it.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        List<String> shown = new ArrayList<>();
        for (String name : names) {
            if (query == null || ContactVoiceSearch.countMatches(List.of(name), query) > 0) shown.add(name);
        }
        String prompt = query == null ? ContactPrivacy.prompt(names.size(), !UsageSettings.screenOnly(this))
                : ContactVoiceSearch.feedback(shown.size());
        LinearLayout view = screen(() -> showContacts(query), "Contactos y mensajes", prompt);
        addButton(view, "Agregar contacto", this::showContactForm);
        EditText search = addField(view, "Buscar por nombre");
        addButton(view, "Buscar", () -> showContacts(ContactVoiceSearch.extractQuery(search.getText().toString())));
        // The search field must not take dictation, so spoken words reach this screen's commands
        // instead.
        focusedField = null;
        for (String name : shown) addButton(view, name, () -> showContact(name));
        voiceAnswers = spoken -> {
            // "busca ana" and "buscar ana" open a filtered list. Asking for a reading speaks the
            // names shown, or the prompt when none match.
            if (spoken.matches("(?:buscar|busca) .+")) showContacts(ContactVoiceSearch.extractQuery(spoken));
            else if (ContactPrivacy.requestsReading(spoken)) say(shown.isEmpty() ? prompt : String.join(", ", shown) + ".");
            else if (ContactPrivacy.requestsSilence(spoken)) silence();
            else return false;
            return true;
        };
        speak(prompt);
    }

    private void showContactForm() {
        LinearLayout view = screen(this::showContactForm, "Agregar contacto", "Escribe o di el nombre y el número con código de país.");
        EditText name = addField(view, "Nombre");
        EditText number = addField(view, "Número, por ejemplo +57 300 123 4567");
        addButton(view, "Guardar contacto", () -> {
            String error = CommunicationInput.phoneError(number.getText().toString());
            // An empty name replaces any phone error, so only one problem is spoken at a time.
            if (name.getText().toString().trim().isEmpty()) error = "Escribe el nombre del contacto.";
            if (!error.isEmpty()) {
                say(error);
                return;
            }
            String saved = name.getText().toString().trim();
            // Parentheses and hyphens become spaces before CommunicationInput keeps the digits.
            contacts().edit().putString(saved, CommunicationInput.digits(number.getText().toString()
                    .replaceAll("[()\\-]", " "))).apply();
            showContacts(null);
            say("Listo. Guardé a " + saved + ".");
        });
    }

    private void showContact(String name) {
        // An unknown name gives an empty number, so the dial and message intents get no number.
        String number = contacts().getString(name, "");
        String prompt = ContactPrivacy.phonePrompt(name, !UsageSettings.screenOnly(this));
        LinearLayout view = screen(() -> showContact(name), name, prompt);
        addText(view, number, 24);
        addButton(view, "Llamar", () -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))));
        addButton(view, "Enviar mensaje", () -> startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number))));
        addButton(view, "Usar para Auxilio", () -> {
            // The auxilio contact is stored as a copy of the name and the number. Later changes to
            // the contact do not change it.
            prefs.edit().putString("auxilio_name", name).putString("auxilio_phone", number).apply();
            showAuxilio();
        });
        voiceAnswers = spoken -> {
            // The number is read one digit at a time, and only when asked for.
            if (ContactPrivacy.requestsPhoneReading(spoken)) say("El número de " + name + " es " + String.join(" ", number.split("")) + ".");
            else if (ContactPrivacy.requestsSilence(spoken)) silence();
            else return false;
            return true;
        };
        speak(prompt);
    }

    // ---- Auxilio y apoyos ----

    private void showAuxilio() {
        String name = prefs.getString("auxilio_name", "");
        LinearLayout view = screen(this::showAuxilio, "Auxilio", name.isEmpty()
                ? "Aún no eliges un contacto de auxilio." : "Tu contacto de auxilio es " + name + ".");
        addOption(view, "Pedir ayuda", this::showHelpRequest);
        addOption(view, "Elegir contacto de auxilio", () -> showContacts(null));
        addButton(view, "Invitar persona de apoyo", this::inviteSupport);
    }

    /** The help request, shown for review before it is sent. */
    private void showHelpRequest() {
        // With no saved name, requiredName has already opened Mi nombre and explained why.
        // Returning here keeps that screen shown.
        String name = requiredName("pedir ayuda");
        if (name.isEmpty()) return;
        String phone = prefs.getString("auxilio_phone", "");
        String message = AuxilioMessage.forName(name);
        // Without a saved number, the prompt asks for a contact first, and only the button to
        // choose one is offered below the message.
        LinearLayout view = screen(this::showHelpRequest, "Pedir ayuda", phone.isEmpty()
                ? "Elige primero tu contacto de auxilio." : "Revisa el mensaje para " + prefs.getString("auxilio_name", "") + ".");
        addText(view, message, 22);
        if (!phone.isEmpty()) {
            // The SMS app opens with the message filled in, and the dialer opens with the number.
            // Neither sends or calls without the user.
            addOption(view, "Usar SMS", () -> startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone))
                    .putExtra("sms_body", message)));
            addOption(view, "Preparar llamada", () -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))));
        }
        addOption(view, "Elegir contacto de auxilio", () -> showContacts(null));
        speak(statusText() + " " + message);
    }

    private void inviteSupport() {
        String name = requiredName("invitar a una persona de apoyo");
        if (name.isEmpty()) return;
        // Opens the system share chooser with the invitation text for the saved name.
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, SupportInvitation.message(name)));
    }

    /** The saved name; without one, Mi nombre opens and says what the name is needed for. */
    private String requiredName(String purpose) {
        String name = prefs.getString("preferred_name", "").trim();
        if (name.isEmpty()) {
            // Mi nombre replaces the current screen before the explanation is spoken, so the
            // explanation lands in its status line. The empty name is still returned to the
            // caller.
            showName();
            say("Para " + purpose + " necesito tu nombre. Escríbelo y toca Guardar.");
        }
        return name;
    }

    // ---- Servicios de confianza ----

    /** The trusted services, all of them or those that match a search or a spoken request. */
    private void showServices(String query) {
        List<ServiceContactStore.ServiceContact> shown = new ArrayList<>();
        // A service is kept when no query is given or when ServiceContactCommands.matches accepts
        // it for the query.
        for (ServiceContactStore.ServiceContact contact : new ServiceContactStore(this).all()) {
            if (query == null || ServiceContactCommands.matches(contact, query)) shown.add(contact);
        }
        LinearLayout view = screen(() -> showServices(query), "Servicios de confianza", shown.isEmpty()
                ? "No encontré servicios guardados." : "Tienes " + shown.size() + (shown.size() == 1 ? " servicio." : " servicios."));
        addButton(view, "Agregar servicio", this::showServiceForm);
        EditText search = addField(view, "Buscar servicio");
        addButton(view, "Buscar", () -> showServices(search.getText().toString()));
        // The search field must not take dictation, so "busca …" reaches voiceAnswers.
        focusedField = null;
        for (ServiceContactStore.ServiceContact contact : shown) {
            addButton(view, (contact.favorite ? "★ " : "") + contact.category + " · " + contact.name, () -> showService(contact));
        }
        voiceAnswers = spoken -> {
            if (!spoken.matches("(?:buscar|busca) .+")) return false;
            // The whole normalised phrase, "busca" included, goes in as the query for
            // ServiceContactCommands.matches.
            showServices(spoken);
            return true;
        };
        speak(statusText());
    }

    private void showServiceForm() {
        LinearLayout view = screen(this::showServiceForm, "Agregar servicio", "Escribe el servicio, el nombre y el número.");
        EditText service = addField(view, "Servicio, por ejemplo plomero");
        EditText name = addField(view, "Nombre");
        EditText number = addField(view, "Número");
        EditText note = addField(view, "Nota");
        // The favorite flag sits in a one-element array, so the click listener can change it. The
        // button is first built with an empty action, because its listener needs a reference to
        // the button itself to change its label.
        boolean[] favorite = {false};
        Button star = addButton(view, MenuPresentation.selection("Favorito", false), true, () -> { });
        star.setOnClickListener(v -> {
            favorite[0] = !favorite[0];
            star.setText(MenuPresentation.selection("Favorito", favorite[0]));
        });
        addButton(view, "Guardar servicio", () -> {
            // Parentheses and hyphens become spaces before only the digits are kept. A number
            // without digits is treated as missing.
            String phone = CommunicationInput.digits(number.getText().toString().replaceAll("[()\\-]", " "));
            if (service.getText().toString().trim().isEmpty() || name.getText().toString().trim().isEmpty() || phone.isEmpty()) {
                say("Escribe el servicio, el nombre y un número válido.");
                return;
            }
            // A known category found in the service text is stored as it is. Otherwise the typed
            // text, trimmed, becomes the category.
            String category = ServiceContactCommands.requestedCategory(service.getText().toString());
            new ServiceContactStore(this).save(null, category == null ? service.getText().toString().trim() : category,
                    name.getText().toString().trim(), phone, note.getText().toString().trim(), favorite[0]);
            showServices(null);
            say("Listo. Guardé el servicio de " + name.getText().toString().trim() + ".");
        });
    }

    private void showService(ServiceContactStore.ServiceContact contact) {
        // The rebuild opens the whole list, so a redraw leaves this record. The record shown here
        // is a snapshot passed in.
        LinearLayout view = screen(() -> showServices(null), contact.name, contact.category);
        addText(view, contact.phone + (contact.note.isEmpty() ? "" : "\n" + contact.note), 22);
        addButton(view, "Llamar", () -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.phone))));
        // Saves the opposite of the snapshot's flag, then shows a new snapshot with the flag
        // flipped, without reading the store again.
        addChoice(view, "Favorito", contact.favorite, () -> {
            new ServiceContactStore(this).save(contact.id, contact.category, contact.name, contact.phone,
                    contact.note, !contact.favorite);
            showService(new ServiceContactStore.ServiceContact(contact.id, contact.category, contact.name,
                    contact.phone, contact.note, !contact.favorite));
        });
        // Services are not DeletionTargets, so the four-argument confirmation gets its own warning
        // and delete action.
        addOption(view, "Eliminar", () -> confirmDeletion("Se eliminará este servicio. No se puede deshacer.",
                contact.name, () -> {
                    new ServiceContactStore(this).delete(contact.id);
                    showServices(null);
                    say("Eliminé el servicio de " + contact.name + ".");
                }, () -> showService(contact)));
    }

    // ---- Recreación ----

    private void showRecreation() {
        LinearLayout view = screen(this::showRecreation, recreation.title(), recreation.content());
        // Each phase draws its own buttons. Any phase not named here gets only "Siguiente".
        if (recreation.phase == RecreationSession.Phase.MENU) {
            addButton(view, "Adivina con pistas", () -> play(RecreationSession.Game.RIDDLES));
            addButton(view, "Completa el refrán", () -> play(RecreationSession.Game.PROVERBS));
            addButton(view, "¿Cuál falta?", () -> play(RecreationSession.Game.MISSING));
        } else if (recreation.phase == RecreationSession.Phase.STUDY) {
            addChoice(view, "3 elementos", recreation.memorySize == 3, () -> game(() -> recreation.setMemorySize(3)));
            addChoice(view, "4 elementos", recreation.memorySize == 4, () -> game(() -> recreation.setMemorySize(4)));
            addButton(view, "Listo", () -> game(recreation::ready));
        } else if (recreation.phase == RecreationSession.Phase.QUESTION) {
            if (!recreation.feedback.isEmpty()) addText(view, recreation.feedback, 20);
            if (recreation.hintVisible) addText(view, recreation.hintText(), 20);
            String[] choices = recreation.choices();
            for (int index = 0; index < choices.length; index++) {
                // A separate final copy of the index, so each button's lambda answers its own
                // choice.
                int chosen = index;
                addButton(view, (index + 1) + ". " + choices[index], () -> game(() -> recreation.answer(chosen)));
            }
            addButton(view, "Pista", () -> game(recreation::hint));
            addButton(view, "Ver respuesta", () -> game(recreation::reveal));
            if (recreation.game == RecreationSession.Game.MISSING) addButton(view, "Volver a mirar", () -> game(recreation::lookAgain));
        } else {
            addButton(view, "Siguiente", () -> game(recreation::next));
        }
        if (recreation.phase != RecreationSession.Phase.MENU) addButton(view, "Volver a los juegos", () -> game(recreation::menu));
        voiceAnswers = spoken -> {
            // Spoken answers count only in the question phase. Elsewhere choice stays -1 and the
            // words go on to navigate.
            int choice = recreation.phase == RecreationSession.Phase.QUESTION ? recreation.choice(spoken) : -1;
            if (choice < 0) return false;
            game(() -> recreation.answer(choice));
            return true;
        };
    }

    private void play(RecreationSession.Game selected) {
        // Starts the chosen game through game(), so the first question is shown and spoken like
        // any later move.
        game(() -> recreation.start(selected));
    }

    /** Applies a move and shows the game, spoken unless the screen is all that is used. */
    private void game(Runnable move) {
        move.run();
        showRecreation();
        String spoken = recreation.content();
        if (recreation.phase == RecreationSession.Phase.QUESTION) {
            // With a hint shown, the feedback and the hint are spoken instead of the content.
            // Otherwise the choices are added, so content with choices "pan", "sal" and "miel"
            // ends in " pan, sal, miel."
            if (recreation.hintVisible) spoken = (recreation.feedback.isEmpty() ? "" : recreation.feedback + " ")
                    + recreation.hintText();
            else spoken += " " + String.join(", ", recreation.choices()) + ".";
        }
        speak(spoken);
    }

    /** A record of a section, with its delete. */
    private LinearLayout showRecord(String title, String body, DeletionTarget target, Runnable back) {
        // The back action is also the rebuild, so a redraw returns to the section's list. The view
        // is returned so that showLoan can add buttons to it.
        LinearLayout view = screen(back, title, "");
        addText(view, body, 22);
        addOption(view, "Eliminar", () -> confirmDeletion(target, back));
        voiceAnswers = spoken -> {
            if (!spoken.equals("eliminar")) return false;
            confirmDeletion(target, back);
            return true;
        };
        return view;
    }

    // ---- Deleting ----

    /** "eliminar dos" on a numbered list asks to delete its second row. */
    private boolean deleteByVoice(String spoken, List<DeletionTarget> targets, Runnable back) {
        if (!spoken.startsWith("eliminar ")) return false;
        // With three rows, "eliminar dos" gives position 1. A position below 0 or past the end
        // only says the number was not found. It still returns true, so the words do not go on to
        // navigate.
        int position = DeletionCommands.position(spoken);
        if (position < 0 || position >= targets.size()) {
            say("No encontré ese número en la lista.");
            return true;
        }
        confirmDeletion(targets.get(position), back);
        return true;
    }

    private void confirmDeletion(DeletionTarget target, Runnable back) {
        confirmDeletion(target.warning(), target.title, () -> {
            // A failure is spoken with its message and back is not run, so the confirmation screen
            // stays. On success, back redraws the list and the title is confirmed.
            try {
                ItemDeletion.execute(target, deletionActions());
                back.run();
                say("Listo. Eliminé " + (target.title == null ? "el registro" : target.title) + ".");
            } catch (IllegalStateException failed) {
                say(failed.getMessage());
            }
        }, back);
    }

    /** Asks before deleting: "Confirmar eliminar" runs delete, "Cancelar" goes back. */
    private void confirmDeletion(String warning, String title, Runnable delete, Runnable back) {
        // Both the buttons and the spoken confirm or cancel run the same two actions.
        LinearLayout view = screen(back, "Eliminar", warning);
        if (title != null) addText(view, title, 22);
        addButton(view, "Confirmar eliminar", delete);
        addButton(view, "Cancelar", back);
        voiceAnswers = spoken -> {
            if (DeletionCommands.confirm(spoken)) delete.run();
            else if (DeletionCommands.cancel(spoken)) back.run();
            else return false;
            return true;
        };
        speak(warning + " Di confirmar eliminar o cancelar.");
    }

    private ItemDeletion.Actions deletionActions() {
        // Each action opens its own database or service, uses it and closes it, so nothing stays
        // open between calls.
        return new ItemDeletion.Actions() {
            @Override public void deactivate(long reminderId) {
                ReminderDatabase database = new ReminderDatabase(MainActivity.this);
                // Deactivating marks the reminder completed and keeps its row.
                database.markCompleted(reminderId);
                database.close();
            }

            @Override public void cancelAlerts(long reminderId) {
                ReminderScheduler.cancel(MainActivity.this, reminderId);
                notifications().cancel(ReminderAlertService.notificationId(reminderId));
            }

            @Override public boolean removeRecord(String kind, long id) {
                // The helper is chosen by kind: "health", "loan" and "date" have their own, and
                // any other kind falls to ReminderDatabase. The finally block closes it even when
                // delete throws.
                SQLiteOpenHelper store = kind.equals("health") ? new HealthDatabase(MainActivity.this)
                        : kind.equals("loan") ? new LoanDatabase(MainActivity.this)
                        : kind.equals("date") ? new SpecialDateDatabase(MainActivity.this)
                        : new ReminderDatabase(MainActivity.this);
                try {
                    return store instanceof HealthDatabase ? ((HealthDatabase) store).delete(id)
                            : store instanceof LoanDatabase ? ((LoanDatabase) store).delete(id)
                            : store instanceof SpecialDateDatabase ? ((SpecialDateDatabase) store).delete(id)
                            : ((ReminderDatabase) store).delete(id);
                } finally {
                    store.close();
                }
            }
        };
    }

    private NotificationManager notifications() {
        return getSystemService(NotificationManager.class);
    }

    private void greet() {
        String name = prefs.getString("preferred_name", "");
        // The greeting is skipped when the quiet return setting applies. The spoken name can be
        // turned off by its own switch, while the status line always shows the personal version.
        if (!UsageSettings.quietReminderReturn(this)) {
            String greeting = "Hola, soy SELNOREL. Toca una opción o toca Hablar.";
            setStatus(VoiceGreeting.personalize(name, greeting));
            speak(prefs.getBoolean(SpokenNamePreference.ENABLED, true)
                    ? VoiceGreeting.personalize(name, greeting) : greeting);
        }
        Calendar now = Calendar.getInstance();
        SpecialDateBriefing briefing = specialDates();
        StringBuilder announcement = new StringBuilder();
        // The weekly summary is announced only on days that shouldAnnounceWeekly accepts, and only
        // once per weekKey. Storing the key keeps further openings in the same week silent.
        if (SpecialDateBriefing.shouldAnnounceWeekly(now) && !briefing.weekly.isEmpty()
                && !briefing.weekKey.equals(prefs.getString("special_dates_week_key", ""))) {
            announcement.append(briefing.weekly);
            prefs.edit().putString("special_dates_week_key", briefing.weekKey).apply();
        }
        // The daily text is announced once per dayKey, in the same way as the weekly one.
        if (!briefing.daily.isEmpty()
                && !briefing.dayKey.equals(prefs.getString("special_dates_day_key", ""))) {
            announcement.append(briefing.daily);
            prefs.edit().putString("special_dates_day_key", briefing.dayKey).apply();
        }
        if (announcement.length() > 0) {
            // The announcement is added to the menu's column and queued after the greeting, so it
            // does not cut the greeting off.
            addText(layout, announcement.toString().trim(), 20);
            speakAfter(announcement.toString().trim());
        }
    }

    // ---- Tu SELNOREL ----

    private void showSettings() {
        // The numbers passed to MenuPresentation.title and detail pick each settings panel's
        // title. This screen uses 0 and its options use other numbers.
        LinearLayout view = screen(this::showSettings, MenuPresentation.title(0), "Elige una opción.");
        addOption(view, "Mi nombre", this::showName);
        addOption(view, "Modo de uso", this::showUsage);
        addOption(view, "Voz y volumen", this::showVoice);
        addOption(view, "Modo manos libres", this::showHandsFree);
        addOption(view, "Privacidad", this::showPrivacy);
        addOption(view, "Luces y repeticiones de alertas", this::showLights);
        addOption(view, "Ambiente ruidoso", this::showNoisy);
        addOption(view, "Ayuda", () -> showInformation(4, "Toca un botón o toca Hablar y di lo que necesitas, "
                + "por ejemplo: avisos, recuérdame llamar a Ana mañana a las 9, o opciones. "
                + "Cuando suene un aviso puedes tocar Posponer o Finalizar, o responder por voz: "
                + "sí, posponer, listo o a las 6 de la tarde."));
        addOption(view, "Acerca de SELNOREL", () -> showInformation(6, "SELNOREL te acompaña con avisos "
                + "hablados, salud, préstamos, fechas especiales, contactos y servicios de confianza. "
                + "Tus datos se guardan solo en este celular. Versión 1.0."));
        addOption(view, "Datos y respaldo", this::showData);
        addOption(view, "Auxilio", this::showAuxilio);
    }

    private void showName() {
        showName(prefs.getString("preferred_name", ""));
    }

    /** Mi nombre with the given text in its field, so a name not yet saved stays while the switch changes. */
    private void showName(String typed) {
        LinearLayout view = screen(this::showName, MenuPresentation.title(1), "Escribe tu nombre o apodo.");
        EditText name = addField(view, "Nombre o apodo");
        name.setText(typed);
        addOption(view, "Guardar", () -> {
            // The trimmed name is stored, and an empty one erases it. showName() reloads the field
            // from the stored value.
            prefs.edit().putString("preferred_name", name.getText().toString().trim()).apply();
            showName();
            say(name.getText().toString().trim().isEmpty() ? "Borré tu nombre." : VoiceGreeting.personalize(
                    prefs.getString("preferred_name", ""), "guardé tu nombre."));
        });
        // addToggle runs after before current.run, so replacing current makes its redraw keep the
        // typed text. current keeps this lambda afterwards.
        addToggle(view, "Decir mi nombre", SpokenNamePreference.ENABLED, true,
                () -> current = () -> showName(name.getText().toString()));
    }

    private void showUsage() {
        LinearLayout view = screen(this::showUsage, MenuPresentation.title(7), "Elige cómo quieres usar SELNOREL.");
        boolean screenOnly = UsageSettings.screenOnly(this);
        // Turning on screen-only mode cuts off speech and stops the listening service. Turning it
        // off does not restart the service here; onResume starts it when hands-free is switched
        // on.
        addChoice(view, "Solo pantalla", screenOnly, () -> {
            prefs.edit().putBoolean(UsageSettings.SCREEN_ONLY, true).apply();
            if (tts != null) tts.stop();
            stopService(new Intent(this, WakeWordService.class));
            showUsage();
            // Written only, because speech is now off.
            setStatus("Modo Solo pantalla activo.");
        });
        addChoice(view, "Voz y pantalla", !screenOnly, () -> {
            prefs.edit().putBoolean(UsageSettings.SCREEN_ONLY, false).apply();
            showUsage();
            say("Modo Voz y pantalla activo.");
        });
    }

    private void showVoice() {
        LinearLayout view = screen(this::showVoice, MenuPresentation.title(2), "Ajusta cómo te leo.");
        // The voice counts as slow when the stored rate is below 0.90, the default. Slow stores
        // 0.70 and normal stores 0.90.
        boolean slow = prefs.getFloat("voice_rate", 0.90f) < 0.90f;
        addChoice(view, "Voz lenta", slow, () -> setVoiceRate(0.70f, "Voz lenta activa."));
        addChoice(view, "Voz normal", !slow, () -> setVoiceRate(0.90f, "Voz normal activa."));
        addOption(view, "Subir volumen", () -> changeVolume(AudioManager.ADJUST_RAISE));
        addOption(view, "Bajar volumen", () -> changeVolume(AudioManager.ADJUST_LOWER));
        addOption(view, "Probar lectura", () -> say("Así sonará la lectura de tus avisos."));
    }

    private void setVoiceRate(float rate, String message) {
        // The rate is stored for the next engine and applied at once to a running one.
        prefs.edit().putFloat("voice_rate", rate).apply();
        if (tts != null) tts.setSpeechRate(rate);
        showVoice();
        say(message);
    }

    private void changeVolume(int direction) {
        AudioManager audio = getSystemService(AudioManager.class);
        // Changes the media stream by one step and shows the system volume bar. The result is
        // spoken as "Volumen 7 de 15", for example.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
        say("Volumen " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " de "
                + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + ".");
    }

    private void showHandsFree() {
        boolean enabled = prefs.getBoolean(WakeWordService.PREF_ENABLED, false);
        boolean screenOnly = UsageSettings.screenOnly(this);
        LinearLayout view = screen(this::showHandsFree, MenuPresentation.title(3),
                "Modo manos libres: " + HandsFreePresentation.state(enabled, screenOnly));
        addText(view, HandsFreePresentation.detail(enabled, screenOnly), 19);
        addOption(view, HandsFreePresentation.action(enabled), () -> {
            // Each tap rereads nothing: the branches use the enabled and screenOnly values read
            // when the screen was built. Each branch redraws so that the next tap sees fresh
            // values.
            if (enabled) {
                prefs.edit().putBoolean(WakeWordService.PREF_ENABLED, false).apply();
                if (WakeWordService.running) startService(new Intent(this, WakeWordService.class)
                        .setAction(WakeWordService.ACTION_STOP));
                showHandsFree();
                say("Modo manos libres desactivado.");
            } else if (!NoisySpeechPolicy.backgroundAllowed(UsageSettings.noisy(this), !screenOnly)) {
                say(screenOnly ? HandsFreePresentation.detail(false, true)
                        : "Con Ambiente ruidoso activo, el micrófono solo escucha al tocar Hablar. "
                        + "Desactiva Ambiente ruidoso para usar manos libres.");
            } else if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The permission is requested and the user taps again once it is granted; the
                // status line says so.
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 1);
                setStatus("Activa el permiso de micrófono y vuelve a tocar Activar manos libres.");
            } else {
                prefs.edit().putBoolean(WakeWordService.PREF_ENABLED, true).apply();
                // Started paused because the app is in the foreground. onStop resumes listening
                // once the app is left.
                startForegroundService(new Intent(this, WakeWordService.class)
                        .setAction(WakeWordService.ACTION_START)
                        .putExtra(WakeWordService.EXTRA_START_PAUSED, true));
                showHandsFree();
                say("Modo manos libres activado. Al salir de SELNOREL di: Hola, SELNOREL.");
            }
        });
    }

    private void showPrivacy() {
        LinearLayout view = screen(this::showPrivacy, MenuPresentation.title(5),
                "Decide si tus avisos de salud se leen en voz alta sin preguntar.");
        // A plain stored switch with no extra action. It defaults to off.
        addToggle(view, "Leer salud sin preguntar", HealthPrivacy.DIRECT, false, null);
    }

    private void showLights() {
        LinearLayout view = screen(this::showLights, MenuPresentation.title(8),
                "Los avisos sin respuesta se repiten tres veces, cada cinco minutos.");
        addToggle(view, "Pantalla iluminada", "alert_screen_on", false, null);
    }

    private void showNoisy() {
        LinearLayout view = screen(this::showNoisy, MenuPresentation.title(9),
                MenuPresentation.detail("Ambiente ruidoso") + ".");
        // after runs once the new value is written, so noisy() reads it. Only turning the mode on
        // clears hands-free and stops the service; turning it off changes nothing else.
        addToggle(view, "Ambiente ruidoso", NoisySpeechPolicy.ENABLED, false, () -> {
            if (!UsageSettings.noisy(this)) return;
            // Background listening is not allowed in noisy mode; hands-free is left off.
            prefs.edit().putBoolean(WakeWordService.PREF_ENABLED, false).apply();
            stopService(new Intent(this, WakeWordService.class));
        });
    }

    private void showInformation(int panel, String text) {
        // The rebuild repeats the same panel and text, and the text is spoken in full.
        LinearLayout view = screen(() -> showInformation(panel, text), MenuPresentation.title(panel), "");
        addText(view, text, 20);
        speak(text);
    }

    private void showData() {
        LinearLayout view = screen(this::showData, MenuPresentation.title(10),
                "Escribe una contraseña de ocho o más caracteres para el respaldo.");
        EditText password = addField(view, "Contraseña del respaldo");
        // The password input type hides the characters as they are typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addOption(view, "Crear respaldo cifrado", () -> pickBackup(password, Intent.ACTION_CREATE_DOCUMENT));
        addOption(view, "Restaurar respaldo", () -> pickBackup(password, Intent.ACTION_OPEN_DOCUMENT));
        addOption(view, "Borrar todos mis datos", () -> {
            LinearLayout confirm = screen(this::showData, MenuPresentation.title(10),
                    "¿Seguro? Se borrarán tus avisos, salud, préstamos, fechas, contactos y preferencias.");
            addButton(confirm, "Sí, borrar todo", () -> {
                try {
                    // Errors from erasing are spoken with their message, and the confirmation
                    // screen stays.
                    DataBackupManager.eraseAll(this);
                    showData();
                    say("Borré todos tus datos de este celular.");
                } catch (JSONException | RuntimeException error) {
                    say("No pude borrar los datos: " + error.getMessage());
                }
            });
            addButton(confirm, "Cancelar", this::showData);
            speak(statusText());
        });
    }

    private void pickBackup(EditText password, String action) {
        // Fewer than eight characters are refused before any picker opens.
        if (password.length() < 8) {
            say("La contraseña debe tener al menos ocho caracteres.");
            return;
        }
        backupPassword = password.getText().toString().toCharArray();
        Intent pick = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream");
        // The create picker suggests a file name. Both pickers accept any openable binary
        // document.
        if (action.equals(Intent.ACTION_CREATE_DOCUMENT)) pick.putExtra(Intent.EXTRA_TITLE, "respaldo-selnorel.bin");
        startActivityForResult(pick, action.equals(Intent.ACTION_CREATE_DOCUMENT) ? REQUEST_EXPORT : REQUEST_RESTORE);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, a missing document or a missing password ends here without changing
        // data.
        if (result != RESULT_OK || data == null || data.getData() == null || backupPassword == null) return;
        try {
            String summary = request == REQUEST_EXPORT
                    ? "Respaldo creado con " + DataBackupManager.exportTo(this, data.getData(), backupPassword) + "."
                    : "Respaldo restaurado: " + DataBackupManager.restoreFrom(this, data.getData(), backupPassword) + ".";
            showData();
            say(summary);
        } catch (AEADBadTagException wrongPassword) {
            say("No pude restaurar: la contraseña no es correcta o el archivo fue modificado.");
        } catch (IOException | JSONException | GeneralSecurityException | RuntimeException error) {
            say("No pude completar el respaldo: " + error.getMessage());
        } finally {
            // The characters are overwritten before the reference is dropped, so the array does
            // not keep the password.
            Arrays.fill(backupPassword, ' ');
            backupPassword = null;
        }
    }

    // ---- Voice ----

    private void handleVoiceCommand(Intent intent) {
        String command = intent == null ? null : intent.getStringExtra(WakeWordService.EXTRA_VOICE_COMMAND);
        // WakeWordService opens the app without a command when it hears "Hola, SELNOREL" and then
        // asks for the command itself: it is not paused until that command is handed over.
        wakeWordConversation = intent != null && intent.getAction() == null && command == null;
        if (command == null) return;
        // Removing the extra keeps a later reuse of this intent, such as after recreation, from
        // running the command twice.
        intent.removeExtra(WakeWordService.EXTRA_VOICE_COMMAND);
        // Taking the command acknowledges the hand-off; listening stays paused while the app is used.
        pauseHandsFree();
        navigate(command);
    }

    /** Words from "Hablar": the focused field takes them on a form, else the screen, else navigation. */
    private void heard(String text) {
        // The normalised text is used for matching. The raw text is what goes into a field and
        // into navigate.
        String spoken = ServiceContactCommands.normalize(text);
        // Help and the list of sections work everywhere, forms included.
        if (AuxilioCommands.beginsAction(spoken) || MainMenuCommands.requestsOptions(spoken)) {
            navigate(text);
            return;
        }
        if (focusedField != null) {
            // The dictated words fill the field only. The user reviews them and taps the form's
            // button to act.
            focusedField.setText(text);
            setStatus("Escuché: “" + text + "”. Revisa el texto y toca el botón para continuar.");
            return;
        }
        // The screen's own commands come before navigation. Without them, or when they return
        // false, the words are read as a section request.
        if (voiceAnswers != null && voiceAnswers.test(spoken)) return;
        navigate(text);
    }

    /** Opens the section that a spoken command asks for; false when nothing matched. */
    private boolean navigate(String command) {
        // Every branch either opens a screen or speaks. The return value tells whether a section
        // matched.
        String spoken = ServiceContactCommands.normalize(command);
        if (MainMenuCommands.requestsOptions(spoken)) {
            say("Puedo ayudarte con: " + SECTIONS + ".");
            return true;
        }
        if (AuxilioCommands.beginsAction(spoken)) {
            showHelpRequest();
            return true;
        }
        // Words that HandsFreeCommands does not support are refused before any pattern below is
        // tried.
        if (!HandsFreeCommands.supported(spoken)) {
            say("No identifiqué esa opción. Puedes decir opciones para escuchar las secciones.");
            return false;
        }
        // The section's name, without a leading "abre", "ver"... or article, as HandsFreeCommands reads it.
        String target = spoken.replaceFirst("^por favor ", "").replaceFirst(" por favor$", "")
                .replaceFirst("^(?:abre|abrir|ver|mostrar|muestra|ir a|quiero ver|quiero abrir|llevame a) ", "")
                .replaceFirst("^(?:el|la|los|las) ", "");
        // The place is read from the whole phrase. When ReminderParser gives no context
        // recurrence, every list is shown.
        if (target.matches("(?:estoy en|llegue al|llegue a la) .+")) {
            ReminderParser.Result place = ReminderParser.parse(spoken, System.currentTimeMillis());
            showLists("context".equals(place.recurrenceType) ? place.recurrenceData : null);
        } else if (target.matches("(?:recuerdame|acuerdame|avisame|recordar|lista de|diligencia de) .+")
                || target.matches("(?:nuevo|crear) (?:aviso|recordatorio|recorderis)( .+)?")) {
            // For "nuevo aviso llamar a Ana", everything up to the keyword is removed and "llamar
            // a Ana" fills the form. The other phrases, such as "recuérdame …", fill it with the
            // whole command.
            showReminderForm(target.matches("(?:nuevo|crear) .*") ? command.trim()
                    .replaceFirst("(?iu)^.*?(?:nuevo|crear) (?:aviso|recordatorio|recorderis)\\s*", "") : command.trim());
        } else if (target.matches("(?:nuevo|agregar) medicamento( .+)?")) {
            // "nuevo medicamento" alone opens an empty form. With more words after it, the whole
            // command fills the field.
            showHealthForm(HealthItem.MEDICATION, target.matches("\\S+ medicamento") ? "" : command.trim());
        } else if (target.matches("(?:nueva cita|nueva cita medica|agregar cita)( .+)?|(?:cita medica|cita con) .+")) {
            // Appointment phrases are tested before the broader health words below, so "cita con
            // el cardiólogo" opens the form and not the list.
            showHealthForm(HealthItem.APPOINTMENT, target.matches("(?:nueva|agregar) cita(?: medica)?") ? "" : command.trim());
        } else if (target.matches("salud|medicamentos?|medicinas?|citas medicas?")) {
            showHealth();
        } else if (target.matches("(?:yo preste|le preste|me prestaron|me presto) .+")) {
            // "me prestaron" and "me prestó" record something received. The other two phrases
            // record something lent.
            showLoanForm(target.startsWith("me ") ? Loan.BORROWED : Loan.LENT, command.trim());
        } else if (target.matches("(?:nuevo|registrar) prestamo( .+)?")) {
            showLoanForm(Loan.LENT, "");
        } else if (target.matches("prestamos?|mis prestamos")) {
            showLoans();
        } else if (target.equals("fecha especial")) {
            showSpecialDateForm("");
        } else if (target.matches("fechas especiales|cumpleanos|aniversarios?")) {
            showSpecialDates();
        } else if (target.matches("agregar contacto( .+)?")) {
            showContactForm();
        } else if (target.matches("mensajes?|mis mensajes|contactos?|mis contactos|comunicar|(?:enviar|mandar) mensaje( .+)?")) {
            showContacts(null);
        } else if (target.matches("apoyos?|mis apoyos")) {
            showAuxilio();
        } else if (ServiceContactCommands.opensServices(spoken)) {
            showServices(ServiceContactCommands.requestedCategory(spoken));
        } else if (target.matches("recreacion|compania|juegos")) {
            recreation.menu();
            showRecreation();
        } else if (target.matches("adivinanzas|refranes|cual falta")) {
            play(target.equals("adivinanzas") ? RecreationSession.Game.RIDDLES
                    : target.equals("refranes") ? RecreationSession.Game.PROVERBS : RecreationSession.Game.MISSING);
        } else if (target.equals("modo manos libres")) {
            showHandsFree();
        } else if (target.equals("actividad")) {
            showReminderForm("");
        } else if (target.matches("lista|diligencias?")) {
            showLists(null);
        } else if (target.matches("avisos?|mis avisos|recordatorios?|recorderis")) {
            showReminders();
        } else if (target.matches("hoy|resumen|resumen de hoy|actividades|actividades de hoy|.* hoy")) {
            showToday();
        } else {
            say("No identifiqué esa opción. Puedes decir opciones para escuchar las secciones.");
            return false;
        }
        return true;
    }

    private void dictate() {
        // Without the microphone permission, the permission is only requested and the user taps
        // Hablar again.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 1);
            setStatus("Activa el permiso de micrófono y vuelve a tocar Hablar.");
            return;
        }
        if (recognizer == null) recognizer = new OfflineSpeechRecognizer(this, this);
        // A second tap while listening stops the recognizer instead of starting it again.
        if (recognizer.isListening()) {
            recognizer.stop();
            setStatus("Dejé de escuchar.");
            return;
        }
        // Speech in progress is cut off and background listening is paused before the microphone
        // opens, so only one of them uses the audio at a time.
        if (tts != null) tts.stop();
        pauseHandsFree();
        dictationRequested = true;
        // A ready model starts at once. Otherwise initialize() loads it, and onOfflineModelReady
        // starts listening later because dictationRequested is set.
        if (recognizer.isReady()) onOfflineModelReady();
        else {
            setStatus("Preparando el micrófono…");
            recognizer.initialize();
        }
    }

    @Override public void onOfflineModelReady() {
        // The flag is cleared before starting, so each tap starts listening at most once.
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
        // The recognizer stops after one result, and the words are kept as the fallback answer for
        // a draft form.
        recognizer.stop();
        lastHeard = text;
        heard(text);
    }

    @Override public void onOfflineUncertain(String text) {
        // In noisy mode an uncertain result is only offered for review, never acted on.
        if (focusedField != null) focusedField.setText(text);
        // The uncertain words are spoken and shown, but they are not passed to heard.
        say("No estoy seguro de haber entendido: “" + text + "”. Revisa el texto o vuelve a tocar Hablar.");
    }

    @Override public void onOfflineNoiseDetected() {
        setStatus("Hay ruido alrededor. Habla cerca del teléfono.");
    }

    @Override public void onOfflineError(String message) {
        say(message);
    }

    @Override public void onInit(int result) {
        // A failed start, or an engine already released, leaves ttsReady false, so speech stays
        // pending.
        if (result != TextToSpeech.SUCCESS || tts == null) return;
        ttsReady = true;
        // The voice uses Colombian Spanish and the stored rate, 0.90 by default.
        tts.setLanguage(new Locale("es", "CO"));
        tts.setSpeechRate(prefs.getFloat("voice_rate", 0.90f));
        // Text stored before the engine was ready is spoken now, replacing anything in the queue.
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
        // In screen-only mode nothing is spoken or stored for later.
        if (UsageSettings.screenOnly(this)) return;
        if (tts == null) tts = new TextToSpeech(getApplicationContext(), this);
        if (!ttsReady) {
            // Before the engine is ready, a flush replaces the stored text and an add appends to
            // it. For example, speak("A") then speakAfter("B") store "A B"; a later speak("C")
            // stores "C".
            pendingSpeech = pendingSpeech == null || queue == TextToSpeech.QUEUE_FLUSH
                    ? message : pendingSpeech + " " + message;
            return;
        }
        // The text passes through VoiceGreeting.spoken before the engine gets it. Every utterance
        // uses the same id.
        tts.speak(VoiceGreeting.spoken(message), queue, null, "selnorel-main");
    }

    // ---- Views ----

    /** Starts a screen with its title, status line and the "Hablar" button. */
    private LinearLayout screen(Runnable rebuild, String title, String statusText) {
        // The state is reset before any field is added, because addField sets focusedField. A show
        // method must set voiceAnswers after calling this method, or the screen has no voice
        // commands.
        current = rebuild;
        voiceAnswers = null;
        focusedField = null;
        float density = getResources().getDisplayMetrics().density;
        // Padding is 24 dp, converted to pixels with the screen density.
        int padding = (int) (24 * density);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView heading = addText(layout, title, 27);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        status = addText(layout, statusText, 19);
        status.setPadding(0, padding / 2, 0, padding / 2);
        // Hablar is left out in screen-only mode. "Volver al menú" appears only when the screen
        // can be rebuilt, which the menu cannot.
        if (!UsageSettings.screenOnly(this)) addButton(layout, "Hablar", this::dictate);
        if (rebuild != null) addButton(layout, "Volver al menú", this::showMenu);
        Configuration configuration = getResources().getConfiguration();
        boolean wide = ScreenLayoutPolicy.useWideLayout(configuration.screenWidthDp,
                configuration.screenHeightDp, configuration.smallestScreenWidthDp);
        int width = ScreenLayoutPolicy.contentWidthPx(getResources().getDisplayMetrics().widthPixels, density, wide);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(255, 244, 206));
        // ScreenLayoutPolicy gives the column's width, and -2 is WRAP_CONTENT for its height. The
        // column is centred inside the scroll view.
        scroll.addView(layout, new FrameLayout.LayoutParams(width, -2, Gravity.CENTER_HORIZONTAL));
        setContentView(scroll);
        return layout;
    }

    private void setStatus(String text) {
        if (status != null) status.setText(text);
    }

    private TextView addText(LinearLayout parent, String text, int size) {
        // Text sizes are given in sp through setTextSize.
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
        // Focusing a field makes it the target for dictation.
        field.setOnFocusChangeListener((view, focused) -> {
            if (focused) focusedField = field;
        });
        // Only the first field added becomes the target by default.
        if (focusedField == null) focusedField = field;
        parent.addView(field);
        return field;
    }

    /** A settings option: its button with MenuPresentation's detail under it. */
    private void addOption(LinearLayout parent, String label, Runnable action) {
        addButton(parent, label, action);
        String detail = MenuPresentation.detail(label);
        // The label's detail, when MenuPresentation has one, appears under the button with 24
        // pixels of space below it.
        if (!detail.isEmpty()) addText(parent, detail, 17).setPadding(0, 0, 0, 24);
    }

    /** One of a set of choices, drawn as selected when its label is active. */
    private void addChoice(LinearLayout parent, String option, boolean selected, Runnable action) {
        String label = MenuPresentation.selection(option, selected);
        // The button is drawn filled when MenuPresentation marks the label as active, and white
        // otherwise.
        addButton(parent, label, !MenuPresentation.active(label), action);
        String detail = MenuPresentation.detail(label);
        if (!detail.isEmpty()) addText(parent, detail, 17).setPadding(0, 0, 0, 24);
    }

    /** A switch kept in the "selnorel" preferences; after runs once it is written. */
    private void addToggle(LinearLayout parent, String option, String key, boolean fallback, Runnable after) {
        // on is read once when the screen is built. A tap writes its opposite, runs after, redraws
        // through current and speaks the change. For example, on=false writes true and says "…
        // activado."
        boolean on = prefs.getBoolean(key, fallback);
        addChoice(parent, option, on, () -> {
            prefs.edit().putBoolean(key, !on).apply();
            if (after != null) after.run();
            if (current != null) current.run();
            say(option + (on ? " desactivado." : " activado."));
        });
    }

    private String statusText() {
        return status == null ? "" : status.getText().toString();
    }

    private Button addButton(LinearLayout parent, String label, Runnable action) {
        // Buttons whose labels start with Volver, Hablar or Cancelar are drawn as white secondary
        // buttons.
        return addButton(parent, label, label.startsWith("Volver") || label.startsWith("Hablar")
                || label.startsWith("Cancelar"), action);
    }

    private Button addButton(LinearLayout parent, String label, boolean secondary, Runnable action) {
        // Buttons are rounded at 16 dp with a 1 dp border and a ripple on touch. They are at least
        // 72 dp tall, span the column's width and have 12 dp below them.
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(22);
        button.setAllCaps(false);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(16 * getResources().getDisplayMetrics().density);
        shape.setColor(secondary ? Color.WHITE : Color.rgb(24, 61, 49));
        shape.setStroke((int) getResources().getDisplayMetrics().density, Color.rgb(24, 61, 49));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(90, 194, 75, 47)), shape, null));
        button.setTextColor(secondary ? Color.rgb(24, 61, 49) : Color.WHITE);
        button.setMinHeight((int) (72 * getResources().getDisplayMetrics().density));
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (12 * getResources().getDisplayMetrics().density));
        parent.addView(button, params);
        return button;
    }
}
