/*
 * Composes the Spanish speech for reminder announcements and listening prompts, and makes the cue
 * tone follow only a successful start of listening.
 */
package co.selnorel.voz;

import java.util.function.BooleanSupplier;

final class ReminderVoiceSequence {
    static String announcement(String safeMessage, boolean readingAuthorized, boolean waking) {
        // The message itself is read only when reading is authorized; otherwise a generic notice
        // is spoken.
        if (readingAuthorized) {
            return "SELNOREL te recuerda. " + safeMessage;
        }
        return waking
                ? "Tienes un aviso pendiente. Estoy preparando la respuesta por voz."
                : "Tienes un aviso pendiente. Puedes mostrarlo o autorizar su lectura en pantalla.";
    }

    static String responsePrompt(String command, boolean firstUnrequestedListen, boolean extendedWindow) {
        // command is passed as the label for options, so birthday wording in it offers confirmado
        // instead of finalizar.
        return (firstUnrequestedListen
                ? "Tienes un aviso pendiente. ¿Quieres que te lo lea? Puedes decir sí, escuchar, mostrar o posponer."
                : ReminderResponseCommands.options(command))
                + (extendedWindow
                ? " Después del tono te escucho durante treinta segundos."
                : " Después del tono te escucho durante diez segundos.");
    }

    static boolean startThenCue(BooleanSupplier startListening, Runnable playCue) {
        if (!startListening.getAsBoolean()) {
            return false;
        }
        playCue.run();
        return true;
    }
}
