/*
 * Prepends the user's name to a greeting, skipping it when the greeting already is or starts with
 * that name.
 */
package co.selnorel.voz;

final class VoiceGreeting {
    private VoiceGreeting() {
    }

    static String personalize(String rawName, String baseGreeting) {
        String name = rawName == null ? "" : rawName.trim();
        if (baseGreeting == null || baseGreeting.trim().isEmpty() || name.isEmpty()) return baseGreeting;
        String trimmed = baseGreeting.trim();
        if (trimmed.equalsIgnoreCase(name)) return baseGreeting;
        if (trimmed.regionMatches(true, 0, name + ",", 0, name.length() + 1)) return baseGreeting;
        return name + ", " + trimmed;
    }

    /**
     * Returns the text unchanged; no spoken-form conversion happens here.
     */
    static String spoken(String text) {
        return text;
    }
}
