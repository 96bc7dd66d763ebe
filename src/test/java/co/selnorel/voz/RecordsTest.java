/*
 * Drives the Salud, Préstamos and Fechas especiales screens with scripted taps, typed text and
 * speech, then checks both the transcript that Phone.play returns and what the screens stored. A
 * health record, loan or special date can carry a reminderId, and the tests follow that link into
 * ReminderDatabase to check its text, recurrence, trigger time and active flag. Alarm counts come
 * from Robolectric's shadow AlarmManager, so they show whether a record's alarm was set or removed
 * along with it. One test calls SpecialDateParser directly with a fixed reference time instead of
 * the screens.
 */
package co.selnorel.voz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Salud, Préstamos and Fechas especiales, played through the screens. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * Each test builds fresh database objects on this context, so they read back exactly what the
     * screens wrote during play.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts alarms still held by the shadow AlarmManager; a cancelled alarm drops out, which is
     * how the tests see a reminder's alarm removed.
     */
    private int alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    @Test
    public void aMedicationIsSavedWithItsPrivateDailyReminder() throws Exception {
        // The typed text becomes the reminder text behind a "Medicamento: " prefix, as the
        // assertion below expects.
        new Phone().play("tap Salud", "tap Nuevo medicamento", "type Losartán todos los días a las 8 de la mañana", "tap Guardar");
        HealthItem item = new HealthDatabase(app).all().get(0);
        Reminder reminder = new ReminderDatabase(app).find(item.reminderId);
        assertEquals("Medicamento: Losartán todos los días a las 8 de la mañana", reminder.text);
        assertEquals("daily", reminder.recurrenceType);
        // The health item's schedule is expected to be the same wording as the reminder's
        // displayWhen.
        assertEquals(reminder.displayWhen, item.schedule);
        // privateHealth is expected to flag this reminder text, which is what keeps medication
        // reminders from being read aloud by default.
        assertTrue(UsageSettings.privateHealth(app, reminder.text));
        assertEquals(1, alarms());
    }

    @Test
    public void aLoanWithADateGetsAReminderAndMarkedReturnedIsNoLongerPending() throws Exception {
        // The first "type " saves an empty description, which must be refused; the lent item has a
        // date and time, and the borrowed one from "Lo que me prestaron" has none.
        String shown = new Phone().play("tap Préstamos", "tap Lo que presté", "type ", "tap Guardar préstamo",
                "type le presté el taladro a Juan, devolver el viernes a las 5 de la tarde", "tap Guardar préstamo",
                "tap Lo que me prestaron", "type la escalera de Rosa", "tap Guardar préstamo");
        assertTrue(shown, shown.contains("dice: No entendí el préstamo."));
        assertTrue(shown, shown.contains("Lo que presté\n  (1. le presté el taladro a Juan"));
        // Numbering runs across both lists, so the borrowed item is 2 and is listed with status
        // ENTREGAR.
        assertTrue(shown, shown.contains("Lo que me prestaron\n  (2. la escalera de Rosa · ENTREGAR)"));
        LoanDatabase loans = new LoanDatabase(app);
        // The order of all() is not relied on; whichever loan reports isLent is the one with the
        // dated reminder.
        Loan lent = loans.all().get(0).isLent() ? loans.all().get(0) : loans.all().get(1);
        // A lent loan's reminder text is the typed description behind "Reclamar: ".
        assertEquals("Reclamar: le presté el taladro a Juan, devolver el viernes a las 5 de la tarde",
                new ReminderDatabase(app).find(lent.reminderId).text);
        assertEquals(2, loans.pendingCount());
        // A new session opens entry 1, the lent loan, and marks it recovered; the pending count
        // drops to 1, its reminder goes inactive and no alarm remains.
        new Phone().play("tap Préstamos", "tap 1.", "tap Marcar como RECUPERADO");
        assertEquals(1, loans.pendingCount());
        assertFalse(new ReminderDatabase(app).find(lent.reminderId).active);
        assertEquals(0, alarms());
    }

    @Test
    public void aSpecialDateGetsAYearlyReminderItsAdvanceDaysBefore() throws Exception {
        // Three entries: one with a one-week advance, one starting with "Recuerda", and 31 de
        // abril, a day April does not have.
        String shown = new Phone().play("tap Fechas especiales", "tap Nueva fecha especial",
                "type cumpleaños de Ana 12 de marzo una semana antes", "tap Guardar fecha",
                "tap Nueva fecha especial", "type Recuerda Laura (mi nieta) 20 de marzo", "tap Guardar fecha",
                "tap Nueva fecha especial", "type boda 31 de abril", "tap Guardar fecha");
        assertTrue(shown, shown.contains("(1. cumpleaños de Ana · 12 de marzo, cada año)"));
        // The leading "Recuerda" is expected to be dropped from the shown title.
        assertTrue(shown, shown.contains("(2. Laura (mi nieta) · 20 de marzo, cada año)"));
        assertTrue(shown, shown.contains("dice: La fecha indicada no es válida."));
        SpecialDate date = new SpecialDateDatabase(app).allUpcoming().get(0);
        Reminder reminder = new ReminderDatabase(app).find(date.reminderId);
        assertEquals("yearly", reminder.recurrenceType);
        // Example: 12 de marzo a week earlier is 5 de marzo, which the expected "3,5" and the day
        // of month 5 below match, firing at hour 9.
        assertEquals("3,5", reminder.recurrenceData);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder.triggerAt);
        assertEquals(5, at.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void anAdvanceAlreadyPastRemindsOnTheDayItself() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Builds tomorrow's day and month name (Calendar months start at 0, hence +1), so a
        // one-week advance would already be past.
        new Phone().play("tap Fechas especiales", "tap Nueva fecha especial", "type visita de Rosa "
                + tomorrow.get(Calendar.DAY_OF_MONTH) + " de " + SpecialDateParser.monthName(tomorrow.get(Calendar.MONTH) + 1)
                + " una semana antes", "tap Guardar fecha");
        Reminder reminder = new ReminderDatabase(app).find(new SpecialDateDatabase(app).allUpcoming().get(0).reminderId);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder.triggerAt);
        // The reminder is expected on tomorrow itself rather than a date in the past.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void february29WithoutAYearIsAcceptedInAnyYear() {
        // 2026 has no 29 February, so the reference time is in a common year.
        long common = new GregorianCalendar(2026, Calendar.JANUARY, 10).getTimeInMillis();
        SpecialDateParser.Result parsed = SpecialDateParser.parse("cumpleaños de Luis 29 de febrero", common);
        assertTrue(parsed.error, parsed.isValid());
        assertTrue(parsed.annual);
        // With an explicit year the date must exist in that year; 2027 is also common, so this is
        // invalid.
        assertFalse(SpecialDateParser.parse("boda 29 de febrero de 2027", common).isValid());
    }

    @Test
    public void aDeletedRecordTakesItsReminderWithIt() throws Exception {
        // "eliminar uno" only asks for confirmation; "confirmar eliminar" then deletes record 1
        // and its reminder.
        String shown = new Phone().play("tap Salud", "tap Nueva cita médica", "type cita con el cardiólogo mañana a las 10",
                "tap Guardar", "tap Hablar", "say eliminar uno", "tap Hablar", "say confirmar eliminar");
        assertTrue(shown, shown.contains("Eliminar un recordatorio de Salud no significa suspender tu tratamiento."));
        assertTrue(new HealthDatabase(app).all().isEmpty());
        // The appointment's reminder is the first one stored in this test, so it has id 1.
        assertNull(new ReminderDatabase(app).find(1));
        assertEquals(0, alarms());
    }

    @Test
    public void voiceCommandsOpenTheseSections() throws Exception {
        // Spoken commands are unaccented ("prestamos", "cumpleanos", "medica") and must still
        // reach the accented sections.
        String shown = new Phone().play("tap Hablar", "say medicamentos", "tap Hablar", "say mis prestamos",
                "tap Hablar", "say cumpleanos", "tap Hablar", "say le preste la olla a Marta",
                "tap Volver", "tap Hablar", "say nueva cita medica");
        assertTrue(shown, shown.contains("> say medicamentos\npantalla MainActivity:\n  Salud"));
        assertTrue(shown, shown.contains("> say mis prestamos\npantalla MainActivity:\n  Préstamos"));
        assertTrue(shown, shown.contains("> say cumpleanos\npantalla MainActivity:\n  Fechas especiales"));
        assertTrue(shown, shown.contains("  Lo que presté\n  Escribe o di qué se prestó"));
        // The spoken loan sentence is expected to appear in brackets on the Lo que presté screen
        // that opens.
        assertTrue(shown, shown.contains("[le preste la olla a Marta]"));
        assertTrue(shown, shown.contains("> say nueva cita medica\npantalla MainActivity:\n  Nueva cita médica"));
    }
}
