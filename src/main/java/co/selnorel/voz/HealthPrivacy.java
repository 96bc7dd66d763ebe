/*
 * Holds the preference keys and prompt for spoken health content, recognises health text by
 * prefix, and matches the exact voice answers to the prompt.
 */
package co.selnorel.voz;

import java.text.Normalizer;
import java.util.Locale;

final class HealthPrivacy {
    static final String DIRECT = "health_direct_reading";
    static final String AUTHORIZED = "health_read_authorized";
    static final String SHOW = "health_show_content";
    static final String PROMPT = "Tienes un recordatorio de salud. ¿Quieres que te lo lea?";

    /**
     * Lower-cases, decomposes and strips accent marks before the prefix test, so "Cita Médica:
     * control" becomes "cita medica: control" and returns true. Null returns false.
     */
    static boolean health(String content) {
        if (content == null) return false;
        String normalized = Normalizer.normalize(content.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").trim();
        return normalized.startsWith("medicamento:") || normalized.startsWith("cita medica:");
    }

    /**
     * The command is compared exactly, so it must already be lower-case and unaccented; "sí" would
     * not match.
     */
    static boolean consent(String command) {
        return command.equals("si") || command.equals("si por favor")
                || command.equals("escuchar") || command.equals("leelo")
                || command.equals("si leelo") || command.equals("leer");
    }

    static boolean show(String command) {
        return command.equals("mostrar") || command.equals("ver");
    }

    static String options() {
        return "Puedes decir sí, mostrar o posponer. Espera el tono.";
    }
}
