/*
 * Supplies the privacy prompt spoken when there are notices for today, and recognizes the replies
 * that ask to hear them or keep them silent.
 */
package co.selnorel.voz;

import java.text.Normalizer;
import java.util.Locale;

final class TodayPrivacy {
    static String prompt() {
        return prompt("avisos", "Escuchar avisos");
    }

    /**
     * description and button are inserted as given, with no change to case or wording.
     */
    static String prompt(String description, String button) {
        return "Tienes " + description + " para hoy. Por privacidad no los leeré todavía. " +
                "Puedes tocar " + button + ", o pedir que los escuche. " +
                "Para mantenerlos en silencio, toca Silenciar o di silencio.";
    }

    /**
     * The whole normalized reply must equal one fixed phrase, so "¡Leer avisos!" counts but "leer
     * los avisos" does not.
     */
    static boolean requestsReading(String rawText) {
        String text = normalize(rawText);
        return text.equals("leer avisos")
                || text.equals("escuchar avisos")
                || text.equals("leer mis avisos")
                || text.equals("escuchar mis avisos")
                || text.equals("si leer avisos")
                || text.equals("si escuchar avisos");
    }

    static boolean requestsSilence(String rawText) {
        String text = normalize(rawText);
        return text.equals("silencio")
                || text.equals("silenciar")
                || text.equals("no leer")
                || text.equals("solo mostrar")
                || text.equals("mantener en silencio");
    }

    /**
     * Null becomes an empty string, which matches no phrase; accents, case and punctuation are
     * removed so spoken and typed replies compare alike.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ]", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }
}
