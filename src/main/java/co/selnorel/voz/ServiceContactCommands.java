/*
 * Reads spoken Spanish requests about service contacts: text is normalized, keywords map to fixed
 * category names, and contacts match by category or by any query word. Each method normalizes its
 * own input, so raw spoken text can be passed.
 */
package co.selnorel.voz;

import java.text.Normalizer;
import java.util.Locale;

final class ServiceContactCommands {
    private ServiceContactCommands() {
    }

    static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String standardized = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        // Accents are stripped, anything but a-z, digits, plus and space becomes a space, and runs
        // of spaces collapse, so "¡Plomería!" becomes "plomeria"; null gives an empty string.
        return standardized.replaceAll("[^a-z0-9+ ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    static boolean opensServices(String spoken) {
        String command = normalize(spoken);
        // servicios must be the whole command, the two phrases may appear anywhere, and any
        // category keyword also opens the list.
        return command.equals("servicios")
                || command.contains("servicios de confianza")
                || command.contains("contactos de servicios")
                || requestedCategory(command) != null;
    }

    static String requestedCategory(String spoken) {
        String command = normalize(spoken);
        // Checks run in order and the first hit wins, so "electricista del celular" gives
        // Electricidad; the word bounds mean plomeros does not match.
        if (command.matches(".*\\b(plomer[oa]|plomeria|tuberia)\\b.*")) {
            return "Plomería";
        }
        if (command.matches(".*\\b(electricista|electricidad|electrico)\\b.*")) {
            return "Electricidad";
        }
        if (command.matches(".*\\b(celular|celulares|telefono|telefonos)\\b.*")) {
            return "Reparación de celulares";
        }
        if (command.matches(".*\\b(albanil|albanileria|obra|construccion)\\b.*")) {
            return "Albañilería";
        }
        if (command.matches(".*\\b(mecanico|mecanica|carro|vehiculo)\\b.*")) {
            return "Mecánica de carros";
        }
        if (command.matches(".*\\b(aseo|limpieza|limpiar)\\b.*")) {
            return "Aseo";
        }
        if (command.matches(".*\\b(mensajero|mensajeria|domicilio)\\b.*")) {
            return "Mensajería";
        }
        return null;
    }

    static boolean matches(ServiceContactStore.ServiceContact contact, String spoken) {
        String query = normalize(spoken);
        // An empty query matches every contact.
        if (query.isEmpty()) {
            return true;
        }
        String category = requestedCategory(query);
        if (category != null && normalize(contact.category).equals(normalize(category))) {
            return true;
        }
        String indexed = normalize(contact.category + " " + contact.name + " " + contact.note);
        // One query word found as a substring of category, name or note is enough, so short words
        // match widely.
        for (String word : query.split(" ")) {
            if (!word.isEmpty() && indexed.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
