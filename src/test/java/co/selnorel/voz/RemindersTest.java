/*
 * Covers reminders from the Avisos screen and the Hoy summary, with text typed or spoken through
 * Phone.play and results checked against ReminderDatabase and the shadow AlarmManager. tomorrowAt
 * builds the exact millisecond a reminder set for tomorrow at a whole hour is expected to carry,
 * so triggerAt can be compared directly. stored returns only active reminders, so a reminder
 * marked done or deleted leaves it while ReminderDatabase.find can still show a done one. Several
 * tests open a second Phone session to act on records stored by the first.
 */
package co.selnorel.voz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Avisos, Hoy and deleting, played through the screens. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only active reminders come back, and the tests expect them in trigger order, not insertion
     * order.
     */
    private List<Reminder> stored() {
        return new ReminderDatabase(app).allActive();
    }

    private int alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    /**
     * Seconds and milliseconds are zeroed because a reminder set "a las N" is expected to fire
     * exactly on the hour.
     */
    private static Calendar tomorrowAt(int hour) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 1);
        expected.set(Calendar.HOUR_OF_DAY, hour);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        return expected;
    }

    @Test
    public void aTypedReminderIsStoredWithItsAlarm() throws Exception {
        String shown = new Phone().play("tap Avisos", "tap Nuevo aviso",
                "type recuérdame llamar a Ana mañana a las 9", "tap Guardar aviso",
                "tap Nuevo aviso", "type mañana a las 5 ir a la tienda", "tap Guardar aviso");
        // "a la tienda" is no time and leaves "a las 5" standing.
        assertEquals(tomorrowAt(5).getTimeInMillis(), stored().get(0).triggerAt);
        // The 9 o'clock reminder, saved first, comes second because the 5 o'clock one fires
        // earlier.
        assertEquals(tomorrowAt(9).getTimeInMillis(), stored().get(1).triggerAt);
        assertEquals(2, alarms());
        assertTrue(shown, shown.contains("(1. recuérdame llamar a Ana mañana a las 9 ·"));
    }

    @Test
    public void aMissingTimeOrDateIsAskedForAndTheAnswerCompletesIt() throws Exception {
        // The first text has neither date nor time and the second only a time; in each case the
        // next typed answer completes the pending reminder.
        String shown = new Phone().play("tap Avisos", "tap Nuevo aviso", "type tomar la pastilla",
                "tap Guardar aviso", "type mañana a las 8", "tap Guardar aviso",
                "tap Nuevo aviso", "type regar las plantas a las 7", "tap Guardar aviso",
                "type mañana", "tap Guardar aviso");
        assertTrue(shown, shown.contains("dice: Pendiente sin fecha ni hora. ¿Cuándo te lo recuerdo?"));
        assertTrue(shown, shown.contains("dice: Ya tengo la hora 07:00. ¿Qué día te lo recuerdo?"));
        // The saved text is expected with its first letter capitalised, and the 7 o'clock reminder
        // sorts before the 8 o'clock one.
        assertEquals("Regar las plantas a las 7", stored().get(0).text);
        assertEquals(tomorrowAt(7).getTimeInMillis(), stored().get(0).triggerAt);
        assertEquals("Tomar la pastilla", stored().get(1).text);
        assertEquals(tomorrowAt(8).getTimeInMillis(), stored().get(1).triggerAt);
        assertEquals(2, alarms());
    }

    @Test
    public void doneRescheduleAndDeleteActOnTheDatabaseAndAlarms() throws Exception {
        // The reminder is moved to 6 de la tarde, that is 18:00 tomorrow, before being marked
        // done.
        new Phone().play("tap Avisos", "tap Nuevo aviso", "type pagar el gas mañana a las 9", "tap Guardar aviso",
                "tap 1.", "tap Cambiar horario", "type mañana a las 6 de la tarde", "tap Guardar horario",
                "tap Marcar como realizado");
        assertTrue(stored().isEmpty());
        // A done reminder is kept with its new time; it is only left out of allActive.
        Reminder done = new ReminderDatabase(app).find(1);
        assertEquals(tomorrowAt(18).getTimeInMillis(), done.triggerAt);
        // This second reminder gets id 2 and is deleted by voice after confirmation.
        String shown = new Phone().play("tap Avisos", "tap Nuevo aviso", "type ir al banco el lunes a las 10",
                "tap Guardar aviso", "tap Hablar", "say eliminar uno", "tap Hablar", "say confirmar eliminar");
        assertTrue(shown, shown.contains("dice: Se eliminará este registro"));
        assertEquals(null, new ReminderDatabase(app).find(2));
        // Only the alarm of the reminder marked done is left; its receiver skips it.
        assertEquals(1, alarms());
    }

    @Test
    public void deletingByVoiceCanBeCancelledAndAnUnknownNumberIsRefused() throws Exception {
        // "cinco" names no entry, so it is refused; "eliminar uno" then waits for confirmation and
        // "cancelar" drops it.
        String shown = new Phone().play("tap Avisos", "tap Nuevo aviso", "type ir al banco mañana a las 10",
                "tap Guardar aviso", "tap Hablar", "say eliminar cinco", "tap Hablar", "say eliminar uno",
                "tap Hablar", "say cancelar");
        assertTrue(shown, shown.contains("dice: No encontré ese número en la lista."));
        assertEquals(1, stored().size());
        assertEquals(1, alarms());
    }

    @Test
    public void hoyStaysSilentUntilReadingIsAskedAndSkipsPrivateHealth() throws Exception {
        ReminderDatabase database = new ReminderDatabase(app);
        // Inserted directly with trigger 0 and recurrence "none", both count among today's
        // reminders.
        database.insert(new Reminder(0, "Comprar pan", "Pendiente sin fecha ni hora", 0, "none", "", true));
        database.insert(new Reminder(0, "Medicamento: Losartán", "Pendiente sin fecha ni hora", 0, "none", "", true));
        String shown = new Phone().play("tap Hoy", "tap Hablar", "say leer avisos");
        // The transcript up to the first spoken request is what Hoy shows and says on opening.
        int asked = shown.indexOf("> tap Hablar");
        assertTrue(shown, shown.substring(0, asked).contains("dice: Tienes 2 avisos para hoy. Por privacidad no los leeré"));
        assertFalse(shown, shown.substring(0, asked).contains("dice: Comprar pan"));
        // The health reminder is read only as a generic "Un aviso de salud", never by its text.
        assertTrue(shown, shown.contains("dice: Comprar pan, Pendiente sin fecha ni hora. Un aviso de salud,"));
        assertFalse(shown, shown.contains("dice: Medicamento"));
    }

    @Test
    public void voiceCommandsOpenTheirScreens() throws Exception {
        // A context reminder tied to "mercado" is what "estoy en el mercado" is expected to list.
        new ReminderDatabase(app).insert(new Reminder(0, "Leche", "Cuando estés en mercado", 0, "context", "mercado", true));
        String shown = new Phone().play("tap Hablar", "say estoy en el mercado", "tap Hablar", "say avisos",
                "tap Hablar", "say recuerdame comprar pan", "tap Volver", "tap Hablar", "say que tengo hoy");
        assertTrue(shown, shown.contains("En mercado\n  Tienes 1 lista o diligencia."));
        assertTrue(shown, shown.contains("Avisos\n  Tienes 1 aviso activo."));
        assertTrue(shown, shown.contains("[recuerdame comprar pan]"));
        assertTrue(shown, shown.contains("Hoy\n  Tienes 1 aviso para hoy."));
    }
}
