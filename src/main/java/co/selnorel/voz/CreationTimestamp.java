/*
 * Formats a creation time in Colombian Spanish for display, with a fallback for unset times.
 */
package co.selnorel.voz;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class CreationTimestamp {
    private CreationTimestamp() {
    }

    static String label(long millis) {
        // Zero or negative millis are treated as unset.
        if (millis <= 0) return "Fecha de creación no disponible";
        SimpleDateFormat format = new SimpleDateFormat("d 'de' MMMM 'de' yyyy, h:mm a", new Locale("es", "CO"));
        return "Creado el " + format.format(new Date(millis));
    }
}
