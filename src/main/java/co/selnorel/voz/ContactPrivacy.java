/*
 * Supplies spoken prompts that ask before reading contact names or numbers aloud, plus matchers
 * that classify the user's normalized reply as consent or refusal. Because replies are normalized
 * first, accents, case and punctuation are ignored; for example, "Sí." becomes "si".
 */
package co.selnorel.voz;

/** Central privacy-preserving contact narration prompts and intents. */
final class ContactPrivacy {
    private ContactPrivacy() {
    }

    /**
     * A total of 1 gives "un contacto guardado" and 3 gives "3 contactos guardados". Zero or
     * negative totals get the empty-list prompt.
     */
    static String prompt(int total, boolean listenerAvailable) {
        if (total <= 0) return "No tienes contactos guardados. Puedes agregar uno nuevo.";
        String count = total == 1 ? "un contacto guardado" : (total + " contactos guardados");
        // Without a speech listener, the prompt points only to the Escuchar contactos control
        // instead of asking a spoken question.
        if (!listenerAvailable) {
            return "Tienes " + count + " visibles en pantalla. Permanecerán en silencio hasta que elijas Escuchar contactos.";
        }
        return "Tienes " + count + ". Por privacidad no leeré sus nombres sin tu permiso. ¿Quieres escucharlos? Puedes decir sí, escuchar contactos o silencio. Los números requieren otra autorización al abrir cada contacto.";
    }

    static String phonePrompt(String name, boolean listenerAvailable) {
        if (!listenerAvailable) {
            return "Contacto " + name + ". Su número permanecerá en silencio. Puedes decir escuchar número si deseas oírlo.";
        }
        return "Contacto " + name + ". Por privacidad no leeré su número sin tu permiso. ¿Quieres escucharlo? Puedes decir sí, escuchar número o silencio.";
    }

    /**
     * Matching is whole-phrase, so "si por favor" matches neither this method nor requestsSilence.
     * "si", "escuchar" and "leer" also match requestsPhoneReading, so the same reply counts as
     * consent to either question.
     */
    static boolean requestsReading(String text) {
        String normalized = CommunicationInput.normalize(text);
        return normalized.equals("si") || normalized.equals("escuchar") || normalized.equals("leer")
                || normalized.equals("escuchar contactos") || normalized.equals("leer contactos")
                || normalized.equals("si escuchar") || normalized.equals("si leerlos");
    }

    /**
     * A null reply normalizes to an empty string and matches none of these phrases.
     */
    static boolean requestsSilence(String text) {
        String normalized = CommunicationInput.normalize(text);
        return normalized.equals("no") || normalized.equals("silencio") || normalized.equals("silenciar")
                || normalized.equals("no leer") || normalized.equals("solo mostrar")
                || normalized.equals("mantener en silencio");
    }

    static boolean requestsPhoneReading(String text) {
        String normalized = CommunicationInput.normalize(text);
        return normalized.equals("si") || normalized.equals("escuchar") || normalized.equals("leer")
                || normalized.equals("escuchar numero") || normalized.equals("leer numero")
                || normalized.equals("decir numero") || normalized.equals("si escucharlo");
    }
}
