/*
 * Recognizes spoken help phrases after normalization. Both predicates accept the same four trimmed
 * phrases and differ only in name.
 */
package co.selnorel.voz;

final class AuxilioCommands {
    private AuxilioCommands() {
    }

    /**
     * Matching is exact after trimming, so any extra word makes the check fail. Null returns
     * false.
     */
    static boolean opensPanel(String normalized) {
        if (normalized == null) return false;
        String value = normalized.trim();
        return value.equals("auxilio")
                || value.equals("necesito ayuda")
                || value.equals("selnorel necesito ayuda")
                || value.equals("pedir ayuda");
    }

    static boolean beginsAction(String normalized) {
        if (normalized == null) return false;
        String value = normalized.trim();
        return value.equals("pedir ayuda")
                || value.equals("necesito ayuda")
                || value.equals("selnorel necesito ayuda")
                || value.equals("auxilio");
    }
}
