/*
 * Drives the contact, help, support, trusted-service and game screens through Phone scripts. Each
 * test seeds state by writing preferences or a ServiceContactStore entry, plays taps, typing and
 * spoken commands, then checks the transcript. The checks cover what was spoken, which outside
 * intents were opened, and what was stored. Contacts live in the "selnorel_contacts" preferences
 * as name-to-number pairs, and the user's name is "preferred_name" in the "selnorel" preferences.
 */
package co.selnorel.voz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contactos y mensajes, Auxilio, Apoyos, Servicios de confianza and Recreación, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("selnorel", 0);

    @Test
    public void aContactIsAddedFoundWithoutSayingItsNameAndItsNumberReadOnlyOnRequest() throws Exception {
        // "type#2" fills the second text field. The first number, "57 12", must be refused for
        // lacking a country code, and the second must be stored without spaces.
        String shown = new Phone().play("tap Contactos y mensajes", "tap Agregar contacto", "type Ana Pérez",
                "type#2 57 12", "tap Guardar contacto", "type#2 +57 300 123 4567", "tap Guardar contacto",
                "tap Hablar", "say buscar ana", "tap Ana Pérez", "tap Enviar mensaje", "tap Hablar", "say escuchar número");
        assertTrue(shown, shown.contains("dice: El número debe incluir el código de país"));
        assertEquals("+573001234567", app.getSharedPreferences("selnorel_contacts", 0).getString("Ana Pérez", ""));
        assertTrue(shown, shown.contains("dice: Encontré una coincidencia. Los resultados están visibles en pantalla."));
        // The number must not be spoken anywhere before the explicit "escuchar número" request.
        assertFalse(shown, shown.substring(0, shown.indexOf("> say escuchar")).contains("dice: +57"));
        assertTrue(shown, shown.contains("abre fuera de la app: android.intent.action.SENDTO smsto:+573001234567"));
        assertTrue(shown, shown.contains("dice: El número de Ana Pérez es + 5 7 3 0 0"));
    }

    @Test
    public void contactNamesAreReadOnlyWithConsent() throws Exception {
        // Seeds a contact directly in the store the screen reads: the key is the name and the
        // value is the number.
        app.getSharedPreferences("selnorel_contacts", 0).edit().putString("Luis", "+573001112233").commit();
        // Without a reply the names stay unread. After "say sí" the last speech must be the name
        // itself.
        String shown = new Phone().play("tap Contactos y mensajes", "tap Hablar", "say sí");
        assertTrue(shown, shown.contains("dice: Tienes un contacto guardado. Por privacidad no leeré sus nombres"));
        assertTrue(shown, shown.endsWith("dice: Luis.\n"));
    }

    @Test
    public void auxilioPreparesAnSmsToTheChosenContactAndAsksForAMissingName() throws Exception {
        app.getSharedPreferences("selnorel_contacts", 0).edit().putString("Ana", "+573001234567").commit();
        // Ana is chosen as the help contact. With no name stored the app asks for one; Marta is
        // typed and saved, then the help request prepares both an SMS and a dial intent.
        String shown = new Phone().play("tap Contactos y mensajes", "tap Ana", "tap Usar para Auxilio", "tap Pedir ayuda",
                "type Marta", "tap Guardar", "tap Hablar", "say necesito ayuda", "tap Usar SMS", "tap Preparar llamada");
        assertTrue(shown, shown.contains("dice: Para pedir ayuda necesito tu nombre."));
        // The SMS body must carry the typed name.
        assertTrue(shown, shown.contains("abre fuera de la app: android.intent.action.SENDTO smsto:+573001234567 "
                + "sms_body=SELNOREL: Marta necesita ayuda."));
        assertTrue(shown, shown.contains("abre fuera de la app: android.intent.action.DIAL tel:+573001234567"));
    }

    @Test
    public void apoyosSharesTheInvitation() throws Exception {
        // Without preferred_name the invitation is refused with a spoken prompt. After the name is
        // written, the spoken "apoyos" command reaches the invite button.
        String shown = new Phone().play("tap Auxilio", "tap Invitar persona de apoyo");
        assertTrue(shown, shown.contains("dice: Para invitar a una persona de apoyo necesito tu nombre."));
        prefs.edit().putString("preferred_name", "Marta").commit();
        shown = new Phone().play("tap Hablar", "say apoyos", "tap Invitar persona de apoyo");
        assertTrue(shown, shown.contains("abre fuera de la app: android.intent.action.SEND (text/plain) "
                + "android.intent.extra.TEXT=Marta quiere invitarte como persona de apoyo"));
    }

    @Test
    public void aFavouritePlumberIsFoundBySpokenRequestAndCalled() throws Exception {
        // A service in another category must not appear in the plumber search.
        new ServiceContactStore(app).save(null, "Electricidad", "Pedro", "3005550000", "", false);
        // Jorge is entered under the category "plomero", saved as a favourite, and found by voice.
        // Eliminar followed by Cancelar must leave both services stored.
        String shown = new Phone().play("tap Servicios de confianza", "tap Agregar servicio", "type plomero",
                "type#2 Jorge", "type#3 300 123 4567", "type#4 Arregla fugas", "tap Favorito", "tap Guardar servicio",
                "tap Volver", "tap Hablar", "say necesito un plomero", "tap ★", "tap Eliminar", "tap Cancelar",
                "tap Llamar");
        assertEquals(2, new ServiceContactStore(app).all().size());
        // The test expects Jorge at index 0 and the typed "plomero" stored as the category
        // "Plomería".
        ServiceContactStore.ServiceContact jorge = new ServiceContactStore(app).all().get(0);
        assertEquals("Plomería", jorge.category);
        assertTrue(jorge.favorite);
        String found = shown.substring(shown.indexOf("> say necesito un plomero"));
        assertTrue(found, found.contains("(★ Plomería · Jorge)"));
        assertFalse(found, found.contains("Pedro"));
        assertTrue(shown, shown.contains("abre fuera de la app: android.intent.action.DIAL tel:3001234567"));
    }

    @Test
    public void aRiddleAnsweredByVoiceGetsItsFeedbackAndAWrongAnswerShowsTheHint() throws Exception {
        // Answers one riddle by a tap and by voice, then opens the missing-item game with four
        // items. The transcript must hold the hint text, the spoken praise and the missing-item
        // prompt.
        String shown = new Phone().play("tap Recreación", "tap Adivina con pistas", "tap 2.", "tap Hablar", "say la opción uno",
                "tap Siguiente", "tap Volver a los juegos", "tap ¿Cuál falta?", "tap 4 elementos", "tap Listo");
        assertTrue(shown, shown.contains("Probemos con una pista.") && shown.contains("Me consultas para saber qué hora es."));
        assertTrue(shown, shown.contains("dice: ¡Bien! La respuesta es: Reloj."));
        assertTrue(shown, shown.contains("Ahora quedan: "));
    }
}
