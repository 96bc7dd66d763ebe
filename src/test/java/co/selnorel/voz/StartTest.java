package co.selnorel.voz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    public void runningHandsFreeIsPausedWhileTheAppIsShownAndResumedWhenLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("selnorel", 0).edit().putBoolean("hands_free_enabled", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra(WakeWordService.EXTRA_START_PAUSED, false));
        WakeWordService.running = true;
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        assertEquals(WakeWordService.ACTION_PAUSE, shadowOf(app).getNextStartedService().getAction());
        assertEquals(WakeWordService.ACTION_RESUME, shadowOf(app).getNextStartedService().getAction());
        WakeWordService.running = false;
        app.getSharedPreferences("selnorel", 0).edit().putBoolean("screen_only", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(shadowOf(app).getNextStartedService() != null);
    }
}
