/*
 * Runs a foreground service that keeps an offline speech recognizer listening for the phrase
 * “Hola, SELNOREL” and speaks a menu. It hands the next spoken command to MainActivity, and it
 * also takes voice replies to a pending reminder and speaks a confirmation afterwards. Recognizer
 * and TextToSpeech callbacks are posted to the main-looper Handler, so the shared fields mode,
 * paused and the reminder and feedback state are only changed on that thread. Control usually runs
 * from onStartCommand to resumeListening or beginReminderResponse, then prepareRecognizer, then
 * onOfflineModelReady or startListening, then handleResult. The id of each finished utterance in
 * onDone chooses the next step. A call monitor that polls every 750 ms silences everything while a
 * phone call is active and decides what happens when the call ends.
 */
package co.selnorel.voz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements OnInitListener so the TextToSpeech built in onCreate reports to onInit. That is the
 * only place ttsReady becomes true, and every spoken step falls back to plain listening or waits
 * while it is false.
 */
public final class WakeWordService extends Service implements TextToSpeech.OnInitListener {
    /**
     * Actions dispatched by onStartCommand. A null intent, as the system delivers on a sticky
     * restart, is handled as ACTION_START.
     */
    static final String ACTION_START = "co.selnorel.voz.HANDS_FREE_START";
    static final String ACTION_STOP = "co.selnorel.voz.HANDS_FREE_STOP";
    static final String ACTION_PAUSE = "co.selnorel.voz.HANDS_FREE_PAUSE";
    static final String ACTION_RESUME = "co.selnorel.voz.HANDS_FREE_RESUME";
    static final String ACTION_REMINDER_RESPONSE = "co.selnorel.voz.HANDS_FREE_REMINDER_RESPONSE";
    /**
     * When true on a start intent, hands-free is enabled and persisted, but the microphone stays
     * paused until a later ACTION_RESUME.
     */
    static final String EXTRA_START_PAUSED = "start_paused";
    static final String EXTRA_REMINDER_ID = "hands_free_reminder_id";
    static final String EXTRA_REMINDER_TEXT = "hands_free_reminder_text";
    /**
     * Requested listening window for a reminder reply; beginReminderResponse always passes it
     * through ResponseWindow.duration before storing it.
     */
    static final String EXTRA_RESPONSE_WINDOW = "response_window_ms";
    static final String PREFS = "selnorel";
    /**
     * Persisted on/off switch. Every resume path re-reads it and stops the service when it is
     * false, and onStartCommand returns START_STICKY only while it is true.
     */
    static final String PREF_ENABLED = "hands_free_enabled";
    /**
     * Carries the trimmed, not normalized, command transcript to MainActivity.
     */
    static final String EXTRA_VOICE_COMMAND = "hands_free_voice_command";
    private static final String CHANNEL_ID = "selnorel_hands_free_v1";
    private static final int NOTIFICATION_ID = 9041;
    private static final String MENU_OPTIONS =
            "hoy, salud, avisos, préstamos, fechas especiales, mensajes, mis contactos, servicios de confianza y recreación";

    /**
     * Set in onCreate and cleared in onDestroy; volatile so a read from another thread sees the
     * latest write.
     */
    static volatile boolean running = false;

    /**
     * WAKE_WORD only checks results for the wake phrase, COMMAND treats the next result as a menu
     * choice, and REMINDER_RESPONSE sends results to handleReminderResponse.
     */
    private enum Mode { WAKE_WORD, COMMAND, REMINDER_RESPONSE }

    /**
     * Every timeout and callback hop goes through this main-looper handler, which is why the plain
     * boolean and long fields below need no locking.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private OfflineSpeechRecognizer recognizer;
    private TextToSpeech tts;
    /**
     * Tracks the spoken confirmation after a reminder reply. While it is active, resumeListening
     * only records the wish to resume, and finishFeedback acts on it later.
     */
    private final ReminderFeedback feedback = new ReminderFeedback();

    private boolean foregroundStarted;
    private boolean ttsReady;
    /**
     * Starts true so that no result is handled and no listening starts before onStartCommand
     * resumes or begins a reminder reply.
     */
    private boolean paused = true;
    /**
     * Read by finishFeedback to choose between resuming and pausing. A pause request that arrives
     * while a confirmation is playing sets it to false.
     */
    private boolean feedbackResumeAllowed = true;
    /**
     * Armed for 20 seconds on each feedback attempt; when it fires, that attempt counts as failed.
     */
    private final Runnable feedbackTimeout = this::retryFeedback;
    private Mode mode = Mode.WAKE_WORD;
    /**
     * -1 means no reminder reply is in progress; AlertVoiceStatus.publish is also called with -1
     * when the start intent carried no id.
     */
    private long reminderResponseId = -1L;
    private String reminderResponseText = "";
    /**
     * True while the reminder text has not been read aloud; only in this state are the consent and
     * show replies accepted.
     */
    private boolean readingPermissionPending;
    private long responseWindowMs = ResponseWindow.STANDARD_MS;
    /**
     * Counts unrecognized replies in one reminder window; reset to 0 by beginReminderResponse.
     */
    private int reminderRetries;
    /**
     * Set when a reminder reply begins and cleared by announceReminderResponse. The prompt needs
     * both the recognizer model and TTS, so whichever of them becomes ready last speaks it.
     */
    private boolean reminderPromptPending;

