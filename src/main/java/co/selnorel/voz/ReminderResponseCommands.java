/*
 * Decides what a spoken reminder reply means by exact comparison with fixed Spanish phrases, and
 * picks the spoken options by whether the reminder label names a birthday. Commands are not
 * normalized here, so they must arrive lowercased and without accents; only labels are normalized,
 * inside birthday.
 */
package co.selnorel.voz;

import java.text.Normalizer;
import java.util.Locale;

final class ReminderResponseCommands {
    static boolean moreTime(String command) {
        // command must not be null, because equals is called on it; the same holds for the other
        // command checks.
        return command.equals("mas tiempo") || command.equals("necesito mas tiempo");
    }

    static boolean birthday(String label) {
        if (label == null) {
            return false;
        }
        // Lowercasing, NFD decomposition and removal of combining marks turn Cumpleaños into
        // cumpleanos, so accented and unaccented labels match alike.
        String normalized = Normalizer.normalize(label.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized.contains("cumpleanos") || normalized.contains("cumple anos");
    }

    static boolean confirmed(String command, String label) {
        // Confirmation words count only for birthday labels; for any other label this returns
        // false.
        return (command.equals("confirmado") || command.equals("confirmada")) && birthday(label);
    }

    static boolean snooze(String command) {
        return command.equals("posponer")
                || command.equals("posponer aviso")
                || command.equals("mas tarde")
                || command.equals("despues")
                || command.equals("recuerdame luego")
                || command.equals("recordar mas tarde");
    }

    static boolean finish(String command) {
        return command.equals("finalizar")
                || command.equals("finalizar aviso")
                || command.equals("ya lo hice")
                || command.equals("terminar")
                || command.equals("realizado")
                || command.equals("completado")
                || command.equals("listo")
                || command.equals("ya esta")
                || command.equals("hecho")
                || command.equals("ya termine")
                || command.equals("lo hice");
    }

    static String options(String label) {
        if (birthday(label)) {
            return "Puedes decir posponer o confirmado.";
        }
        return "Puedes decir posponer o finalizar. Si ya lo hiciste, también puedes decir listo.";
    }
}
