/*
 * Launches the app through Phone.play and checks the main menu, the spoken list of sections, the
 * hands-free messages as the app is left and reopened, and the once-a-day greeting for a special
 * date falling today. The hands-free test splits the transcript at the "> home" and "> open" steps
 * to check what was shown before, while away and after returning.
 */
package co.selnorel.voz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the menu, the spoken sections and the hands-free pause while the app is shown. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void menuShowsAndSpokenOptionsListTheSections() throws Exception {
        String shown = new Phone().play("tap Hablar", "say opciones");
        assertTrue(shown, shown.contains("pantalla MainActivity:\n  SELNOREL"));
        assertTrue(shown, shown.contains("dice: Puedo ayudarte con: Hoy, Salud, Avisos"));
    }

    @Test
    public void handsFreeIsPausedWhileTheAppIsShownAndResumedWhenLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Enables hands-free through its preference key directly, without the settings screens.
        app.getSharedPreferences("selnorel", 0).edit().putBoolean("hands_free_enabled", true).commit();
        String shown = new Phone().play("home", "open");
        // These two indices split the transcript into before leaving, while away and after
        // reopening.
        int left = shown.indexOf("> home");
        int back = shown.indexOf("> open");
        assertTrue(shown, shown.substring(0, left).contains("Sal de SELNOREL para activar la frase"));
        assertTrue(shown, shown.substring(left, back).contains("Escuchando localmente"));
        assertTrue(shown, shown.substring(back).contains("Modo manos libres en pausa mientras usas SELNOREL."));
        // With screen-only mode on, leaving the app must produce no hands-free message at all.
        app.getSharedPreferences("selnorel", 0).edit().putBoolean("screen_only", true).commit();
        shown = new Phone().play("home");
        assertFalse(shown, shown.contains("Modo manos libres"));
    }

    @Test
    public void todaysSpecialDateIsAnnouncedOncePerDay() throws Exception {
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Day and month are today's (month +1 because Calendar months start at 0), so the date
        // falls today.
        new SpecialDateDatabase(RuntimeEnvironment.getApplication()).insert(new SpecialDate(0, "cumpleaños de Ana",
                today.get(java.util.Calendar.DAY_OF_MONTH), today.get(java.util.Calendar.MONTH) + 1, 0, true, 0, 0));
        // play with no steps only launches the app and records its greeting.
        String shown = new Phone().play();
        assertTrue(shown, shown.contains("dice: Hola, soy SELNOREL. Toca una opción o toca Hablar. Hoy cumple años Ana."));
        // A second launch on the same day must not repeat the announcement.
        shown = new Phone().play();
        assertFalse(shown, shown.contains("Hoy cumple años Ana"));
    }
}
