/*
 * Acts as the phone around the app under Robolectric. play fixes the clock, installs a microphone
 * fed from a queue, and launches MainActivity. It then runs each step, settles the looper and
 * reports what changed, and sends any full-screen alerts queued while away. dispatch starts and
 * stops the app's services and activities from the intents it sent. Shared state: a stack of
 * activity controllers whose head is the shown screen, one controller per service class, the
 * speech engines with how much of each was printed, and the last seen notifications, toasts and
 * alarms. "away" is set by home. report prints only differences since its previous call, so the
 * transcript reads as a sequence of events.
 */
package co.selnorel.voz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start command: plays the phone's part around SELNOREL under Robolectric. It opens MainActivity,
 * runs the steps of the file named by -Dsteps (one a line, # starts a comment), starts the app's
 * services and activities from the intents the app sends, and prints what a person sees and hears.
 * Run as: mvn -q test -Dtest=Phone -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /**
     * Set at the start of each play.
     */
    private Application app;
    /**
     * ArrayDeque push, peek and pop all work on the head, so the head is the shown screen and
     * iteration runs from top to bottom.
     */
    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * One controller per service class. Insertion order decides the destroy order at the end of
     * play.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<TextToSpeech> voices = new ArrayList<>();
    /**
     * Keyed by instance identity. The value is how many of that engine's spoken lines are already
     * printed.
     */
    private final Map<TextToSpeech, Integer> heard = new IdentityHashMap<>();
    /**
     * Notification id to its describe() text as of the last report.
     */
    private final Map<Integer, String> notifications = new LinkedHashMap<>();
    /**
     * Filled by say and drained by the audio source.
     */
    private final ConcurrentLinkedQueue<Short> microphone = new ConcurrentLinkedQueue<>();
    /**
     * Full-screen intents found by report while away, sent after the step.
     */
    private final List<PendingIntent> fullScreen = new ArrayList<>();
    /**
     * Toasts already printed.
     */
    private int toasts;
    /**
     * Increases with each startCommand so every delivery gets a new start id.
     */
    private int startId;
    /**
     * True after "home": the top screen is stopped but stays on the stack.
     */
    private boolean away;
    private String lastScreen = "";
    /**
     * The last document-picker intent seen by outside. pick answers only when it is set.
     */
    private Intent picker;

    private final StringBuilder transcript = new StringBuilder();

    @Test
    public void run() throws Exception {
        // An empty or absent -Dsteps runs no steps, so only the launch is reported.
        String file = System.getProperty("steps", "");
        play(file.isEmpty() ? List.of() : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8));
    }

    /** Opens the app, runs the steps and returns all that was printed. */
    String play(String... steps) throws Exception {
        return play(List.of(steps));
    }

    String play(List<String> steps) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The phone's clock shows the real date; "wait" moves it on.
        long now = java.time.Instant.now().toEpochMilli();
        // Only moves the shadow clock forward, so a clock already advanced is never set back.
        if (ShadowSystem.currentTimeMillis() < now) android.os.SystemClock.setCurrentTimeMillis(now);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // The microphone gives what was said, then silence, at real-time pace (16 kHz).
                try {
                    // Sleeps size / 16 ms, since 16 samples pass per millisecond at 16 kHz. For
                    // example, 3200 samples take 200 ms.
                    Thread.sleep(Math.max(1, size / 16));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag that sleep cleared.
                    Thread.currentThread().interrupt();
                }
                for (int index = 0; index < size; index++) {
                    Short sample = microphone.poll();
                    // An empty queue reads as silence.
                    buffer[offset + index] = sample == null ? 0 : sample;
                }
                return size;
            }
        });
        launch();
        for (String line : steps) {
            String step = line.trim();
            // Blank lines and "#" comments are skipped without being echoed.
            if (step.isEmpty() || step.startsWith("#")) continue;
            print("> " + step);
            perform(step);
            // Forty rounds give two seconds of simulated looper time per step.
            settle(40);
            report();
            // Loops until empty because sending one intent and reporting may queue another.
            while (!fullScreen.isEmpty()) {
                fullScreen.remove(0).send();
                settle(20);
                report();
            }
        }
        // Destroys the services and removes the audio source so nothing from this run keeps
        // reading the microphone in the next one.
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        ShadowAudioRecord.clearSource();
        return transcript.toString();
    }

    /** The shown screen, as a test looks at it. */
    Activity top() {
        // Requires a launched screen: peek returns null on an empty stack.
        return stack.peek().get();
    }

    private void print(String line) {
        System.out.println(line);
        transcript.append(line).append('\n');
    }

    private void launch() throws InterruptedException {
        // The launcher intent names MainActivity explicitly.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, MainActivity.class));
        // setup() creates, starts and resumes the screen. track then catches a speech engine
        // created while doing so.
        stack.push(Robolectric.buildActivity(MainActivity.class, intent).setup());
        track();
        away = false;
        settle(20);
        report();
    }

    private void perform(String step) throws Exception {
        // The verb is the first word and the argument the trimmed rest. For example, "type#2 57
        // 12" gives position 2 and text "57 12", "say~100 posponer" gives noise 100, and "home"
        // gives an empty argument.
        String verb = step.split(" ", 2)[0];
        String argument = step.length() > verb.length() ? step.substring(verb.length() + 1).trim() : "";
        if (verb.equals("tap")) tap(argument);
        else if (verb.startsWith("type")) type(verb.startsWith("type#") ? Integer.parseInt(verb.substring(5)) : 1, argument);
        else if (verb.startsWith("say")) say(argument, verb.startsWith("say~") ? Integer.parseInt(verb.substring(4)) : 0);
        else if (verb.equals("wait")) waitMinutes(Double.parseDouble(argument));
        else if (verb.equals("home")) leave();
        else if (verb.equals("open")) open();
        else if (verb.equals("back")) back();
        else if (verb.equals("call")) call(argument.equals("on"));
        else if (verb.equals("pick")) pick(argument);
        else print("(paso desconocido: " + step + ")");
    }

    // ---- Steps ----

    private void tap(String text) throws Exception {
        // Searches the screen first, unless away. Among shown text views starting with the text,
        // the first match is kept, but a later clickable one replaces a non-clickable one. For
        // example, a title "Avisos" above a button "Avisos" yields the button.
        if (!away && !stack.isEmpty()) {
            View found = null;
            for (View view : views(stack.peek().get().getWindow().getDecorView())) {
                if (view instanceof TextView && view.isShown()
                        && ((TextView) view).getText().toString().startsWith(text)
                        && (found == null || (view.isClickable() && !found.isClickable()))) found = view;
            }
            if (found != null) {
                found.performClick();
                return;
            }
        }
        // Next, action buttons of active notifications, matched by title prefix.
        for (StatusBarNotification posted : manager().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) {
                    if (action.title.toString().startsWith(text)) {
                        action.actionIntent.send();
                        return;
                    }
                }
            }
        }
        // Last, a notification whose title starts with the text, sending its content intent as a
        // tap on the notification body would.
        for (StatusBarNotification posted : manager().getActiveNotifications()) {
            CharSequence title = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && title.toString().startsWith(text) && posted.getNotification().contentIntent != null) {
                posted.getNotification().contentIntent.send();
                return;
            }
        }
        print("(no encuentro «" + text + "»)");
    }

    /**
     * The position counts shown EditTexts in view-tree order, starting at 1.
     */
    private void type(int position, String text) {
        int seen = 0;
        for (View view : views(stack.peek().get().getWindow().getDecorView())) {
            if (view instanceof EditText && view.isShown() && ++seen == position) {
                // The field is focused before its text is set, as a person would tap it first.
                view.requestFocus();
                ((EditText) view).setText(text);
                return;
            }
        }
        print("(no hay campo " + position + ")");
    }

    /** Speaks into the microphone: one sample a character, its noise in bits 8 to 14. */
    private void say(String text, int noise) throws InterruptedException {
        // ISO-8859-1 gives one byte per character, and characters outside it become '?'. The &
        // 0xFF mask stops a negative byte from flooding the noise bits: 'í' is 0xED, which as a
        // signed byte would set every high bit.
        for (byte character : text.getBytes(StandardCharsets.ISO_8859_1)) {
            microphone.add((short) ((noise << 8) | (character & 0xFF)));
        }
        // 3200 samples (200 ms) of silence carrying the same noise level end the utterance.
        for (int index = 0; index < 3_200; index++) microphone.add((short) (noise << 8));
        // Waits until the source has drained the queue, at most 200 rounds of one settle round
        // plus 20 ms.
        for (int round = 0; round < 200 && !microphone.isEmpty(); round++) {
            settle(1);
            Thread.sleep(20);
        }
        // Gives the recognizer time to report after the last sample.
        Thread.sleep(150);
    }

    private void waitMinutes(double minutes) throws Exception {
        // Minutes become whole simulated seconds; for example, 1.2 becomes 72.
        long seconds = Math.round(minutes * 60);
        ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
        for (long second = 0; second < seconds; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Alarms that came due fire.
            for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = alarmManager.peekNextScheduledAlarm()) != null
                    && alarm.getTriggerAtMs() <= ShadowSystem.currentTimeMillis(); ) {
                alarmManager.fireAlarm(alarm);
            }
            dispatch();
            // Background work (the speech model, the microphone) gets real time too.
            Thread.sleep(20);
        }
    }

    private void leave() {
        if (away || stack.isEmpty()) return;
        // Like pressing home, the screen is paused and stopped but kept on the stack.
        stack.peek().pause().stop();
        away = true;
    }

    private void open() throws InterruptedException {
        if (stack.isEmpty()) {
            launch();
            return;
        }
        // Only a screen left by home is restarted. Without home, open does nothing.
        if (away) stack.peek().restart().start().resume();
        away = false;
    }

    private void back() {
        if (!away && !stack.isEmpty()) stack.peek().get().onBackPressed();
    }

    private void call(boolean active) {
        // Only the audio mode changes; the call itself is not simulated.
        app.getSystemService(AudioManager.class).setMode(active ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
    }

    private void pick(String path) {
        if (picker == null || stack.isEmpty()) {
            print("(no hay selector de documentos abierto)");
            return;
        }
        // Takes the top screen's pending for-result request. picker is cleared whether or not one
        // exists.
        ShadowActivity.IntentForResult request = shadowOf(stack.peek().get()).getNextStartedActivityForResult();
        picker = null;
        if (request == null) return;
        // The phone's own resolver opens the chosen file with the mode the app asks for.
        Uri uri = Uri.fromFile(new File(path).getAbsoluteFile());
        // Answers as the document picker would: RESULT_OK and the chosen file's URI.
        shadowOf(stack.peek().get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    // ---- The phone's part ----

    /** Runs the main looper in 50 ms steps, starting whatever the app asked for. */
    private void settle(int rounds) throws InterruptedException {
        // Each round dispatches, advances the looper 50 ms, and dispatches again so intents sent
        // during that time are handled in the same round. The 5 ms real sleep lets background
        // threads run.
        for (int round = 0; round < rounds; round++) {
            dispatch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            dispatch();
            Thread.sleep(5);
        }
    }

    private void dispatch() {
        // Stop requests are handled before start requests in each pass.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopService(intent.getComponent());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Started services of other packages are dropped.
            if (!ours(intent)) continue;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = services.get(type);
                // A service class is created once. Later starts reuse its controller and only
                // deliver a new command.
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                    track();
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException missing) {
                print("(servicio desconocido " + intent.getComponent() + ")");
            }
        }
        // Iterates over a copy because stopService removes entries. Services that called stopSelf
        // are destroyed here.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) stopService(new ComponentName(app, entry.getKey()));
        }
        // The app's own screens go on the stack; anything else is printed as opened outside.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (ours(intent)) startActivity(intent);
            else outside(intent);
        }
        // Pops every finishing screen. The one below is resumed unless the phone is away.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            if (!away) finished.pause();
            finished.stop().destroy();
            if (!stack.isEmpty() && !away) stack.peek().restart().start().resume();
        }
        // Picks up a speech engine created by anything just started.
        track();
    }

    private boolean ours(Intent intent) {
        // Only explicit intents for this package count as the app's own; implicit ones have no
        // component and go outside.
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private void stopService(ComponentName component) {
        if (component == null) return;
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            // Matches by class name and both removes and destroys the controller.
            if (type.getName().equals(component.getClassName())) services.remove(type).destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> existing = null;
            // The last match while iterating from the top is the lowest instance of that class on
            // the stack.
            for (ActivityController<? extends Activity> controller : stack) {
                if (controller.get().getClass() == type) existing = controller;
            }
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            // An existing instance is reused only if it is on top or the intent asks to clear the
            // top. Otherwise a new instance is pushed above it.
            if (existing != null && (existing == stack.peek() || clearTop)) {
                while (stack.peek() != existing) {
                    ActivityController<? extends Activity> above = stack.pop();
                    if (!away) above.pause();
                    above.stop().destroy();
                }
                // A stopped screen restarts, gets the new intent, then resumes, as Android orders it.
                if (away) existing.restart().start();
                existing.newIntent(intent);
                if (away) existing.resume();
            } else {
                // The current screen is paused and stopped unless away, where it already is.
                if (!stack.isEmpty() && !away) stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(type, intent).setup());
                track();
            }
            // Starting one of the app's screens brings the app to the front.
            away = false;
        } catch (ClassNotFoundException missing) {
            print("(pantalla desconocida " + intent.getComponent() + ")");
        }
    }

    private void outside(Intent intent) {
        // Builds lines such as "abre fuera de la app: android.intent.action.DIAL tel:3001234567",
        // followed by the type and each extra as key=value.
        StringBuilder line = new StringBuilder("abre fuera de la app: ").append(intent.getAction());
        if (intent.getData() != null) line.append(" ").append(intent.getData());
        if (intent.getType() != null) line.append(" (").append(intent.getType()).append(")");
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) line.append(" ").append(key).append("=").append(intent.getExtras().get(key));
        }
        // Document requests are remembered so a later "pick" step can answer them.
        if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction()) || Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
            picker = intent;
        }
        print(line.toString());
    }

    private void track() {
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only the most recently created engine is looked at. Each engine is registered once,
        // starting with nothing printed.
        if (last == null || heard.containsKey(last)) return;
        voices.add(last);
        heard.put(last, 0);
        // The phone's speech engine is ready at once (Robolectric's engine never reports it).
        if (shadowOf(last).getOnInitListener() != null) shadowOf(last).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    // ---- What a person sees and hears ----

    private void report() {
        // The screen is printed from the content view, and only when its rendered text differs
        // from the last print. EditTexts appear in [ ] and Buttons in ( ), even when empty; other
        // empty text is skipped.
        if (!away && !stack.isEmpty()) {
            StringBuilder screen = new StringBuilder();
            for (View view : views(stack.peek().get().findViewById(android.R.id.content))) {
                if (!(view instanceof TextView) || !view.isShown()) continue;
                String text = ((TextView) view).getText().toString();
                if (view instanceof EditText) screen.append("  [").append(text).append("]\n");
                else if (view instanceof Button) screen.append("  (").append(text).append(")\n");
                else if (!text.isEmpty()) screen.append("  ").append(text).append("\n");
            }
            String shown = "pantalla " + stack.peek().get().getClass().getSimpleName() + ":\n" + screen;
            if (!shown.equals(lastScreen)) print(shown.trim());
            lastScreen = shown;
        }
        // Prints only the lines each engine spoke since the last report.
        for (TextToSpeech voice : voices) {
            List<String> spoken = shadowOf(voice).getSpokenTextList();
            for (int index = heard.get(voice); index < spoken.size(); index++) print("dice: " + spoken.get(index));
            heard.put(voice, spoken.size());
        }
        // Builds the current notification snapshot. A notification is printed when it is new or
        // its text changed.
        Map<Integer, String> now = new LinkedHashMap<>();
        for (StatusBarNotification posted : manager().getActiveNotifications()) now.put(posted.getId(), describe(posted.getNotification()));
        for (StatusBarNotification posted : manager().getActiveNotifications()) {
            if (!now.get(posted.getId()).equals(notifications.get(posted.getId()))) {
                print("notificación: " + now.get(posted.getId()));
                // With the phone left aside, the system opens a full-screen alert at once.
                if (away && !notifications.containsKey(posted.getId()) && posted.getNotification().fullScreenIntent != null) {
                    fullScreen.add(posted.getNotification().fullScreenIntent);
                }
            }
        }
        for (Integer id : notifications.keySet()) {
            // Removed notifications are named by their title, the part before " · ".
            if (!now.containsKey(id)) print("notificación quitada: " + notifications.get(id).split(" · ")[0]);
        }
        notifications.clear();
        notifications.putAll(now);
        List<Toast> shown = shadowOf(app).getShownToasts();
        // Prints a line for each toast shown since the last report.
        for (int index = toasts; index < shown.size(); index++) print("mensaje breve: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        toasts = shown.size();
        // Alarm times are formatted "dd/MM/yyyy HH:mm" in Spanish and sorted as strings. The list
        // is printed only when it changes, with "ninguna" when empty.
        List<String> set = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            set.add(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", new java.util.Locale("es")).format(alarm.getTriggerAtMs()));
        }
        java.util.Collections.sort(set);
        if (!set.equals(alarms)) print("alarmas: " + (set.isEmpty() ? "ninguna" : String.join(", ", set)));
        alarms = set;
    }

    /**
     * Starts empty, so nothing is printed until an alarm exists.
     */
    private List<String> alarms = new ArrayList<>();

    /**
     * Produces "title · text" followed by each action in brackets, for example "SELNOREL te
     * recuerda · Tomar agua [Posponer 10 min] [Finalizar]". A missing title or text appends
     * "null".
     */
    private String describe(Notification notification) {
        StringBuilder text = new StringBuilder()
                .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" · ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) text.append(" [").append(action.title).append("]");
        }
        return text.toString();
    }

    private NotificationManager manager() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Depth-first, root first. This order fixes which match tap prefers and what position numbers
     * type uses.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) all.addAll(views(group.getChildAt(index)));
        }
        return all;
    }
}
