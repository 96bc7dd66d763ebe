/*
 * Pulls the search term out of a spoken buscar command, counts the visible names that contain it,
 * and words the spoken result without reading any names.
 */
package co.selnorel.voz;

import java.util.List;

/** Keeps accessible contact search deterministic and privacy-preserving. */
final class ContactVoiceSearch {
    private ContactVoiceSearch() {
    }

    static String extractQuery(String normalized) {
        if (normalized == null) return "";
        // Strips a leading "buscar" or "busca" and the spaces after it, ignoring case. For
        // example, "buscar mama" yields "mama", and input without the verb comes back trimmed.
        return normalized.replaceFirst("(?iu)^\\s*(?:buscar|busca)\\s+", "").trim();
    }

    /** Counts the names that contain the normalized query. */
    static int countMatches(List<String> visibleNames, String query) {
        String needle = CommunicationInput.normalize(query);
        // An empty needle would match every name, so blank queries count as zero.
        if (needle.isEmpty()) return 0;
        int matches = 0;
        for (String name : visibleNames) {
            if (CommunicationInput.normalize(name).contains(needle)) matches++;
        }
        return matches;
    }

    static String feedback(int resultCount) {
        if (resultCount <= 0) {
            return "No encontré contactos con ese nombre. Puedes tocar Volver a buscar con voz e intentarlo nuevamente.";
        }
        String count = resultCount == 1 ? "una coincidencia" : (resultCount + " coincidencias");
        return "Encontré " + count + ". Los resultados están visibles en pantalla. Por privacidad no leeré sus nombres ni números sin autorización.";
    }
}
