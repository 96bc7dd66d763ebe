/*
 * Turns free Spanish text, such as a spoken request, into the parts of a special date: title, day,
 * month, optional year, yearly repetition and days of advance warning. parse normalizes the text,
 * finds the first "<day> de <month> [de <year>]" phrase, checks it with a strict calendar, takes
 * the words before that phrase as the title and rejects one-off dates whose next occurrence is
 * already past. Each outcome is a Result whose error is empty on success and holds a user-facing
 * message otherwise.
 */
package co.selnorel.voz;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpecialDateParser {
    static final class Result {
        final String title;
        final int day;
        final int month;
        final int year;
        final boolean annual;
        final int advanceDays;
        final String error;

        Result(String title, int day, int month, int year, boolean annual, int advanceDays,
                String error) {
            this.title = title;
            this.day = day;
            this.month = month;
            this.year = year;
            this.annual = annual;
            this.advanceDays = advanceDays;
            this.error = error;
        }

        boolean isValid() {
            return error.isEmpty();
        }
    }

    private static final String MONTHS =
            "enero|febrero|marzo|abril|mayo|junio|julio|agosto|septiembre|setiembre|" +
                    "octubre|noviembre|diciembre";

    static Result parse(String rawText, long nowMillis) {
        // Null becomes an empty string, which finds no date and yields the missing-date message.
        String text = rawText == null ? "" : rawText.trim().replaceAll("\\s+", " ");
        String normalized = normalize(text);
        // Group 1 is the day as digits or words, including forms like "treinta y uno"; group 2 is
        // the month; group 3 is an optional four-digit year, with or without a preceding "de".
        Pattern pattern = Pattern.compile(
                "(?:el\\s+)?([a-z0-9]+(?:\\s+y\\s+[a-z0-9]+)?)\\s+de\\s+(" + MONTHS + ")" +
                        "(?:(?:\\s+de)?\\s+(\\d{4}))?");
        Matcher matcher = pattern.matcher(normalized);
        if (!matcher.find()) return invalid("Falta una fecha. Por ejemplo: 12 de marzo.");

        // Unknown day words map to 0, which validDate rejects, so "el primer de marzo" gets the
        // invalid-date message rather than the missing-date one.
        int day = parseDay(matcher.group(1));
        int month = monthNumber(matcher.group(2));
        int year = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        // Without a year, the check uses a leap year, so an annual "29 de febrero" is accepted every
        // year; nextEventMillis and SpecialDateBriefing place it on the 28th in common years.
        int validationYear = year == 0 ? 2024 : year;
        if (!validDate(day, month, validationYear)) {
            return invalid("La fecha indicada no es válida.");
        }
        // Without a year the date repeats every year
        boolean annual = year == 0 || normalized.contains("cada ano") ||
                normalized.contains("todos los anos") || normalized.contains("anual");
        // The whole normalized text is scanned, so a warning phrase may come before or after the
        // date.
        int advanceDays = parseAdvanceDays(normalized);
        // matcher.start() is an offset into the normalized text, where punctuation runs collapse, so
        // the raw title ends before the first character whose normalized prefix passes it.
        int end = 0;
        while (end < text.length() && normalize(text.substring(0, end + 1)).length() <= matcher.start()) end++;
        // Example: "Guarda el cumpleaños de mamá el 12 de marzo" matches from "el 12", so the raw
        // title is "Guarda el cumpleaños de mamá"; the verb and article are stripped next, leaving
        // "cumpleaños de mamá" with its accents.
        String rawTitle = text.substring(0, end).trim();
        String title = rawTitle.replaceFirst(
                        "(?i)^(guarda|guardar|recuerda|recordar|agrega|anota|fecha especial)\\s+" +
                                "((el|la|los|las|de|del)\\b)?\\s*", "")
                .trim();
        // A request that is only the date, such as "12 de marzo", gets a default title.
        if (title.isEmpty()) title = "Fecha especial";
        // The probe reuses the same next-occurrence rule as stored dates; only one-off dates are
        // checked against now.
        SpecialDate probe = new SpecialDate(0, title, day, month, year, annual, advanceDays, 0);
        long next = probe.nextEventMillis(nowMillis);
        if (!annual && next < nowMillis) {
            return invalid("Esa fecha ya pasó. Indica una fecha futura.");
        }
        return new Result(title, day, month, year, annual, advanceDays, "");
    }

    /**
     * Maps 1 to 12 to lowercase month names; any other value gives an empty string.
     */
    static String monthName(int month) {
        String[] months = {"enero", "febrero", "marzo", "abril", "mayo", "junio", "julio",
                "agosto", "septiembre", "octubre", "noviembre", "diciembre"};
        return month >= 1 && month <= 12 ? months[month - 1] : "";
    }

    /**
     * Digits are taken as is, even 0 or 45, and left for validDate to reject; a digit string too
     * long for int falls through to the word table and returns 0.
     */
    private static int parseDay(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        switch (value) {
            case "uno":
            case "primero":
                return 1;
            case "dos": return 2;
            case "tres": return 3;
            case "cuatro": return 4;
            case "cinco": return 5;
            case "seis": return 6;
            case "siete": return 7;
            case "ocho": return 8;
            case "nueve": return 9;
            case "diez": return 10;
            case "once": return 11;
            case "doce": return 12;
            case "trece": return 13;
            case "catorce": return 14;
            case "quince": return 15;
            case "dieciseis": return 16;
            case "diecisiete": return 17;
            case "dieciocho": return 18;
            case "diecinueve": return 19;
            case "veinte": return 20;
            case "veintiuno": return 21;
            case "veintidos": return 22;
            case "veintitres": return 23;
            case "veinticuatro": return 24;
            case "veinticinco": return 25;
            case "veintiseis": return 26;
            case "veintisiete": return 27;
            case "veintiocho": return 28;
            case "veintinueve": return 29;
            case "treinta": return 30;
            case "treinta y uno": return 31;
            default: return 0;
        }
    }

    /**
     * The spelling "setiembre" is folded into "septiembre" so both give 9.
     */
    private static int monthNumber(String value) {
        if ("setiembre".equals(value)) value = "septiembre";
        String[] months = {"enero", "febrero", "marzo", "abril", "mayo", "junio", "julio",
                "agosto", "septiembre", "octubre", "noviembre", "diciembre"};
        for (int index = 0; index < months.length; index++) {
            if (months[index].equals(value)) return index + 1;
        }
        return 0;
    }

    /**
     * Fixed phrases are tried first, then "N dia(s) antes" with one or two digits, capped at 60:
     * "45 dias antes" gives 45 and "90 dias antes" gives 60. No phrase means 0.
     */
    private static int parseAdvanceDays(String text) {
        if (text.contains("una semana antes") || text.contains("1 semana antes")) return 7;
        if (text.contains("dos semanas antes") || text.contains("2 semanas antes")) return 14;
        if (text.contains("un dia antes") || text.contains("1 dia antes")) return 1;
        Matcher matcher = Pattern.compile("(\\d{1,2})\\s+dias?\\s+antes").matcher(text);
        if (matcher.find()) return Math.min(60, Integer.parseInt(matcher.group(1)));
        return 0;
    }

    /**
     * A non-lenient Calendar throws from getTime when a field is out of range, so "31 de abril" or
     * "29 de febrero de 2023" fails instead of rolling into the next month.
     */
    private static boolean validDate(int day, int month, int year) {
        if (month < 1 || month > 12 || day < 1) return false;
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(false);
        calendar.set(year, month - 1, day, 9, 0, 0);
        try {
            calendar.getTime();
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static Result invalid(String message) {
        return new Result("", 0, 0, 0, false, 0, message);
    }

    /**
     * "¡Año!" becomes "ano": accents are split off and dropped and other symbols turn into spaces.
     * The result can be shorter than the input, which is why parse maps offsets back to the raw
     * text.
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
