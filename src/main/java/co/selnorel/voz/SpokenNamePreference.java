/*
 * Puts the user's name before a message to be spoken, when that option is on.
 */
package co.selnorel.voz;

final class SpokenNamePreference {
    static final String ENABLED = "spoken_name_enabled";
    static final String ASKED = "spoken_name_asked";

    private SpokenNamePreference() {}

    /**
     * Returns text untouched when disabled, when either value is blank, or when it already is the
     * name or starts with "name,"; otherwise " hola " becomes "<name>, hola".
     */
    static String prefix(String rawName, boolean enabled, String text) {
        String name = rawName == null ? "" : rawName.trim();
        if (!enabled || name.isEmpty() || text == null || text.trim().isEmpty()) return text;
        String trimmed = text.trim();
        if (trimmed.equalsIgnoreCase(name) ||
                trimmed.regionMatches(true, 0, name + ",", 0, name.length() + 1)) return text;
        return name + ", " + trimmed;
    }
}
