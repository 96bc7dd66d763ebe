/*
 * Interprets spoken commands in the delete flow with exact string matching, so callers must pass
 * already-normalized text.
 */
package co.selnorel.voz;

final class DeletionCommands {
    static boolean confirm(String command) {
        return "confirmar eliminar".equals(command);
    }

    static boolean cancel(String command) {
        return "cancelar".equals(command) || "volver".equals(command)
                || "parar".equals(command) || "no".equals(command)
                || "no eliminar".equals(command);
    }

    /**
     * Maps a spoken item number to a zero-based index. "eliminar tres" gives 2, "el numero 12"
     * gives 11, and "0", "10000" or null give -1. Word forms only cover one to ten.
     */
    static int position(String command) {
        if (command == null) return -1;
        String value = command.replaceFirst("^(?:eliminar|numero|el numero) ", "");
        String[] words = {"uno", "dos", "tres", "cuatro", "cinco",
                "seis", "siete", "ocho", "nueve", "diez"};
        for (int i = 0; i < words.length; i++) if (value.equals(words[i])) return i;
        if (!value.matches("[1-9][0-9]{0,3}")) return -1;
        return Integer.parseInt(value) - 1;
    }
}
