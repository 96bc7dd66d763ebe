package co.selnorel.voz;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers for building a reminder from typed or spoken input. */
final class ReminderDraft {
    /**
     * A blank entry falls back to `fallback`. A trailing "continuar"/"continúa"/"continua" after
     * whitespace is dropped, e.g. "mañana a las 8 continuar" becomes "mañana a las 8".
     */
    static String input(String entered, String fallback) {
        String reply = entered == null ? "" : entered.trim();
        if (reply.isEmpty()) reply = fallback == null ? "" : fallback.trim();
        return reply.replaceFirst("(?iu)\\s+(continuar|continúa|continua)$", "").trim();
    }

    /**
     * Contextual reminders count as complete without a time.
     */
    static boolean complete(ReminderParser.Result parsed) {
        return parsed.triggerAt > 0 || "context"
            .equals(parsed.recurrenceType);
    }

    /** Parses the schedule from the input, falling back to task plus input, and keeps the task text. */
    static ReminderParser.Result scheduled(String task, String input, long nowMs) {
        ReminderParser.Result parsed = ReminderParser.parse(input, nowMs);
        // The second try also sees words in the task, so a date given there can complete the
        // schedule.
        if (!complete(parsed)) parsed = ReminderParser.parse(task + " " + input, nowMs);
        return new ReminderParser.Result(ReminderParser.cleanActionText(task),
            parsed.triggerAt, parsed.recurrenceType, parsed.recurrenceData,
            parsed.displayWhen);
    }

    /** True when the parser reported that the date is missing. */
    static boolean needsDate(ReminderParser.Result parsed) {
        // Relies on the parser's exact message text.
        return "Falta indicar la fecha".equals(parsed.displayWhen);
    }

    /** Returns the time found in the candidate as HH:mm, or an empty string. */
    static String knownTime(String candidate, long nowMs) {
        // "hoy " gives a bare time a date to attach to. Locale.ROOT keeps the digits ASCII.
        ReminderParser.Result parsed = ReminderParser.parse("hoy " + candidate, nowMs);
        return parsed.triggerAt <= 0 ? "" : new SimpleDateFormat("HH:mm", Locale.ROOT)
            .format(new Date(parsed.triggerAt));
    }

    /**
     * Chooses between a cumulative retranscription and a spoken reply that lacks the
     * draft prefix.
     */
    static String mergeFinal(String draft, String finalSpeech, String finalDraft, String voicePrefix, long nowMs) {
        String cumulative = join(draft, finalDraft);
        String spoken = join(draft, finalSpeech);
        // The spoken reply wins only if it is non-blank, contains every cumulative word in order,
        // and parses to a complete schedule.
        if (finalSpeech != null && !finalSpeech.trim().isEmpty() && isSubsequence(cumulative, spoken)) {
            ReminderParser.Result parsed = voicePrefix.isEmpty()
                ? ReminderParser.parse(spoken, nowMs)
                : scheduled(voicePrefix, spoken, nowMs);
            if (complete(parsed)) return spoken;
        }
        return cumulative;
    }

    private static String join(String first, String second) {
        return ((first == null ? "" : first.trim()) + " "
            + (second == null ? "" : second.trim())).trim().replaceAll("\\s+", " ");
    }
    private static String norm(String value) {
        // Lowercases text, strips accents and turns punctuation into spaces, e.g. "Mañana, 8:30"
        // becomes "manana 8 30".
        return Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ").trim();
    }
    private static boolean isSubsequence(String target, String candidate) {
        String left = norm(target);
        String right = norm(candidate);
        // Identical or empty text is not counted as a subsequence.
        if (left.isEmpty() || left.equals(right)) return false;
        String[] needle = left.split(" ");
        int found = 0;
        // Greedy in-order match that allows gaps: "a c" matches "a b c".
        for (String token : right.split(" "))
            if (found < needle.length && token.equals(needle[found])) found++;
        return found == needle.length;
    }
}
