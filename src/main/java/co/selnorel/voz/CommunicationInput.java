package co.selnorel.voz;

import java.text.Normalizer;
import java.util.Locale;

/** Deterministic parsing for typed and spoken phone fields. */
final class CommunicationInput {
    static String normalize(String text) {
        // Lowercases the text and strips accents via NFD, so "Número" becomes "numero".
        String value = Normalizer.normalize(text == null ? "" : text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        // Anything other than a-z, digits, plus and whitespace becomes a space.
        return value.replaceAll("[^a-z0-9+\\s]", " ").replaceAll("\\s+", " ").trim();
    }

    /** Keeps plus signs and digits, accepting spoken digits; returns an empty string for anything else. */
    static String digits(String text) {
        String spoken = normalize(text);
        String[] words = {"cero", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve"};
        for (int i = 0; i < words.length; i++) {
            // Matches whole words only, so "dos" inside "doscientos" is left alone.
            spoken = spoken.replaceAll("\\b" + words[i] + "\\b", String.valueOf(i));
        }
        // Any remaining letter makes the result empty; for example, "tres 1 a" returns "".
        String digits = spoken.replaceAll("\\s+", "");
        return digits.matches("[+0-9]+") ? digits : "";
    }

    /** Returns an error describing a missing or invalid country prefix/phone length, or an empty string. */
    static String phoneError(String value) {
        String original = value == null ? "" : value;
        // Parentheses and hyphens act as separators before the digits are extracted.
        String digits = digits(original.replaceAll("[()\\-]", " "));
        // An optional plus, then 8 to 15 digits with no leading zero.
        if (!digits.matches("\\+?[1-9][0-9]{7,14}")) {
            return "El número debe incluir el código de país y entre ocho y quince dígitos. Vuelve a dictarlo completo, dígito por dígito, o escríbelo.";
        }
        String number = digits.startsWith("+") ? digits.substring(1) : digits;
        // A number starting with 57 must be 573 followed by exactly nine digits, 12 digits in all.
        if (number.startsWith("57") && !number.matches("573[0-9]{9}")) {
            return "Para un celular colombiano indica 57 y luego diez dígitos que comiencen por tres. Vuelve a dictar el número completo o escríbelo.";
        }
        return "";
    }
}