    private final HandsFreeHandoff handoff = new HandsFreeHandoff();
    /**
     * Fires when MainActivity has not acknowledged a command handoff in time. If expire returns
     * false the handoff was already acknowledged, and nothing changes.
     */
    private final Runnable handoffTimeout = () -> {
        if (!handoff.expire()) return;
        resumeListening();
        updateNotification(
                "No se abrió la pantalla. Sigo escuchando: “Hola, SELNOREL”. También puedes tocar para abrir.",
                null
        );
    };
    private final Runnable responseTimeout = this::finishResponseWindow;
    /**
     * Guards the stretch before the microphone actually opens in a reminder reply. It is armed for
     * 45 seconds at the start and after each reply, and for 15 seconds before the cue. Outside
     * REMINDER_RESPONSE it does nothing.
     */
    private final Runnable preparationTimeout = () -> {
        if (mode == Mode.REMINDER_RESPONSE) {
            finishResponseWindow(
                    "La respuesta por voz está tardando. Puedes usar los botones del aviso."
            );
        }
    };

    /**
     * callSuppressed marks that a call is being handled; resumeAfterCall records whether listening
     * should come back when the call ends.
     */
    private boolean callSuppressed;
    private boolean resumeAfterCall;
    /**
     * Posted in onCreate and reposted every 750 ms until onDestroy drops all callbacks. It reacts
     * only to changes: it suppresses once when a call starts. When the call ends it resumes if
     * listening was on and hands-free is still enabled, stops the service if hands-free was
     * disabled, and otherwise stays paused.
     */
    private final Runnable callMonitor = new Runnable() {
        @Override
        public void run() {
            boolean active = CallAudioPolicy.isCallActive(WakeWordService.this);
            if (active && !callSuppressed) {
                suppressForCall();
            } else if (!active && callSuppressed) {
                callSuppressed = false;
                // The flag is read and cleared together so the next call starts from false.
                boolean resume = resumeAfterCall;
                resumeAfterCall = false;
                if (resume && getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_ENABLED, false)) {
                    resumeListening();
                } else if (!getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_ENABLED, false)) {
                    // Reached when hands-free was turned off during the call; an enabled service
                    // that was paused before the call stays paused instead.
                    stopSelf();
                }
            }
            main.postDelayed(this, 750L);
        }
    };

    @Override
    public void onCreate() {
        // The call monitor and channel are set up even in screen-only mode; there tts, recognizer
        // and reminderAudio stay null, and onStartCommand stops the service.
        super.onCreate();
        running = true;
        main.post(callMonitor);
        createChannel();
        if (UsageSettings.screenOnly(this)) return;
        reminderAudio = new ReminderSpeechAudio(this);
        tts = new TextToSpeech(getApplicationContext(), this);
        recognizer = new OfflineSpeechRecognizer(this, new OfflineSpeechRecognizer.Listener() {
            @Override
            public void onOfflineModelReady() {
                // The model loads asynchronously, so paused is re-checked on arrival. A pending
                // reminder prompt takes precedence over plain wake-word listening.
                main.post(() -> {
                    if (paused) return;
                    if (mode == Mode.REMINDER_RESPONSE && reminderPromptPending) {
                        announceReminderResponse();
                    }
                    else startListening();
                });
            }

            @Override
            public void onOfflineResult(String transcript) {
                main.post(() -> handleResult(transcript));
            }

            @Override
            public void onOfflinePartial(String transcript) {
            }

            @Override
            public void onOfflineError(String message) {
                // In a reminder reply a recognizer error ends the window with a message. Otherwise
                // the recognizer is prepared again after 1.5 seconds unless listening was paused
                // meanwhile.
                main.post(() -> {
                    if (mode == Mode.REMINDER_RESPONSE) {
                        finishResponseWindow("No pude activar la escucha. Puedes usar los botones del aviso.");
                        return;
                    }
                    updateNotification(
                            "No pude mantener activa la escucha. Toca para abrir SELNOREL.",
                            null
                    );
                    if (!paused) main.postDelayed(WakeWordService.this::prepareRecognizer, 1_500L);
                });
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (UsageSettings.screenOnly(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent == null ? ACTION_START : intent.getAction();
        // In noisy mode every action stops the service except ACTION_STOP, which still reaches its
        // own branch and persists the disabled switch, and a reminder reply flagged as manual.
        if (UsageSettings.noisy(this)
                && !ACTION_STOP.equals(action)
                && !(ACTION_REMINDER_RESPONSE.equals(action)
                && intent.getBooleanExtra(NoisySpeechPolicy.MANUAL, false))) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The handoff and its timeout are cleared and the switch is saved as false before
        // stopSelf, so neither the handoff timeout nor the call monitor resumes listening
        // afterwards.
        if (ACTION_STOP.equals(action)) {
            handoff.acknowledge();
            main.removeCallbacks(handoffTimeout);
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putBoolean(PREF_ENABLED, false)
                    .apply();
            stopSelf();
            return START_NOT_STICKY;
        }

        // The service must be in the foreground before any action is handled. If that throws, the
        // reminder from the intent, or -1 if there is none, is marked UNAVAILABLE and the service
        // stops.
        try {
            ensureForeground("Preparando escucha de SELNOREL…", null);
        } catch (RuntimeException foregroundUnavailable) {
            AlertVoiceStatus.publish(
                    this,
                    intent == null ? -1L : intent.getLongExtra(EXTRA_REMINDER_ID, -1L),
                    AlertVoiceStatus.UNAVAILABLE
            );
            stopSelf();
            return START_NOT_STICKY;
        }

        // During a call no action is carried out; a reminder reply is reported as still pending.
        // The sticky result keeps an enabled service alive so the call monitor can resume after
        // the call.
        if (CallAudioPolicy.isCallActive(this)) {
            if (ACTION_REMINDER_RESPONSE.equals(action)) {
                AlertVoiceStatus.publish(
                        this,
                        intent == null ? -1L : intent.getLongExtra(EXTRA_REMINDER_ID, -1L),
                        "Llamada en curso. El aviso sigue pendiente y no activaré el micrófono."
                );
            }
            suppressForCall();
            return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_ENABLED, false)
                    ? START_STICKY : START_NOT_STICKY;
        }
        if (ACTION_REMINDER_RESPONSE.equals(action)) {
            handoff.acknowledge();
            main.removeCallbacks(handoffTimeout);
            beginReminderResponse(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pauseListening("Modo manos libres en pausa mientras usas SELNOREL.");
        } else if (ACTION_RESUME.equals(action)) {
            resumeListening();
        } else {
            // Any other action, including a null-intent restart, enables hands-free before
            // listening starts.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_ENABLED, true).apply();
            if (intent != null && intent.getBooleanExtra(EXTRA_START_PAUSED, false)) {
                pauseListening("Sal de SELNOREL para activar la frase “Hola, SELNOREL”.");
            }
            else resumeListening();
        }
        // Sticky only while enabled, so a system restart comes back through the null-intent start
        // path.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_ENABLED, false)
                ? START_STICKY
                : START_NOT_STICKY;
    }

    /**
     * Order matters: noisy mode stops, an active call only records resumeAfterCall, and an active
     * confirmation only allows a later resume. Only then are pending timers cleared and the switch
     * re-read before entering WAKE_WORD and preparing the recognizer.
     */
    private void resumeListening() {
        if (UsageSettings.noisy(this)) {
            stopSelf();
            return;
        }
        if (CallAudioPolicy.isCallActive(this)) {
            resumeAfterCall = getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getBoolean(PREF_ENABLED, false);
            suppressForCall();
            return;
        }
        if (feedback.active()) {
            feedbackResumeAllowed = true;
            return;
        }
        // Releases any alarm-stream audio held for a reminder before going back to wake-word
        // listening.
        if (reminderAudio != null) reminderAudio.close();
        handoff.acknowledge();
        main.removeCallbacks(handoffTimeout);
        main.removeCallbacks(responseTimeout);
        main.removeCallbacks(preparationTimeout);
        boolean enabled = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_ENABLED, false);
        if (!enabled) {
            stopSelf();
            return;
        }
        paused = false;
        mode = Mode.WAKE_WORD;
        updateNotification("Escuchando localmente: “Hola, SELNOREL”", null);
        prepareRecognizer();
    }

    /**
     * resumeAfterCall is OR-ed, so a second suppression during the same call cannot clear it. All
     * reminder-response state, a confirmation being spoken included, is dropped: the window does not
     * come back after the call, but the reminder itself stays pending.
     */
    private void suppressForCall() {
        resumeAfterCall = resumeAfterCall
                || getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_ENABLED, false);
        callSuppressed = true;
        if (mode == Mode.REMINDER_RESPONSE && reminderResponseId >= 0L) {
            AlertVoiceStatus.publish(
                    this,
                    reminderResponseId,
                    "Llamada en curso. El aviso sigue pendiente y no activaré el micrófono."
            );
        }
        handoff.acknowledge();
        main.removeCallbacks(handoffTimeout);
        main.removeCallbacks(responseTimeout);
        main.removeCallbacks(preparationTimeout);
        if (reminderAudio != null) reminderAudio.close();
        paused = true;
        mode = Mode.WAKE_WORD;
        reminderPromptPending = false;
        reminderResponseId = -1L;
        reminderResponseText = "";
        // Completing the feedback and removing its timeout stops finishFeedback from later
        // resuming or pausing on behalf of a confirmation the call cut off.
        feedback.complete();
        main.removeCallbacks(feedbackTimeout);
        if (tts != null) tts.stop();
        if (recognizer != null) recognizer.stop();
        updateNotification("Llamada en curso. SELNOREL permanece en silencio.", null);
    }

    /**
     * While a confirmation is playing, only the recognizer is stopped and feedbackResumeAllowed is
     * cleared, so the speech keeps playing and finishFeedback pauses afterwards. Otherwise speech
     * and the recognizer both stop at once.
     */
    private void pauseListening(String message) {
        handoff.acknowledge();
        main.removeCallbacks(handoffTimeout);
        main.removeCallbacks(responseTimeout);
        main.removeCallbacks(preparationTimeout);
        if (feedback.active()) {
            feedbackResumeAllowed = false;
            paused = true;
            if (recognizer != null) recognizer.stop();
            return;
        }
        if (reminderAudio != null) reminderAudio.close();
        paused = true;
        mode = Mode.WAKE_WORD;
        if (tts != null) tts.stop();
        if (recognizer != null) recognizer.stop();
        updateNotification(message, null);
    }

    /**
     * If the model is ready, it goes straight to the reminder prompt or to listening. Otherwise it
     * starts loading only when no load is in progress, and onOfflineModelReady continues from
     * there.
     */
    private void prepareRecognizer() {
        if (paused || recognizer == null) return;
        if (recognizer.isReady()) {
            if (mode == Mode.REMINDER_RESPONSE && reminderPromptPending) announceReminderResponse();
            else startListening();
            return;
        }
        if (!recognizer.isLoading()) recognizer.initialize();
    }

    /**
     * Returns quietly if listening is already running or start fails. In a reminder reply the
     * window timer starts only once the microphone is open, replacing the preparation timeout; for
     * example, an extended window publishes LISTENING_LONG instead of LISTENING.
     */
    private void startListening() {
        if (UsageSettings.screenOnly(this)) {
            stopSelf();
            return;
        }
        if (paused || recognizer == null || recognizer.isListening()) return;
        if (!recognizer.start()) return;
        if (mode == Mode.REMINDER_RESPONSE) {
            if (reminderAudio != null) reminderAudio.holdAwake();
            main.removeCallbacks(preparationTimeout);
            main.removeCallbacks(responseTimeout);
            main.postDelayed(responseTimeout, responseWindowMs);
            String message = responseWindowMs == ResponseWindow.EXTENDED_MS
                    ? AlertVoiceStatus.LISTENING_LONG
                    : AlertVoiceStatus.LISTENING;
            AlertVoiceStatus.publish(this, reminderResponseId, message);
            updateNotification(message, null);
        }
    }

    private void handleResult(String transcript) {
        if (paused) return;
        // Blank results are dropped before the mode check, so they never count as a failed command
        // or reminder reply.
        if (transcript == null || transcript.trim().isEmpty()) return;

        if (mode == Mode.REMINDER_RESPONSE) {
            handleReminderResponse(transcript);
            return;
        }

        // In WAKE_WORD only the wake phrase matters; any other transcript is ignored.
        if (mode == Mode.WAKE_WORD) {
            if (containsWakeWord(transcript)) wakeUp();
            return;
        }

        // COMMAND mode takes exactly one result. The recognizer is stopped and the service paused
        // first, and each branch below reopens listening itself where needed.
        String command = transcript.trim();
        if (recognizer != null) recognizer.stop();
        mode = Mode.WAKE_WORD;
        paused = true;

        String normalized = normalize(command);
        // Stop phrases are checked first, on the normalized text, so “¡Deja de escuchar!” matches.
        // With TTS the service stops in the utterance callback for hands-free-stop; without TTS it
        // stops at once.
        if (normalized.contains("deja de escuchar")
                || normalized.contains("desactiva manos libres")) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putBoolean(PREF_ENABLED, false)
                    .apply();
            if (ttsReady) speakPersonalized("Modo manos libres desactivado.", TextToSpeech.QUEUE_FLUSH, null, "hands-free-stop");
            else stopSelf();
            return;
        }

        // A help request puts the service back in COMMAND and repeats the menu. Without TTS the
        // microphone reopens after 350 ms.
        if (isHelpRequest(normalized)) {
            paused = false;
            mode = Mode.COMMAND;
            updateNotification("Repitiendo las opciones. Escucha el tono para responder.", null);
            if (ttsReady) speakHandsFreeOptions("Claro. Te explico nuevamente. ");
            else main.postDelayed(this::startListening, 350L);
            return;
        }

        // A decline goes back to wake-word listening, but only after the acknowledgement finishes,
        // through the hands-free-decline callback.
        if (isConversationDecline(normalized)) {
            paused = false;
            updateNotification("Escuchando localmente: “Hola, SELNOREL”", null);
            if (ttsReady) {
                speakPersonalized("De acuerdo. Puedes usar el botón Hablar cuando lo desees.", TextToSpeech.QUEUE_FLUSH, null, "hands-free-decline");
            } else {
                resumeListening();
            }
            return;
        }

        if (!isSupportedCommand(normalized)) {
            paused = false;
            mode = Mode.COMMAND;
            updateNotification("No identifiqué esa opción. Repitiendo el menú…", null);
            if (ttsReady) speakHandsFreeOptions("No pude identificar esa opción. Intentemos nuevamente. ");
            else main.postDelayed(this::startListening, 350L);
            return;
        }

        // Supported commands leave the service paused; the handoff timeout or a later resume
        // action restarts listening.
        openSelnorelWithCommand(command);
    }

    /**
     * Acts only on the first wake phrase while listening for it. The recognizer is stopped,
     * MainActivity is opened and the menu is spoken; the hands-free-prompt callback then reopens
     * the microphone in COMMAND mode.
     */
    private void wakeUp() {
        if (paused || mode != Mode.WAKE_WORD) return;
        mode = Mode.COMMAND;
        if (recognizer != null) recognizer.stop();
        openSelnorelForWakeWord();
        if (ttsReady) speakHandsFreeOptions("Aquí estoy, selnorel contigo. ");
        else main.postDelayed(this::startListening, 350L);
    }

    /**
     * The int parameter mode is the TextToSpeech queue mode and hides the Mode field inside this
     * method.
     */
    private void speakPersonalized(String message, int mode, Bundle params,
                                   String utteranceId) {
        // Utterances that ReminderFeedback.alarmSpeech accepts are played on the alarm stream with
        // alarm usage and start reminderAudio; all others use media usage.
        boolean alarm = ReminderFeedback.alarmSpeech(utteranceId);
        // A fresh Bundle is built so adding the stream key never changes a caller's params.
        Bundle voiceParams = params == null ? new Bundle() : new Bundle(params);
        if (alarm) {
            if (reminderAudio != null) reminderAudio.begin();
            voiceParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
        }
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(alarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        int status = tts.speak(VoiceGreeting.spoken(message), mode, voiceParams, utteranceId);
        // A synchronous ERROR from speak gets no onError callback, so a failed confirmation is
        // retried through a post, and the feedback token is checked again when that post runs.
        if (status == TextToSpeech.ERROR && feedback.matches(utteranceId)) {
            main.post(() -> {
                if (feedback.matches(utteranceId)) retryFeedback();
            });
        }
    }

    /**
     * Builds the full menu, optionally prefixed with the stored preferred name, and speaks it from
     * the callback given to HeartbeatPlayer.play. The utterance id hands-free-prompt is what opens
     * the microphone afterwards.
     */
    private void speakHandsFreeOptions(String intro) {
        if (!ttsReady || tts == null) return;
        String message = intro
                + "Puedo ayudarte con: "
                + MENU_OPTIONS
                + ". Para crear algo nuevo, también puedes decir nuevo aviso. "
                + "Después del tono, dime una opción. Si solo quieres mirar, di no gracias.";
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String spoken = SpokenNamePreference.prefix(
                prefs.getString("preferred_name", ""),
                prefs.getBoolean(SpokenNamePreference.ENABLED, true),
                message
        );
        HeartbeatPlayer.play(this, () -> speakPersonalized(
                spoken,
                TextToSpeech.QUEUE_FLUSH,
                null,
                "hands-free-prompt"
        ));
    }

    /**
     * Any confirmation and timers from an earlier reminder are cleared first, so a new reminder
     * replaces whatever was in progress.
     */
    private void beginReminderResponse(Intent intent) {
        feedback.complete();
        main.removeCallbacks(feedbackTimeout);
        if (reminderAudio != null) reminderAudio.close();
        main.removeCallbacks(responseTimeout);
        main.removeCallbacks(preparationTimeout);
        reminderRetries = 0;
        responseWindowMs = ResponseWindow.duration(intent == null
                ? ResponseWindow.STANDARD_MS
                : intent.getLongExtra(EXTRA_RESPONSE_WINDOW, ResponseWindow.STANDARD_MS));
        reminderResponseId = intent == null ? -1L : intent.getLongExtra(EXTRA_REMINDER_ID, -1L);
        reminderResponseText = intent == null ? "" : intent.getStringExtra(EXTRA_REMINDER_TEXT);
        if (reminderResponseText == null) reminderResponseText = "";
        // The text is asked about only when the intent is not marked authorized and
        // healthProtected is false; healthProtected needs HealthPrivacy.health true and
        // UsageSettings.privateHealth false.
        boolean healthProtected = HealthPrivacy.health(reminderResponseText)
                && !UsageSettings.privateHealth(this, reminderResponseText);
        readingPermissionPending = !intent.getBooleanExtra(
                HealthPrivacy.AUTHORIZED,
                false
        ) && !healthProtected;
        // With no id, or a reminder that is missing, inactive or no longer awaiting action, the
        // service simply returns to wake-word listening.
        if (reminderResponseId < 0L) {
            resumeListening();
            return;
        }
        ReminderDatabase db = new ReminderDatabase(this);
        Reminder reminder = db.find(reminderResponseId);
        db.close();
        if (reminder == null || !reminder.active || !reminder.awaitingAction) {
            resumeListening();
            return;
        }
        // Enters REMINDER_RESPONSE with the prompt pending. The 45-second preparation timeout
        // covers model loading and TTS start-up before the prompt can be spoken.
        if (recognizer != null && recognizer.isListening()) recognizer.stop();
        paused = false;
        mode = Mode.REMINDER_RESPONSE;
        reminderPromptPending = true;
        if (reminderAudio != null) reminderAudio.holdAwake();
        main.postDelayed(preparationTimeout, 45_000L);
        updateNotification("Aviso pendiente. Preparando respuesta por voz…", null);
        AlertVoiceStatus.publish(
                this,
                reminderResponseId,
                AlertVoiceStatus.PREPARING
        );
        prepareRecognizer();
    }

    /**
     * Called from onOfflineModelReady, prepareRecognizer and onInit. Clearing
     * reminderPromptPending first means the prompt is spoken once even if several of them arrive.
     */
    private void announceReminderResponse() {
        if (paused || mode != Mode.REMINDER_RESPONSE || !reminderPromptPending
                || !ttsReady || recognizer == null || !recognizer.isReady()) return;
        reminderPromptPending = false;
        updateNotification(readingPermissionPending
                        ? "Preparando: escuchar, mostrar o posponer."
                        : "Preparando: posponer o finalizar.",
                null);
        speakPersonalized(
                ReminderVoiceSequence.responsePrompt(
                        reminderResponseText,
                        readingPermissionPending,
                        responseWindowMs == ResponseWindow.EXTENDED_MS
                ),
                TextToSpeech.QUEUE_FLUSH,
                null,
                "reminder-response-prompt"
        );
    }

    /**
     * Each reply cancels the listening window and re-arms the 45-second preparation timeout, which
     * covers speaking the next prompt or confirmation before cueReminderListening replaces it.
     */
    private void handleReminderResponse(String transcript) {
        main.removeCallbacks(responseTimeout);
        main.removeCallbacks(preparationTimeout);
        main.postDelayed(preparationTimeout, 45_000L);
        if (recognizer != null) recognizer.stop();
        String spoken = normalize(transcript);
        // Consent re-reads the reminder, speaks its text and options, and uses the retry utterance
        // id so that listening is cued again afterwards.
        if (readingPermissionPending && HealthPrivacy.consent(spoken)) {
            ReminderDatabase db = new ReminderDatabase(this);
            Reminder reminder = db.find(reminderResponseId);
            db.close();
            if (reminder == null || !reminder.active || !reminder.awaitingAction) {
                finishResponseWindow();
                return;
            }
            readingPermissionPending = false;
            speakPersonalized(
                    reminder.text + ". " + ReminderResponseCommands.options(reminder.text),
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "reminder-response-retry"
            );
            return;
        }
        // A request to show opens the alert screen; if the launch fails it is ignored, and the
        // window closes either way.
        if (readingPermissionPending && HealthPrivacy.show(spoken)) {
            try {
                startActivity(new Intent(this, ReminderAlertActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(ReminderAlertService.EXTRA_REMINDER_ID, reminderResponseId)
                        .putExtra(HealthPrivacy.SHOW, true));
            } catch (RuntimeException ignored) {
            }
            finishResponseWindow();
            return;
        }
        // A request for more time sets the extended window, which takes effect at the next
        // startListening after the retry speech.
        if (ReminderResponseCommands.moreTime(spoken)) {
            responseWindowMs = ResponseWindow.EXTENDED_MS;
            speakPersonalized(
                    "Claro. Después del tono te escucho durante treinta segundos.",
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "reminder-response-retry"
            );
            return;
        }
        ReminderDatabase db = new ReminderDatabase(this);
        Reminder reminder = db.find(reminderResponseId);
        // A normalized transcript that starts with “no ” is never parsed as a time; for example,
        // “No, en cinco minutos” gives -1 and falls through to the later checks. The parser gets
        // the raw transcript.
        long requestedTime = spoken.startsWith("no ")
                ? -1L : ReminderParser.parseSnoozeTime(transcript, System.currentTimeMillis());
        String confirmation;
        // The first matching branch wins: an explicit time, then a plain snooze, then finish or
        // birthday confirmation, then decline, and otherwise a retry.
        if (reminder == null || !reminder.active || !reminder.awaitingAction) {
            confirmation = "Ese aviso ya no está pendiente.";
        } else if (requestedTime > 0) {
            reminder.triggerAt = requestedTime;
            reminder.displayWhen = ReminderParser.formatDate(requestedTime);
            db.snooze(reminder.id, requestedTime, reminder.displayWhen);
            ReminderScheduler.schedule(this, reminder);
            confirmation = "De acuerdo. Te lo recordaré nuevamente el " + reminder.displayWhen + ".";
        } else if (ReminderResponseCommands.snooze(spoken)) {
            long tenMinutes = System.currentTimeMillis() + ReminderActionReceiver.SNOOZE_MS;
            reminder.triggerAt = tenMinutes;
            reminder.displayWhen = ReminderParser.formatDate(tenMinutes);
            db.snooze(reminder.id, tenMinutes, reminder.displayWhen);
            ReminderScheduler.schedule(this, reminder);
            confirmation = "De acuerdo. Te lo recordaré nuevamente en diez minutos.";
        } else if (ReminderResponseCommands.finish(spoken)
                || ReminderResponseCommands.confirmed(spoken, reminder.text)) {
            db.acknowledge(reminder);
            // confirmed is evaluated again only to choose the wording.
            confirmation = ReminderResponseCommands.confirmed(spoken, reminder.text)
                    ? "Cumpleaños confirmado. No repetiré este aviso. La fecha sigue guardada."
                    : "Listo. Marqué este aviso como realizado.";
        } else if (isConversationDecline(spoken)) {
            confirmation = "De acuerdo. El aviso seguirá pendiente en la notificación.";
        } else {
            db.close();
            reminderRetries++;
            if (reminderRetries > 1) {
                finishResponseWindow();
                return;
            }
            if (ttsReady) {
                String instructions = readingPermissionPending
                        ? "Puedes decir sí, escuchar, mostrar o posponer."
                        : ReminderResponseCommands.options(reminderResponseText);
                speakPersonalized(
                        "No logré entenderte. Intentemos de nuevo. " + instructions
                                + " Espera el tono.",
                        TextToSpeech.QUEUE_FLUSH,
                        null,
                        "reminder-response-retry"
                );
            } else {
                startListening();
            }
            return;
        }
        db.close();
        main.removeCallbacks(preparationTimeout);
        // A decline leaves the reminder's notification in place; every other outcome removes it.
        if (reminderResponseId >= 0 && !isConversationDecline(spoken)) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(ReminderAlertService.notificationId(reminderResponseId));
            }
        }
        // The id is saved before the reply state is cleared, because beginFeedback still needs it.
        long respondedId = reminderResponseId;
        mode = Mode.WAKE_WORD;
        paused = true;
        reminderPromptPending = false;
        reminderResponseId = -1L;
        reminderResponseText = "";
        beginFeedback(respondedId, confirmation);
    }

    private void finishResponseWindow() {
        finishResponseWindow("El aviso sigue pendiente. Puedes usar los botones cuando quieras.");
    }

    /**
     * Does nothing outside REMINDER_RESPONSE, so a second timeout or error after the window has
     * closed does no harm. The reminder stays pending, and the message is published and then
     * spoken as feedback.
     */
    private void finishResponseWindow(String message) {
        if (mode != Mode.REMINDER_RESPONSE) return;
        main.removeCallbacks(responseTimeout);
        main.removeCallbacks(preparationTimeout);
        if (recognizer != null) recognizer.stop();
        mode = Mode.WAKE_WORD;
        paused = true;
        reminderPromptPending = false;
        AlertVoiceStatus.publish(this, reminderResponseId, message);
        long completedId = reminderResponseId;
        reminderResponseId = -1L;
        updateNotification("El aviso sigue pendiente. Puedes usar sus botones.", null);
        beginFeedback(completedId, message);
    }

    /**
     * Pauses the recognizer and records the message before trying to speak it. Feedback ends
     * through finishFeedback, either from onDone with the matching token or when retries run out.
     */
    private void beginFeedback(long reminderId, String message) {
        UsageSettings.reminderResponded(this);
        feedback.begin(reminderId, message);
        feedbackResumeAllowed = true;
        paused = true;
        if (recognizer != null) recognizer.stop();
        AlertVoiceStatus.record(this, reminderId, message);
        updateNotification(message, null);
        attemptFeedback();
    }

    /**
     * Re-arms the 20-second timeout on each attempt. If TTS is not ready yet, nothing is spoken;
     * onInit calls this again, and otherwise the timeout counts as a failed attempt.
     */
    private void attemptFeedback() {
        if (!feedback.active()) return;
        main.removeCallbacks(feedbackTimeout);
        main.postDelayed(feedbackTimeout, 20_000L);
        if (reminderAudio != null) reminderAudio.begin();
        if (ttsReady) speakPersonalized(feedback.message, TextToSpeech.QUEUE_FLUSH, null, feedback.token());
    }

    private void retryFeedback() {
        if (!feedback.active()) return;
        // feedback.retry decides whether another attempt is allowed; when it refuses, the
        // confirmation is recorded as not spoken.
        if (feedback.retry()) attemptFeedback();
        else finishFeedback(false);
    }

    /**
     * Reads reminderId and message before complete() and only then clears the timeout. A failed
     * confirmation stops TTS and adds a note to the recorded status; resume or pause then follows
     * feedbackResumeAllowed.
     */
    private void finishFeedback(boolean spoken) {
        if (!feedback.active()) return;
        UsageSettings.reminderResponded(this);
        long reminderId = feedback.reminderId;
        String message = feedback.message;
        feedback.complete();
        main.removeCallbacks(feedbackTimeout);
        if (!spoken && tts != null) tts.stop();
        if (reminderAudio != null) reminderAudio.close();
        if (!spoken) {
            AlertVoiceStatus.record(this, reminderId,
                    message + " No pude reproducir la confirmación por voz.");
        }
        if (feedbackResumeAllowed) resumeListening();
        else pauseListening("Modo manos libres en pausa mientras usas SELNOREL.");
    }

    /**
     * Runs after the prompt or a retry speech finishes. It holds reminder audio, gives the
     * microphone 15 seconds to open, and 300 ms later passes ReminderVoiceSequence a starter that
     * reports whether the recognizer is really listening and a cue that plays a beep.
     */
    private void cueReminderListening() {
        if (mode != Mode.REMINDER_RESPONSE || paused) return;
        if (reminderAudio != null) reminderAudio.begin();
        main.removeCallbacks(preparationTimeout);
        main.postDelayed(preparationTimeout, 15_000L);
        main.postDelayed(() -> {
            if (mode != Mode.REMINDER_RESPONSE || paused) return;
            boolean listening = ReminderVoiceSequence.startThenCue(
                    () -> {
                        startListening();
                        return mode == Mode.REMINDER_RESPONSE && !paused
                                && recognizer != null && recognizer.isListening();
                    },
                    () -> {
                        try {
                            // A 180 ms beep at volume 70 on the alarm stream; the generator is
                            // released after 220 ms, once the beep is over.
                            ToneGenerator cue = new ToneGenerator(
                                    AudioManager.STREAM_ALARM,
                                    70
                            );
                            cue.startTone(ToneGenerator.TONE_PROP_BEEP, 180);
                            main.postDelayed(cue::release, 220L);
                        } catch (RuntimeException ignored) {
                        }
                    }
            );
            // Reminder audio is released 240 ms later, after the beep, and only if the reply is
            // still in progress.
            if (listening) {
                main.postDelayed(() -> {
                    if (reminderAudio != null
                            && mode == Mode.REMINDER_RESPONSE && !paused) {
                        reminderAudio.releaseAudio();
                    }
                }, 240L);
                return;
            }
            finishResponseWindow("No pude activar la escucha. Puedes usar los botones del aviso.");
        }, 300L);
    }

    /**
     * The notification gets the same launch intent, so a failed startActivity is ignored and the
     * user can still tap through.
     */
    private void openSelnorelForWakeWord() {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        updateNotification("Hola, SELNOREL detectado. Toca para continuar.", open);
        try {
            startActivity(open);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Starts the handoff timeout before launching. If the launch throws, the timeout runs at once,
     * which resumes listening and says the screen did not open.
     */
    private void openSelnorelWithCommand(String command) {
        Intent open = new Intent(this, MainActivity.class)
                .putExtra(EXTRA_VOICE_COMMAND, command)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        updateNotification("Escuché: “" + command + "”. Toca para continuar.", open);
        handoff.begin();
        main.removeCallbacks(handoffTimeout);
        main.postDelayed(handoffTimeout, HandsFreeHandoff.TIMEOUT_MS);
        try {
            startActivity(open);
        } catch (RuntimeException ignored) {
            main.removeCallbacks(handoffTimeout);
            main.post(handoffTimeout);
        }
    }

    /**
     * On failure ttsReady stays false and callers use their non-speaking paths. Speech rate comes
     * from voice_rate, with 0.90 as the default.
     */
    @Override
    public void onInit(int status) {
        if (UsageSettings.screenOnly(this)) return;
        if (status != TextToSpeech.SUCCESS || tts == null) return;
        ttsReady = true;
        selectOfflineSpanishVoice();
        tts.setSpeechRate(getSharedPreferences(PREFS, MODE_PRIVATE).getFloat("voice_rate", 0.90f));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // The order matters: the current feedback token finishes feedback, other
                // utterances are ignored while feedback is active or when the id starts with
                // reminder-response-finished-, and alarm utterances release reminder audio. Each
                // known id then picks its next step, and paused and mode are checked to skip stale
                // utterances.
                main.post(() -> {
                    if (feedback.matches(utteranceId)) {
                        finishFeedback(true);
                        return;
                    }
                    else if (feedback.active()
                            || (utteranceId != null
                            && utteranceId.startsWith("reminder-response-finished-"))) {
                        return;
                    }
                    else if (ReminderFeedback.alarmSpeech(utteranceId) && reminderAudio != null) {
                        reminderAudio.releaseAudio();
                    }
                    if ("hands-free-prompt".equals(utteranceId) && !paused && mode == Mode.COMMAND) {
                        startListening();
                    }
                    else if ("reminder-response-prompt".equals(utteranceId)
                            && !paused && mode == Mode.REMINDER_RESPONSE) {
                        cueReminderListening();
                    }
                    else if ("reminder-response-retry".equals(utteranceId)
                            && !paused && mode == Mode.REMINDER_RESPONSE) {
                        cueReminderListening();
                    }
                    else if ("hands-free-decline".equals(utteranceId)) {
                        resumeListening();
                    }
                    else if ("hands-free-stop".equals(utteranceId)) {
                        stopSelf();
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                // A failed confirmation is retried; any other failure releases reminder audio and
                // then closes a reminder window, reopens the microphone in COMMAND, or completes a
                // decline or a stop.
                main.post(() -> {
                    if (feedback.matches(utteranceId)) retryFeedback();
                    else if (feedback.active()
                            || (utteranceId != null
                            && utteranceId.startsWith("reminder-response-finished-"))) {
                        return;
                    }
                    else {
                        if (reminderAudio != null) reminderAudio.releaseAudio();
                        if (mode == Mode.REMINDER_RESPONSE) finishResponseWindow();
                        else if ((mode == Mode.COMMAND || mode == Mode.REMINDER_RESPONSE) && !paused) {
                            startListening();
                        }
                        else if ("hands-free-decline".equals(utteranceId)) resumeListening();
                        else if ("hands-free-stop".equals(utteranceId)) stopSelf();
                    }
                });
            }
        });
        // TTS can finish starting after a confirmation or a reminder prompt was already requested,
        // so pending work is replayed here.
        if (feedback.active()) attemptFeedback();
        else if (mode == Mode.REMINDER_RESPONSE && reminderPromptPending) announceReminderResponse();
    }

    /**
     * Without a voice list, only the language is set to Spanish for Colombia. Otherwise the first
     * Spanish voice is chosen after the sort; if there is none, the engine default stays.
     */
    private void selectOfflineSpanishVoice() {
        Set<Voice> voices = tts == null ? null : tts.getVoices();
        if (voices == null) {
            if (tts != null) tts.setLanguage(new Locale("es", "CO"));
            return;
        }

        List<Voice> spanish = new ArrayList<>();
        for (Voice voice : voices) {
            if ("es".equals(voice.getLocale().getLanguage())) spanish.add(voice);
        }
        // Voices that work without a network connection come first.
        spanish.sort(Comparator.comparingInt(voice -> voice.isNetworkConnectionRequired() ? 1 : 0));
        if (!spanish.isEmpty()) tts.setVoice(spanish.get(0));
    }

    /**
     * "hola selnorel" anywhere matches, as does "selnorel" alone or at the end. "oye selnorel"
     * matches; "selnorel hola" does not.
     */
    private boolean containsWakeWord(String transcript) {
        String normalized = normalize(transcript);
        // Matching uses the normalize output, so accents and punctuation in the transcript make no
        // difference.
        return normalized.contains("hola selnorel")
                || normalized.equals("selnorel")
                || normalized.endsWith(" selnorel");
    }

    /**
     * Only “no” alone is an exact match; the rest are substrings, so “bueno ahora no” also counts.
     * In a reminder reply it is checked after snooze and finish.
     */
    private boolean isConversationDecline(String normalized) {
        return normalized.equals("no")
                || normalized.contains("no gracias")
                || normalized.contains("ahora no")
                || normalized.contains("solo quiero ver")
                || normalized.contains("solo deseo ver")
                || normalized.contains("prefiero ver")
                || normalized.contains("no quiero hablar");
    }

    /**
     * Phrases are written without accents because the input is already normalized; for example,
     * “¿Qué puedo decir?” matches.
     */
    private boolean isHelpRequest(String normalized) {
        return normalized.contains("no entiendo")
                || normalized.contains("no entendi")
                || normalized.contains("no comprendo")
                || normalized.contains("no comprendi")
                || normalized.equals("repite")
                || normalized.contains("repite las opciones")
                || normalized.contains("repita las opciones")
                || normalized.equals("ayuda")
                || normalized.contains("que puedo decir")
                || normalized.contains("que opciones tengo");
    }

    private boolean isSupportedCommand(String normalized) {
        return HandsFreeCommands.supported(normalized);
    }

    /**
     * For example, “¿Qué opciones tengo?” becomes “que opciones tengo”: lowercase, NFD strips the
     * accent, the symbols turn into spaces, and the spaces are collapsed and trimmed. ñ becomes n
     * the same way.
     */
    private String normalize(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        String withoutAccents = Normalizer.normalize(lower, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return withoutAccents.replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Low importance and no sound, so the frequent status updates of the ongoing notification stay
     * silent.
     */
    private void createChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Modo manos libres", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Mantiene disponible la activación local por la frase Hola, SELNOREL");
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    /**
     * On Android R and later the service declares the microphone foreground type;
     * foregroundStarted then lets updateNotification post updates instead of starting again.
     */
    private void ensureForeground(String message, Intent contentIntent) {
        Notification notification = buildNotification(message, contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foregroundStarted = true;
    }

    /**
     * The first call starts the foreground service; later calls replace the notification under the
     * same id.
     */
    private void updateNotification(String message, Intent contentIntent) {
        if (!foregroundStarted) {
            ensureForeground(message, contentIntent);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(message, contentIntent));
    }

    /**
     * FLAG_UPDATE_CURRENT with a fixed request code makes the newest intent, including any command
     * extra, replace the previous one for the tap action. The Desactivar action sends ACTION_STOP
     * back to this service.
     */
    private Notification buildNotification(String message, Intent contentIntent) {
        Intent open = contentIntent == null ? new Intent(this, MainActivity.class) : contentIntent;
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPending = PendingIntent.getActivity(this, 9042, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopPending = PendingIntent.getService(this, 9043,
                new Intent(this, WakeWordService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("SELNOREL · Modo manos libres")
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(openPending)
                .addAction(new Notification.Action.Builder(null, "Desactivar", stopPending).build())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    /**
     * Stays null in screen-only mode, which is why every use is null-checked.
     */
    private ReminderSpeechAudio reminderAudio;
    /**
     * Feedback is completed and every pending post, including the call monitor, is dropped before
     * the recognizer and TTS are released. PREF_ENABLED is left unchanged here.
     */
    @Override
    public void onDestroy() {
        feedback.complete();
        if (reminderAudio != null) reminderAudio.close();
        running = false;
        paused = true;
        main.removeCallbacksAndMessages(null);
        if (recognizer != null) recognizer.close();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
