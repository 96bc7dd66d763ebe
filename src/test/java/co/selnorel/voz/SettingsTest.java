/*
 * Checks that options chosen on the Tu SELNOREL screens land in the "selnorel" SharedPreferences
 * under the keys other components read, and that hands-free mode follows its toggle and the
 * noisy-environment setting. The backup test seeds reminders, a loan and a preferred name, writes
 * an encrypted backup to a temp file, wipes everything, and then restores: first with a wrong
 * password, then with a too-short one, and finally with the right one. Each Phone session is a
 * separate run, so state carries between them only through databases, preferences and the backup
 * file.
 */
package co.selnorel.voz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tu SELNOREL and Datos y respaldo, played through the screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the preference file the screens are expected to write.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("selnorel", 0);

    @Test
    public void settingsWrittenOnScreenAreWhatTheComponentsRead() throws Exception {
        new Phone().play("tap Tu SELNOREL", "tap Mi nombre", "type Marta", "tap Decir mi nombre", "tap Guardar",
                "tap Volver", "tap Tu SELNOREL", "tap Luces", "tap Pantalla iluminada",
                "tap Volver", "tap Tu SELNOREL", "tap Voz y volumen", "tap Voz lenta",
                "tap Volver", "tap Tu SELNOREL", "tap Privacidad", "tap Leer salud",
                "tap Volver", "tap Tu SELNOREL", "tap Modo de uso", "tap Solo pantalla");
        assertEquals("Marta", prefs.getString("preferred_name", ""));
        // Defaults are the opposite of the expected values, so each assertion passes only if the
        // screen wrote the key.
        assertFalse(prefs.getBoolean(SpokenNamePreference.ENABLED, true));
        assertTrue(prefs.getBoolean("alert_screen_on", false));
        // "Voz lenta" is expected to store a voice rate of 0.70.
        assertEquals(0.70f, prefs.getFloat("voice_rate", 0f), 0.001f);
        assertFalse(UsageSettings.privateHealth(app, "Medicamento: losartán"));
        assertTrue(UsageSettings.screenOnly(app));
    }

    @Test
    public void handsFreeToggledOnStartsTheServiceAndOffStopsIt() throws Exception {
        String shown = new Phone().play("tap Tu SELNOREL", "tap Modo manos libres", "tap Activar manos libres");
        assertTrue(shown, shown.contains("dice: Modo manos libres activado."));
        assertTrue(shown, shown.contains("Sal de SELNOREL para activar la frase"));
        // A fresh session turns it off; the static running flag shows whether the service is still
        // up.
        shown = new Phone().play("tap Tu SELNOREL", "tap Modo manos libres", "tap Desactivar manos libres");
        assertFalse(WakeWordService.running);
        assertFalse(prefs.getBoolean(WakeWordService.PREF_ENABLED, true));
    }

    @Test
    public void noisyModeRefusesHandsFreeAndTurnsItOff() throws Exception {
        // Hands-free starts enabled, so the test also shows noisy mode switching it off, not
        // merely refusing it.
        prefs.edit().putBoolean(WakeWordService.PREF_ENABLED, true).commit();
        String shown = new Phone().play("tap Tu SELNOREL", "tap Ambiente ruidoso", "tap Ambiente ruidoso",
                "tap Volver", "tap Tu SELNOREL", "tap Modo manos libres", "tap Activar manos libres");
        assertFalse(prefs.getBoolean(WakeWordService.PREF_ENABLED, true));
        assertTrue(shown, shown.contains("dice: Con Ambiente ruidoso activo"));
        assertFalse(WakeWordService.running);
    }

    @Test
    public void backupRestoresDataAndAWrongPasswordChangesNothing() throws Exception {
        ReminderDatabase reminders = new ReminderDatabase(app);
        // 86,400,000 ms is one day, so the reminder is still active and pending.
        reminders.insert(new Reminder(0, "llamar a Ana", "mañana", System.currentTimeMillis() + 86_400_000L, "none", "", true));
        LoanDatabase loans = new LoanDatabase(app);
        loans.insert(new Loan(0, Loan.LENT, "el taladro a Juan", Loan.RECLAIM, 0, 0));
        prefs.edit().putString("preferred_name", "Marta").commit();
        File file = File.createTempFile("respaldo", ".bin");
        // An older, longer file is written over.
        Files.write(file.toPath(), new byte[4096]);
        String shown = new Phone().play("tap Tu SELNOREL", "tap Datos y respaldo", "type clave-segura",
                "tap Crear respaldo", "pick " + file, "tap Borrar todos", "tap Sí, borrar");
        assertTrue(shown, shown.contains("Respaldo creado con 1 avisos, 0 registros de salud, 1 préstamos"));
        assertTrue(reminders.allActive().isEmpty());
        assertTrue(loans.all().isEmpty());
        assertEquals("", prefs.getString("preferred_name", ""));
        // A wrong password must fail and leave the wiped state untouched.
        shown = new Phone().play("tap Tu SELNOREL", "tap Datos y respaldo", "type clave-mala-9",
                "tap Restaurar", "pick " + file);
        assertTrue(shown, shown.contains("dice: No pude restaurar: la contraseña no es correcta"));
        assertTrue(reminders.allActive().isEmpty());
        // "corta" has five characters, under the minimum of eight, so the first Restaurar is
        // refused before the right password restores.
        shown = new Phone().play("tap Tu SELNOREL", "tap Datos y respaldo", "type corta", "tap Restaurar",
                "type clave-segura", "tap Restaurar", "pick " + file);
        assertTrue(shown, shown.contains("dice: La contraseña debe tener al menos ocho caracteres."));
        assertEquals("llamar a Ana", reminders.allActive().get(0).text);
        assertEquals(Loan.RECLAIM, loans.all().get(0).status);
        assertEquals("Marta", prefs.getString("preferred_name", ""));
    }
}
