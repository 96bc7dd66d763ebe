/*
 * Builds the labels and explanations shown when the user acts on a reminder, based on its text
 * prefix and recurrence kind. It also recognizes the spoken command that marks a reminder as done.
 */
package co.selnorel.voz;

import java.util.Locale;

final class ReminderActionPresentation {
    static boolean medication(Reminder reminder) {
        // The prefix is checked after lowercasing, so "Medicamento:" and "MEDICAMENTO:" both
        // match.
        return reminder.text != null
            && reminder.text.toLowerCase(Locale.ROOT).startsWith("medicamento:");
    }

    static String heading(Reminder reminder) {
        if (medication(reminder)) return "Medicamento";
        if (reminder.text != null
            && reminder.text.toLowerCase(Locale.ROOT).startsWith("cita médica:"))
            return "Cita médica";
        if (reminder.isContextual()) return "Lista o diligencia";
        return "Tu aviso";
    }

    static String doneLabel(Reminder reminder) {
        // When ReminderResponseCommands.birthday accepts the text, the done button reads
        // "Confirmado" instead.
        if (ReminderResponseCommands.birthday(reminder.text)) return "Confirmado";
        return "Marcar como realizado";
    }

    static String schedule(Reminder reminder) {
        // Unknown kinds, including "none" and "context", read "Una sola vez". A null
        // recurrenceType would throw here, which the Reminder constructors prevent.
        String kind = switch (reminder.recurrenceType) {
            case "daily" -> "Cada día";
            case "weekly" -> "Cada semana";
            case "monthly" -> "Cada mes";
            case "yearly" -> "Cada año";
            case "interval_weekly" -> "Por intervalos";
            default -> "Una sola vez";
        };
        return kind + "\n" + reminder.displayWhen;
    }

    static String explanation(Reminder reminder) {
        if (reminder.isContextual()) {
            return "Finalizar marca esta lista o diligencia como terminada.";
        }
        // Recurring medication gets its own text saying that only this dose is confirmed.
        if (medication(reminder) && reminder.isRecurring()) {
            return "Marcar como realizado confirma esta toma. No elimina las próximas ni "
                + "cambia tu tratamiento.";
        }
        if (reminder.isRecurring()) {
            return "Confirma este aviso como realizado. Los próximos avisos se conservan.";
        }
        return "Marcar como realizado termina este aviso.";
    }

    static boolean doneCommand(String normalizedCommand) {
        // Exact comparison, so the caller must pass text that is already lowercase, trimmed and
        // single-spaced.
        return normalizedCommand.equals("marcar como realizado")
            || normalizedCommand.equals("marcar realizado");
    }
}
