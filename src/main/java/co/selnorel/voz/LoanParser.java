/*
 * Turns a spoken loan sentence into a direction and a description. Phrases are matched on a
 * lowercase copy with accents removed, while the description keeps the original wording with its
 * spaces collapsed.
 */
package co.selnorel.voz;

import java.text.Normalizer;
import java.util.Locale;

final class LoanParser {
    static final class Result {
        final String direction;
        final String description;

        Result(String direction, String description) {
            this.direction = direction;
            this.description = description;
        }

        boolean isValid() {
            return (Loan.LENT.equals(direction) || Loan.BORROWED.equals(direction))
                    && description != null && !description.trim().isEmpty();
        }
    }

    static Result parse(String transcript, String source) {
        String text = transcript == null ? "" : transcript.trim().replaceAll("\\s+", " ");
        String normalized = normalize(text);
        // The caller's source is the fallback direction when no phrase matches. Borrowed phrases
        // are tested first, so a sentence containing both kinds counts as borrowed.
        String direction = source == null ? "" : source;

        if (normalized.contains("me prestaron")
                || normalized.contains("me presto")
                || normalized.contains("me dejaron")
                || normalized.contains("me dejo")) {
            direction = Loan.BORROWED;
        } else if (normalized.contains("yo preste")
                || normalized.contains("le preste")
                || normalized.contains("les preste")
                || normalized.startsWith("preste ")) {
            direction = Loan.LENT;
        }
        return new Result(direction, text);
    }

    private static String normalize(String text) {
        // NFD splits accented letters into base letters plus marks, and the marks are then
        // dropped. Every remaining character that is not a letter, digit or space becomes a space.
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^a-z0-9\\s]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
