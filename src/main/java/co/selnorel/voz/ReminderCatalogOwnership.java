/*
 * A null exclusion set excludes nothing, so every positive id is ordinary; zero and negative ids
 * never are, whatever the set holds.
 */
package co.selnorel.voz;

import java.util.Set;

/**
 * Tells whether a reminder id is an ordinary reminder: positive and not in the
 * given set of excluded identifiers.
 */
final class ReminderCatalogOwnership {
    private ReminderCatalogOwnership() {}

    static boolean isOrdinary(long reminderId, Set<Long> identifiersWithoutOrdinaryCatalog) {
        return reminderId > 0L
                && (identifiersWithoutOrdinaryCatalog == null
                        || !identifiersWithoutOrdinaryCatalog.contains(reminderId));
    }
}
