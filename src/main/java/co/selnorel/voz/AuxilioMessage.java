/*
 * Turns a name into the fixed help sentence and rejects blank names.
 */
package co.selnorel.voz;

/** Builds the message body for the help flow. */
final class AuxilioMessage {
    static String forName(String rawName) {
        // Collapses inner whitespace, so "  a   b " becomes "a b". Null counts as blank and
        // throws.
        String name = rawName == null ? "" : rawName.trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Falta el nombre para Auxilio");
        }
        return "SELNOREL: " + name + " necesita ayuda. Por favor, llámalo o comunícate con él cuanto antes.";
    }
}
