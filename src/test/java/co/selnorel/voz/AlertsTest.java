/*
 * Checks reminder alerts end to end by playing Phone scripts and then reading the stored reminder
 * back. Each test saves a reminder from a typed Spanish sentence and lets simulated minutes pass
 * so its alarm fires. It then answers by notification buttons, the alert screen or spoken replies,
 * and asserts on both the printed transcript and the ReminderDatabase row: active, awaitingAction,
 * triggerAt and the repeat count. Flags in the "selnorel" preferences (noisy_environment,
 * hands_free_enabled) are written before a script runs. A test may play two scripts with fresh
 * Phone objects, and the second sees the reminders and alarms the first left behind.
 */
package co.selnorel.voz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Alerts, repeats, voice replies, noisy mode, calls and hands-free, as the phone plays them. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads reminder id 1. The tests rely on the first reminder saved in a test getting that id;
     * the second one is read as find(2).
     */
    private Reminder first() {
        return new ReminderDatabase(app).find(1);
    }

    /**
     * Prepends the five steps that open Avisos, create and save the given sentence, and go home.
     * For example, steps("x", "wait 1.2") gives six steps with "wait 1.2" at index 5. Ending on
     * home matters because Phone only queues a full-screen alert while away, and tap only searches
     * notifications when no screen is shown.
     */
    private static String[] steps(String reminder, String... then) {
        String[] all = new String[5 + then.length];
        String[] start = {"tap Avisos", "tap Nuevo aviso", "type " + reminder, "tap Guardar aviso", "home"};
        System.arraycopy(start, 0, all, 0, 5);
        System.arraycopy(then, 0, all, 5, then.length);
        return all;
    }

    @Test
    public void dueReminderAlertsAndIsSnoozedFromTheNotificationThenFinishedOnTheAlertScreen() throws Exception {
        // "wait 1.2" is 72 simulated seconds, past the one-minute trigger. Because the phone is
        // away, "tap Posponer 10" matches the notification action, not a screen button.
        String shown = new Phone().play(steps("recuérdame tomar agua en 1 minuto", "wait 1.2", "tap Posponer 10"));
        assertTrue(shown, shown.contains("dice: Tienes un aviso pendiente."));
        assertTrue(shown, shown.contains("notificación: SELNOREL te recuerda · Tomar agua [Posponer 10 min] [Finalizar]"));
        assertTrue(shown, shown.contains("notificación quitada: SELNOREL te recuerda"));
        // Kept so it can be checked after the second script has moved the clock on.
        long snoozedTo = first().triggerAt;
        assertTrue(first().active && !first().awaitingAction);
        // The second script waits past the ten-minute snooze. "tap SELNOREL te recuerda" matches
        // the notification title and sends its content intent, which opens the alert screen.
        shown = new Phone().play("tap Avisos", "home", "wait 10.2", "tap SELNOREL te recuerda", "tap Finalizar aviso");
        assertTrue(shown, shown.contains("pantalla ReminderAlertActivity:\n  SELNOREL te recuerda\n  Tomar agua"));
        // Only the part of the transcript after the finish tap must show the empty list.
        assertTrue(shown, shown.substring(shown.indexOf("> tap Finalizar")).contains("Avisos\n  No tienes avisos activos."));
        assertFalse(first().active);
        assertTrue(snoozedTo > System.currentTimeMillis() - 60_000L);
    }

    @Test
    public void finishingARecurringReminderKeepsItForItsNextOccurrence() throws Exception {
        // Builds an "H:mm" time two minutes ahead. For example, if now plus two minutes is 09:05,
        // the sentence ends "a las 9:05". Locale.ROOT keeps the digits ASCII.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        String time = String.format(Locale.ROOT, "%d:%02d", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        new Phone().play(steps("recuérdame caminar todos los días a las " + time, "wait 2.2", "tap Finalizar"));
        assertTrue(first().active);
        assertFalse(first().awaitingAction);
        // Finishing a daily reminder must move its trigger at least 23 hours ahead instead of
        // deactivating it.
        assertTrue(first().triggerAt > System.currentTimeMillis() + 23 * 3_600_000L);
    }

    @Test
    public void unansweredReminderRepeatsThreeTimesAndIsRestoredAfterBoot() throws Exception {
        // One firing plus two five-minute waits gives two repeats.
        String shown = new Phone().play(steps("recuérdame cerrar el gas en 1 minuto", "wait 1.2", "wait 5", "wait 5"));
        assertEquals(2, new ReminderDatabase(app).repeatCount(1));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm pending = alarms.peekNextScheduledAlarm();
        // Cancelling the pending alarm stands in for the alarms a reboot clears. The boot
        // broadcast alone must then schedule the single alarm asserted below.
        app.getSystemService(AlarmManager.class).cancel(pending.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Two more five-minute waits give the third repeat. After that no alarm remains and the
        // reminder waits for the user.
        shown = new Phone().play("home", "wait 5.2", "wait 5");
        assertTrue(shown, shown.contains("alarmas: ninguna"));
        assertEquals(3, new ReminderDatabase(app).repeatCount(1));
        assertTrue(first().awaitingAction);
    }

    @Test
    public void voiceReplyReadsWithConsentAndMovesToASpokenTime() throws Exception {
        // "say sí" consents to reading the reminder aloud. "say a las 6 de la tarde" names the new
        // time.
        String shown = new Phone().play(steps("recuérdame llamar a Pedro en 1 minuto", "wait 1.1",
                "say sí", "say a las 6 de la tarde"));
        assertTrue(shown, shown.contains("dice: Llamar a Pedro. Puedes decir posponer o finalizar."));
        assertTrue(shown, shown.contains("dice: De acuerdo. Te lo recordaré nuevamente el"));
        Calendar six = Calendar.getInstance();
        six.setTimeInMillis(first().triggerAt);
        // "6 de la tarde" must become 18 in the local clock.
        assertEquals(18, six.get(Calendar.HOUR_OF_DAY));
        assertFalse(first().awaitingAction);
    }

    @Test
    public void voiceReplyGivesMoreTimeFinishesAndRetriesOnceOnUnknownWords() throws Exception {
        String shown = new Phone().play(steps("recuérdame regar las matas en 1 minuto", "wait 1.1",
                "say sí", "say más tiempo", "say listo"));
        assertTrue(shown, shown.contains("dice: Claro. Después del tono te escucho durante treinta segundos."));
        assertTrue(shown, shown.contains("dice: Listo. Marqué este aviso como realizado."));
        assertFalse(first().active);
        // The second reminder gets two unrecognised words. The test expects one retry prompt, then
        // the reminder left pending as id 2.
        shown = new Phone().play(steps("recuérdame pagar el agua en 1 minuto", "wait 1.1",
                "say sí", "say bicicleta", "say mesa"));
        assertTrue(shown, shown.contains("dice: No logré entenderte. Intentemos de nuevo."));
        assertTrue(shown, shown.contains("dice: El aviso sigue pendiente. Puedes usar los botones cuando quieras."));
        assertTrue(new ReminderDatabase(app).find(2).awaitingAction);
    }

    @Test
    public void birthdayIsConfirmedByVoice() throws Exception {
        String shown = new Phone().play(steps("recuérdame el cumpleaños de Ana en 1 minuto", "wait 1.1",
                "say sí", "say confirmado"));
        assertTrue(shown, shown.contains("dice: Cumpleaños confirmado."));
        assertFalse(first().awaitingAction);
    }

    @Test
    public void noisyModeRefusesAWordHeardThroughNoiseAndActsOnAClearOne() throws Exception {
        // Noisy mode is set before the first script. "say~100" puts noise level 100 in each
        // sample's high bits (see Phone.say), and the test expects that word to be refused.
        app.getSharedPreferences("selnorel", 0).edit().putBoolean("noisy_environment", true).commit();
        String shown = new Phone().play(steps("recuérdame regar las matas en 1 minuto", "wait 1.2",
                "tap SELNOREL te recuerda", "tap Responder por voz", "say~100 posponer"));
        assertTrue(shown, shown.contains("dice: Tienes un aviso pendiente. Puedes mostrarlo o autorizar su lectura en pantalla."));
        assertTrue(first().awaitingAction);
        // endsWith makes the failure message and the notification removal the last things printed.
        assertTrue(shown, shown.endsWith("(Cerrar · dejar pendiente)\ndice: No pude activar la escucha. Puedes usar los botones del aviso.\nnotificación quitada: SELNOREL\n"));
        // The same command with noise 5 must be accepted and snooze for ten minutes.
        shown = new Phone().play("tap SELNOREL te recuerda", "tap Responder por voz", "say~5 posponer");
        assertTrue(shown, shown.contains("dice: De acuerdo. Te lo recordaré nuevamente en diez minutos."));
        assertFalse(first().awaitingAction);
    }

    @Test
    public void duringACallTheAlertIsSilentAndHandsFreeResumesAfterIt() throws Exception {
        app.getSharedPreferences("selnorel", 0).edit().putBoolean("hands_free_enabled", true).commit();
        // "call on" switches the audio mode to in-call before the alarm fires.
        String shown = new Phone().play(steps("recuérdame sacar la basura en 1 minuto", "call on", "wait 1.2", "call off"));
        // Only the slice from the wait to the end of the call is checked for speech.
        String during = shown.substring(shown.indexOf("> wait"), shown.indexOf("> call off"));
        assertFalse(during, during.contains("dice:"));
        assertTrue(during, during.contains("notificación: SELNOREL te recuerda · Sacar la basura"));
        assertTrue(AlertVoiceStatus.message(app, 1).contains("Llamada en curso"));
        // After the call ends, hands-free listening must resume.
        assertTrue(shown, shown.substring(shown.indexOf("> call off")).contains("Escuchando localmente"));
    }

    @Test
    public void helloSelnorelSpeaksTheMenuAndACommandOpensItsScreen() throws Exception {
        app.getSharedPreferences("selnorel", 0).edit().putBoolean("hands_free_enabled", true).commit();
        // Script: wake phrase, ask for the options again, decline, wake and open Avisos, go home,
        // wake and turn listening off.
        String shown = new Phone().play("home", "say hola selnorel", "say repite las opciones", "say no gracias",
                "say hola selnorel", "say avisos", "home", "say hola selnorel", "say deja de escuchar");
        assertTrue(shown, shown.contains("dice: Aquí estoy, selnorel contigo. Puedo ayudarte con: hoy"));
        assertTrue(shown, shown.contains("dice: Claro. Te explico nuevamente."));
        assertTrue(shown, shown.contains("dice: De acuerdo. Puedes usar el botón Hablar cuando lo desees."));
        assertTrue(shown, shown.contains("> say avisos\npantalla MainActivity:\n  Avisos"));
        assertTrue(shown, shown.contains("dice: Modo manos libres desactivado."));
        // The default of true makes this pass only if false was actually written.
        assertFalse(app.getSharedPreferences("selnorel", 0).getBoolean("hands_free_enabled", true));
    }
}
