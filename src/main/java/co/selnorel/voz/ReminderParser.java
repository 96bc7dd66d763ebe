/*
 * Turns a free-form Spanish reminder sentence into a Result holding the action text, the first
 * firing time in epoch milliseconds, a recurrence type with its encoded data, and a Spanish
 * summary for display. parse first normalizes the sentence to unaccented lowercase. It then tries
 * its patterns in a fixed order: relative offset, hourly interval, monthly day, repeated weekdays,
 * daily, a one-shot date with a clock time, and finally a location context. The first pattern that
 * applies decides the result. nextOccurrence reads back the recurrence data that parse encodes to
 * compute the following firing, and parseSnoozeTime reuses parse for postpone phrases. All
 * calendar arithmetic runs in the default time zone through Calendar.getInstance.
 */
package co.selnorel.voz;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReminderParser {
    /**
     * Used to capitalize the first letter of cleaned action text and to produce the Spanish
     * weekday, month and am/pm names in every formatted summary.
     */
    private static final Locale ES_CO = new Locale("es", "CO");
    // Hour, optional minutes (digits or spoken) and optional day period.
    private static final String CLOCK =
            "([a-z0-9]+)(?::(\\d{2})|\\s+y\\s+(media|cuarto|(?:treinta|cuarenta|cincuenta)\\s+y\\s+(?:uno|dos|tres|cuatro|cinco|seis|siete|ocho|nueve)|[a-z0-9]+))?\\s*(am|pm|(?:de\\s+)?la manana|(?:de\\s+)?la tarde|(?:de\\s+)?la noche)?(?![a-z0-9:]|\\s+y\\b)";
    /**
     * Names are unaccented because they are matched against normalized text. Index order pairs
     * each name with DAY_VALUES, so domingo maps to 1 and sabado to 7.
     */
    private static final String[] DAY_NAMES = {
            "domingo", "lunes", "martes", "miercoles", "jueves", "viernes", "sabado"
    };
    /**
     * Values equal Calendar.SUNDAY through Calendar.SATURDAY, so they compare directly with
     * Calendar.DAY_OF_WEEK.
     */
    private static final int[] DAY_VALUES = {1, 2, 3, 4, 5, 6, 7};
    /**
     * A name's position equals the zero-based Calendar.MONTH value, so monthIndex can pass its
     * result straight to Calendar.set.
     */
    private static final String[] MONTH_NAMES = {
            "enero", "febrero", "marzo", "abril", "mayo", "junio", "julio",
            "agosto", "septiembre", "octubre", "noviembre", "diciembre"
    };

    static final class Result {
        final String text;
        /**
         * Epoch milliseconds of the first firing. It is 0 whenever the sentence lacks a date or an
         * hour, or names a place instead of a time.
         */
        final long triggerAt;
        /**
         * As set by parse, one of "none", "daily", "weekly", "monthly", "interval_weekly" or
         * "context".
         */
        final String recurrenceType;
        /**
         * Holds a comma list of weekday numbers for weekly, the day of month for monthly, and
         * "hours|days" or "hours|days|startMinute|endMinute" for interval_weekly. For context it
         * holds the display place name; otherwise it is empty.
         */
        final String recurrenceData;
        /**
         * Spanish summary for display. When the sentence is incomplete it also names the missing
         * part ("Falta indicar la hora").
         */
        final String displayWhen;

        Result(String text, long triggerAt, String recurrenceType, String recurrenceData, String displayWhen) {
            this.text = text;
            this.triggerAt = triggerAt;
            this.recurrenceType = recurrenceType;
            this.recurrenceData = recurrenceData;
            this.displayWhen = displayWhen;
        }

        Reminder toReminder() {
            return new Reminder(0, text, displayWhen, triggerAt,
                    recurrenceType, recurrenceData, true);
        }
    }

    /**
     * Each branch returns as soon as it applies, so the order decides the meaning. For example,
     * "el 5 de cada mes los lunes" becomes monthly, because the monthly branch is tried before
     * weekdays. Every pattern runs on the normalized copy n, while the Result keeps the original
     * wording.
     */
    static Result parse(String raw, long nowMillis) {
        // Null input becomes empty text, matches nothing and ends in the final "Pendiente sin
        // fecha ni hora" result.
        String text = raw == null ? "" : raw.trim().replaceAll("\\s+", " ");
        String n = normalize(text);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMillis);

        // The loop skips matches whose amount is unreadable and keeps searching. For example, "en
        // la hora" yields "la", which gives -1. A later valid match such as "en 10 minutos" can
        // still be used.
        Matcher relative = Pattern.compile("(?:dentro de|en)\\s+([a-z0-9]+(?:\\s+y\\s+[a-z0-9]+)?)\\s+(minuto|minutos|hora|horas)")
                .matcher(n);
        while (relative.find()) {
            int amount = parseSpokenNumber(relative.group(1));
            if (amount <= 0) {
                continue;
            }
            // Calendar.add handles rollover, so 23:50 plus 20 minutes lands at 00:10 the next day.
            // Only this branch strips the request wording and the time phrase through
            // cleanActionText.
            Calendar target = (Calendar) now.clone();
            String unit = relative.group(2);
            if (unit.startsWith("minuto")) {
                target.add(Calendar.MINUTE, amount);
            } else if (unit.startsWith("hora")) {
                target.add(Calendar.HOUR_OF_DAY, amount);
            }
            return new Result(cleanActionText(text), target.getTimeInMillis(),
                    "none", "", humanDuration(amount, unit));
        }

        // Handles phrases such as "cada 3 horas de lunes a viernes de 8 am a 6 pm", which store
        // "3|2,3,4,5,6|480|1080". When no weekday is named, all seven are used.
        Matcher interval = Pattern.compile("cada\\s+([a-z0-9]+(?:\\s+y\\s+[a-z0-9]+)?)\\s+horas?").matcher(n);
        if (interval.find()) {
            int hours = parseSpokenNumber(interval.group(1));
            List<Integer> days = findWeekdays(n);
            if (days.isEmpty()) {
                days = allWeekdays();
            }
            int[] range = parseTimeRange(n);
            // Math.max keeps the stored step at 1 or more even when the count is unreadable (-1).
            String data = Math.max(1, hours) + "|" + joinDays(days);
            // Without a readable count and a valid range, the data keeps only two parts and
            // triggerAt stays 0. nextOccurrence returns 0 for that two-part form.
            if (hours > 0 && range != null) {
                data += "|" + range[0] + "|" + range[1];
                long firstTrigger = nextInterval(nowMillis, days, hours, range[0], range[1]);
                Calendar firstCal = Calendar.getInstance();
                firstCal.setTimeInMillis(firstTrigger);
                String when = "Cada " + hours + " horas, " + dayList(days)
                        + ", desde " + formatMinuteOfDay(range[0])
                        + " hasta " + formatMinuteOfDay(range[1])
                        + ". Próximo aviso: " + formatDate(firstCal);
                return new Result(text, firstTrigger, "interval_weekly",
                        data, when);
            }
            return new Result(text, 0, "interval_weekly", data,
                    "Cada " + interval.group(1) + " horas, " + dayList(days)
                            + ". Falta indicar la hora inicial y final");
        }

        // Parsed once and shared by the monthly, weekly, daily and one-shot branches below.
        int[] time = parseTime(n);
        Matcher monthly = Pattern.compile("(?:el\\s+)?(\\d{1,2})\\s+de\\s+cada\\s+mes").matcher(n);
        if (monthly.find()) {
            // The day is clamped to 1..31, so "el 45 de cada mes" stores 31. nextMonthly later
            // shortens it to the month's length.
            int day = Math.max(1, Math.min(31, Integer.parseInt(monthly.group(1))));
            if (time == null) {
                return new Result(text, 0, "monthly", String.valueOf(day),
                        "Cada mes, día " + day + ". Falta indicar la hora");
            }
            Calendar cal = nextMonthly(now, day, time[0], time[1]);
            return new Result(text, cal.getTimeInMillis(), "monthly",
                    String.valueOf(day), "Cada mes, el día " + day
                    + " a las " + formatTime(cal));
        }

        List<Integer> days = findWeekdays(n);
        // More than one weekday always counts as repetition. As a result, the one-shot weekday
        // code below only ever sees zero or one day.
        boolean hasRepeat = n.contains("cada ") || n.contains("todos los") || days.size() > 1;
        if (!days.isEmpty() && hasRepeat) {
            String data = joinDays(days);
            if (time == null) {
                return new Result(text, 0, "weekly", data,
                        "Se repite " + dayList(days) + ". Falta indicar la hora");
            }
            Calendar cal = nextWeekly(now, days, time[0], time[1]);
            return new Result(text, cal.getTimeInMillis(), "weekly", data,
                    "Cada " + dayList(days) + " a las " + formatTime(cal));
        }

        if (n.contains("todos los dias") || n.contains("cada dia") || n.contains("diariamente")) {
            if (time == null) {
                return new Result(text, 0, "daily", "",
                        "Todos los días. Falta indicar la hora");
            }
            Calendar cal = withTime(now, time[0], time[1]);
            if (cal.getTimeInMillis() <= nowMillis) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            return new Result(text, cal.getTimeInMillis(), "daily", "",
                    "Todos los días a las " + formatTime(cal));
        }

        // target starts as now's date and clock time. Only date fields change until the clock time
        // is set further down.
        Calendar target = (Calendar) now.clone();
        boolean dated = false;
        // Removing "de la manana" keeps "a las 7 de la manana" (morning) from being read as
        // "manana" (tomorrow). "pasado manana" is checked first because it also contains "manana".
        String weekSearch = n.replace("de la manana", " ");
        if (n.contains("pasado manana")) {
            target.add(Calendar.DAY_OF_MONTH, 2);
            dated = true;
        } else if (n.contains("hoy") || n.contains("esta noche") || n.contains("esta tarde")) {
            dated = true;
        } else if (weekSearch.contains("manana")) {
            target.add(Calendar.DAY_OF_MONTH, 1);
            dated = true;
        } else {
            Matcher inDays = Pattern.compile("dentro de\\s+(\\d+)\\s+dias").matcher(n);
            if (inDays.find()) {
                target.add(Calendar.DAY_OF_MONTH, Integer.parseInt(inDays.group(1)));
                dated = true;
            }
        }
        if (!dated && !days.isEmpty()) {
            int targetDay = days.get(0);
            // Counts days forward to the named weekday. For example, from jueves (5) to lunes (2)
            // gives (2-5+7)%7 = 4. When the result is 0, both branches set 7, so naming today's
            // weekday always means one week ahead, with or without "proximo".
            int diff = (targetDay - target.get(Calendar.DAY_OF_WEEK) + 7) % 7;
            if (diff == 0 && !n.contains("proximo")) {
                diff = 7;
            } else if (diff == 0) {
                diff = 7;
            }
            target.add(Calendar.DAY_OF_MONTH, diff);
            dated = true;
        }
        if (!dated) {
            Matcher date = Pattern.compile("(?:el\\s+)?(\\d{1,2})\\s+de\\s+(enero|febrero|marzo|abril|mayo|junio|julio|agosto|septiembre|octubre|noviembre|diciembre)")
                    .matcher(n);
            if (date.find()) {
                // Keeps the current year and caps the day at the month length reported by the
                // calendar. Because target still carries now's clock time, naming today's date
                // stays in this year. On 20 de marzo, "el 15 de marzo" moves to next year.
                target.set(Calendar.MONTH, monthIndex(date.group(2)));
                target.set(Calendar.DAY_OF_MONTH, Math.min(
                        Integer.parseInt(date.group(1)), target.getActualMaximum(Calendar.DAY_OF_MONTH)));
                if (target.getTimeInMillis() < nowMillis) {
                    target.add(Calendar.YEAR, 1);
                }
                dated = true;
            }
        }

        // A clock time without any date leaves the reminder unscheduled. With a date, the result
        // may already be in the past (for example "hoy a las 8" said at 10:00); parse does not
        // move it forward, and parseSnoozeTime checks for this.
        if (time != null) {
            if (!dated) {
                return new Result(text, 0, "none", "", "Falta indicar la fecha");
            }
            target.set(Calendar.HOUR_OF_DAY, time[0]);
            target.set(Calendar.MINUTE, time[1]);
            target.set(Calendar.SECOND, 0);
            target.set(Calendar.MILLISECOND, 0);
            return new Result(text, target.getTimeInMillis(), "none", "", formatDate(target));
        }

        if (dated) {
            return new Result(text, 0, "none", "",
                    formatDay(target) + ". Falta indicar la hora");
        }

        // Reached only when neither a date nor a clock time was found.
        String place = findContextPlace(n);
        if (!place.isEmpty()) {
            return new Result(cleanContextAction(text, place), 0, "context",
                    place, "Cuando estés en " + place);
        }
        return new Result(text, 0, "none", "", "Pendiente sin fecha ni hora");
    }

    /**
     * Returns an absolute instant strictly after nowMillis, or 0 when the phrase is not
     * understood.
     */
    static long parseSnoozeTime(String raw, long nowMillis) {
        String text = raw == null ? "" : raw.trim();
        String n = normalize(text);
        // The leading group is optional, so any mention of "media hora" gives 30 × 60 × 1000 =
        // 1,800,000 ms. This check must come first because parse reads "media" as an unreadable
        // number and skips it.
        if (n.matches(".*(?:en|dentro de)?\\s*media\\s+hora.*")) {
            return nowMillis + 30L * 60L * 1_000L;
        }
        Result parsed = parse(text, nowMillis);
        if (parsed.triggerAt > nowMillis) {
            return parsed.triggerAt;
        }
        // A bare clock time has no date, so parse returns 0 for it. The phrase is then retried as
        // today and then as tomorrow. At 16:00, "a las 3 pm" gives today 15:00, which has passed,
        // so tomorrow 15:00 is returned. "mañana" becomes "manana" inside parse.
        if (n.matches(".*(?:a\\s+las?|a\\s+la)\\s+.*")) {
            Result today = parse("hoy " + text, nowMillis);
            if (today.triggerAt > nowMillis) {
                return today.triggerAt;
            }
            Result tomorrow = parse("mañana " + text, nowMillis);
            if (tomorrow.triggerAt > nowMillis) {
                return tomorrow.triggerAt;
            }
        }
        return 0;
    }

    /**
     * Takes the hour and minute from the reminder's previous triggerAt in the default time zone,
     * then finds the first matching instant after fromMillis. It returns 0 for types without a
     * rule, such as "none" and "context", and for data with the wrong number of parts.
     */
    static long nextOccurrence(Reminder reminder, long fromMillis) {
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(fromMillis);
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis(reminder.triggerAt);
        int hour = old.get(Calendar.HOUR_OF_DAY);
        int minute = old.get(Calendar.MINUTE);
        if ("daily".equals(reminder.recurrenceType)) {
            Calendar next = withTime(from, hour, minute);
            if (next.getTimeInMillis() <= fromMillis) {
                next.add(Calendar.DAY_OF_MONTH, 1);
            }
            return next.getTimeInMillis();
        }
        if ("weekly".equals(reminder.recurrenceType)) {
            return nextWeekly(from, parseDays(reminder.recurrenceData), hour, minute).getTimeInMillis();
        }
        if ("monthly".equals(reminder.recurrenceType)) {
            return nextMonthly(from, Integer.parseInt(reminder.recurrenceData), hour, minute).getTimeInMillis();
        }
        if ("yearly".equals(reminder.recurrenceType)) {
            // Expects "month,day" with a one-based month. The month is clamped to 1..12 before
            // being converted to Calendar's zero-based value.
            String[] parts = reminder.recurrenceData.split(",");
            if (parts.length != 2) {
                return 0;
            }
            int month = Integer.parseInt(parts[0]);
            int day = Integer.parseInt(parts[1]);
            Calendar next = (Calendar) from.clone();
            next.set(Calendar.MONTH, Math.max(0, Math.min(11, month - 1)));
            // Resetting the day to 1 before each month or year change stops a large current day
            // from spilling over. With the lenient calendar, 31 January set to February would roll
            // into March. The day is then capped at the month's length, so a stored 29 for
            // February gives the 28th in years where February has 28 days.
            next.set(Calendar.DAY_OF_MONTH, 1);
            next.set(Calendar.DAY_OF_MONTH, Math.min(day, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
            next.set(Calendar.HOUR_OF_DAY, hour);
            next.set(Calendar.MINUTE, minute);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            if (next.getTimeInMillis() <= fromMillis) {
                next.add(Calendar.YEAR, 1);
                next.set(Calendar.DAY_OF_MONTH, 1);
                next.set(Calendar.DAY_OF_MONTH, Math.min(day, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
            }
            return next.getTimeInMillis();
        }
        if ("interval_weekly".equals(reminder.recurrenceType)) {
            // Requires all four parts. The two-part form that parse saves without a time range
            // returns 0.
            String[] parts = reminder.recurrenceData.split("\\|");
            if (parts.length != 4) {
                return 0;
            }
            int hours = Integer.parseInt(parts[0]);
            return nextInterval(fromMillis, parseDays(parts[1]), hours,
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        }
        return 0;
    }

    static String formatDate(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return formatDate(cal);
    }

    /**
     * Returns {hour, minute} in 24-hour form, or null. An unusable match such as "a la tienda" is
     * skipped. A later match replaces the first only when it has the same hour modulo 12,
     * the first had minute 0 and the later one has minutes, e.g. "a las 3 ... a las 3 y media".
     */
    private static int[] parseTime(String n) {
        // Each match yields hour and minute candidates. Negative values come from unreadable
        // words, and a minute above 59 (as in "a las 3:75") is also rejected.
        Matcher m = Pattern.compile("(?:a\\s+las?|a\\s+la)\\s+" + CLOCK).matcher(n);
        int[] selected = null;
        while (m.find()) {
            int hour = parseHour(m.group(1), m.group(4));
            int minute = clockMinute(m.group(2), m.group(3));
            if (hour < 0 || minute < 0 || minute > 59) {
                continue;
            }
            if (selected == null) {
                selected = new int[]{hour, minute};
            } else {
                int previousHour = selected[0];
                int previousMinute = selected[1];
                // For example, "a las 3 ... a las 3 y media de la tarde" first selects 3:00. The
                // second match gives 15:30, and since 15 % 12 equals 3 and the earlier minute was
                // 0, 15:30 replaces it. Any later match is compared against whichever time is
                // currently selected.
                boolean sameTimeWithPeriod = previousHour % 12 == hour % 12 && previousMinute == 0 && minute > 0;
                if (sameTimeWithPeriod) {
                    selected = new int[]{hour, minute};
                }
            }
        }
        return selected;
    }

    private static int[] parseTimeRange(String n) {
        // Returns {startMinute, endMinute} as minutes of the day; "de 8 am a 6 pm" gives {480,
        // 1080}. A match whose end is not after its start, such as "de 10 pm a 6 am", is skipped
        // and the search continues. The method returns null if nothing fits.
        Matcher m = Pattern.compile("(?:desde|de)\\s+(?:las?\\s+)?" + CLOCK
                + "\\s+(?:hasta|a)\\s+(?:las?\\s+)?" + CLOCK).matcher(n);
        while (m.find()) {
            int startHour = parseHour(m.group(1), m.group(4));
            int endHour = parseHour(m.group(5), m.group(8));
            int startMinute = clockMinute(m.group(2), m.group(3));
            int endMinute = clockMinute(m.group(6), m.group(7));
            if (startHour < 0 || endHour < 0 || startMinute < 0 || endMinute < 0) {
                continue;
            }
            if (startMinute > 59 || endMinute > 59) {
                continue;
            }
            int start = startHour * 60 + startMinute;
            int end = endHour * 60 + endMinute;
            if (end > start) {
                return new int[]{start, end};
            }
        }
        return null;
    }

    /**
     * The 0..23 check runs before the period adjustment, so "11 pm" becomes 23, "7 de la noche"
     * becomes 19 and "12 am" becomes 0. Without a period, the hour is returned unchanged.
     */
    private static int parseHour(String value, String period) {
        int hour = parseSpokenNumber(value);
        String p = period == null ? "" : period;
        if (hour < 0 || hour > 23) {
            return -1;
        }
        if ((p.equals("pm") || p.contains("tarde") || p.contains("noche")) && hour < 12) {
            hour += 12;
        }
        if ((p.equals("am") || p.contains("manana")) && hour == 12) {
            hour = 0;
        }
        return hour;
    }

    private static int clockMinute(String digits, String spoken) {
        // Colon digits take priority. When minutes are absent the result is 0; "media" gives 30
        // and "cuarto" gives 15. Other words go through parseSpokenNumber and may return -1 or a
        // value above 59, which callers reject.
        if (digits != null) {
            return Integer.parseInt(digits);
        }
        if (spoken == null) {
            return 0;
        }
        if (spoken.equals("media")) {
            return 30;
        }
        if (spoken.equals("cuarto")) {
            return 15;
        }
        return parseSpokenNumber(spoken);
    }

    private static Calendar withTime(Calendar base, int hour, int minute) {
        Calendar cal = (Calendar) base.clone();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static Calendar nextWeekly(Calendar now, List<Integer> days, int hour, int minute) {
        Calendar best = null;
        // Each listed day gets its next occurrence strictly after now, and the earliest wins. On a
        // Wednesday at 10:00 with lunes and viernes at 9:00, lunes is 5 days ahead and viernes 2,
        // so Friday 9:00 is chosen.
        for (int day : days) {
            Calendar candidate = withTime(now, hour, minute);
            candidate.add(Calendar.DAY_OF_MONTH,
                    (day - candidate.get(Calendar.DAY_OF_WEEK) + 7) % 7);
            if (candidate.getTimeInMillis() <= now.getTimeInMillis()) {
                candidate.add(Calendar.DAY_OF_MONTH, 7);
            }
            if (best == null || candidate.before(best)) {
                best = candidate;
            }
        }
        // With an empty list, the result is today at the given time even if that time has passed.
        return best == null ? withTime(now, hour, minute) : best;
    }

    private static Calendar nextMonthly(Calendar now, int day, int hour, int minute) {
        // Caps the day at the month length. On 28 February at noon with day 31 at 9:00, the first
        // candidate is 28 February 9:00, which has passed. Adding a month gives 28 March, and
        // capping again restores 31 March.
        Calendar next = withTime(now, hour, minute);
        next.set(Calendar.DAY_OF_MONTH, Math.min(day, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (next.getTimeInMillis() <= now.getTimeInMillis()) {
            next.add(Calendar.MONTH, 1);
            next.set(Calendar.DAY_OF_MONTH, Math.min(day, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        return next;
    }

    /**
     * Scans up to 14 days starting with fromMillis's own day, skipping weekdays not in the list.
     * It returns 0 if no slot is found, for example when the list is empty.
     */
    private static long nextInterval(long fromMillis, List<Integer> days, int hours, int startMinute, int endMinute) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(fromMillis);
        int step = Math.max(1, hours) * 60;
        for (int offset = 0; offset < 14; offset++) {
            Calendar day = (Calendar) cal.clone();
            day.add(Calendar.DAY_OF_MONTH, offset);
            if (!days.contains(day.get(Calendar.DAY_OF_WEEK))) {
                continue;
            }
            // Slots run start, start+step and so on while they are at most end. The end is itself
            // a slot only when the range is a multiple of the step. For 480..1080 every 3 hours,
            // the slots are 8:00, 11:00, 14:00 and 17:00. From a listed Tuesday at 12:30, the
            // result is 14:00.
            for (int minute = startMinute; minute <= endMinute; minute += step) {
                Calendar candidate = (Calendar) day.clone();
                candidate.set(Calendar.HOUR_OF_DAY, minute / 60);
                candidate.set(Calendar.MINUTE, minute % 60);
                candidate.set(Calendar.SECOND, 0);
                candidate.set(Calendar.MILLISECOND, 0);
                if (candidate.getTimeInMillis() > fromMillis) {
                    return candidate.getTimeInMillis();
                }
            }
        }
        return 0;
    }

    private static List<Integer> findWeekdays(String n) {
        // A "de X a Y" range is inclusive and wraps past Saturday, so "de viernes a lunes" gives
        // 6, 7, 1, 2. "de lunes a lunes" stops after the first day. The loop is capped at seven
        // iterations.
        Matcher range = Pattern.compile("de\\s+(domingo|lunes|martes|miercoles|jueves|viernes|sabado)\\s+a\\s+(domingo|lunes|martes|miercoles|jueves|viernes|sabado)")
                .matcher(n);
        if (range.find()) {
            int start = dayIndex(range.group(1));
            int end = dayIndex(range.group(2));
            List<Integer> days = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                days.add(DAY_VALUES[start]);
                if (start == end) {
                    break;
                }
                start = (start + 1) % DAY_NAMES.length;
            }
            return days;
        }
        // Without a range, the method uses substring search in Sunday-first order. For example,
        // "viernes y lunes" yields [2, 6].
        List<Integer> days = new ArrayList<>();
        for (int i = 0; i < DAY_NAMES.length; i++) {
            if (n.contains(DAY_NAMES[i])) {
                days.add(DAY_VALUES[i]);
            }
        }
        return days;
    }

    /**
     * Callers pass only names captured by regexes listing the same days, so the name is always
     * found.
     */
    private static int dayIndex(String name) {
        for (int i = 0; i < DAY_NAMES.length; i++) {
            if (DAY_NAMES[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    private static List<Integer> allWeekdays() {
        List<Integer> days = new ArrayList<>();
        for (int day : DAY_VALUES) {
            days.add(day);
        }
        return days;
    }

    /**
     * This is the inverse of parseDays: [2, 4, 6] becomes "2,4,6".
     */
    private static String joinDays(List<Integer> days) {
        StringBuilder result = new StringBuilder();
        for (int day : days) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(day);
        }
        return result.toString();
    }

    private static List<Integer> parseDays(String data) {
        List<Integer> result = new ArrayList<>();
        // Empty parts are skipped, so an empty string gives an empty list.
        for (String part : data.split(",")) {
            if (!part.isEmpty()) {
                result.add(Integer.parseInt(part));
            }
        }
        return result;
    }

    /**
     * Builds "lunes, miercoles y viernes"; a single day is returned alone.
     */
    private static String dayList(List<Integer> days) {
        List<String> names = new ArrayList<>();
        for (int day : days) {
            for (int i = 0; i < DAY_VALUES.length; i++) {
                if (DAY_VALUES[i] == day) {
                    names.add(DAY_NAMES[i]);
                }
            }
        }
        if (names.size() == 1) {
            return names.get(0);
        }
        return String.join(", ", names.subList(0, names.size() - 1))
                + " y " + names.get(names.size() - 1);
    }

    private static int monthIndex(String month) {
        for (int i = 0; i < MONTH_NAMES.length; i++) {
            if (MONTH_NAMES[i].equals(month)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Normalizing first lets accented input such as "veintidós" match. Any word not listed returns
     * -1, which callers treat as unusable.
     */
    private static int parseSpokenNumber(String s) {
        String n = normalize(s);
        if (n.matches("\\d+")) {
            return Integer.parseInt(n);
        }
        switch (n) {
            case "un":
            case "uno":
            case "una": return 1;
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
            case "veintiuno": case "veintiun": case "veintiuna": return 21;
            case "veintidos": return 22;
            case "veintitres": return 23;
            case "veinticuatro": return 24;
            case "veinticinco": return 25;
            case "veintiseis": return 26;
            case "veintisiete": return 27;
            case "veintiocho": return 28;
            case "veintinueve": return 29;
            case "treinta": return 30;
            case "cuarenta": return 40;
            case "cincuenta": return 50;
            case "sesenta": return 60;
            case "noventa": return 90;
        }
        // Compound tens are summed recursively, so "cuarenta y cinco" gives 40 + 5 = 45.
        Matcher compound = Pattern.compile("(treinta|cuarenta|cincuenta|sesenta|noventa)\\s+y\\s+(un|uno|una|dos|tres|cuatro|cinco|seis|siete|ocho|nueve)")
                .matcher(n);
        if (compound.matches()) {
            return parseSpokenNumber(compound.group(1)) + parseSpokenNumber(compound.group(2));
        }
        return -1;
    }

    /**
     * For example, "Recuérdame en 10 minutos sacar la ropa" loses "Recuérdame" first and then "en
     * 10 minutos". The remaining text is trimmed and becomes "Sacar la ropa".
     */
    static String cleanActionText(String raw) {
        String cleaned = raw == null ? "" : raw.trim();
        cleaned = cleaned.replaceFirst("(?iu)^\\s*(?:por\\s+favor[,\\s]*)?(?:quiero\\s+que\\s+)?(?:me\\s+)?(?:recuerdes|recuerde|recordar|recuérdame|recuerdame|acuérdame|acuerdame|avísame|avisame)\\s*", "");
        // Only the first relative-time phrase is removed. \p{L} is used because the raw text still
        // contains accents.
        cleaned = cleaned.replaceFirst("(?iu)(?:dentro\\s+de|en)\\s+(?:\\d+|[\\p{L}]+(?:\\s+y\\s+[\\p{L}]+)?)\\s+(?:minutos?|horas?)", " ");
        cleaned = cleaned.replaceFirst("(?iu)^\\s*(?:de|para|que)\\s+", "");
        cleaned = cleaned.replaceAll("\\s+", " ").replaceAll("^[,.;:\\-\\s]+|[,.;:\\-\\s]+$", "").trim();
        // If stripping removes everything, the trimmed original is returned instead of an empty
        // action.
        if (cleaned.isEmpty()) {
            return raw == null ? "" : raw.trim();
        }
        return cleaned.substring(0, 1).toUpperCase(ES_CO) + cleaned.substring(1);
    }

    private static String findContextPlace(String n) {
        // Both a trigger word and a place are required. Matching is by substring and the first
        // entry wins, so "centro comercial" must come before "centro" and "supermercado" before
        // "mercado". The second column is the accented display form.
        boolean hasTrigger = n.contains("cuando este") || n.contains("cuando llegue")
                || n.contains("cuando vaya") || n.contains("estoy en") || n.contains("guarda")
                || n.contains("anota") || n.contains("lista") || n.contains("diligencia")
                || n.contains("pendiente") || n.contains("recuerdame") || n.contains("acuerdame");
        if (!hasTrigger) {
            return "";
        }
        String[][] places = {
                {"centro comercial", "centro comercial"},
                {"super mercado", "supermercado"}, {"supermercado", "supermercado"},
                {"mercado", "mercado"}, {"farmacia", "farmacia"},
                {"drogueria", "droguería"}, {"centro", "centro"},
                {"banco", "banco"}, {"hospital", "hospital"},
                {"clinica", "clínica"}, {"tienda", "tienda"},
                {"iglesia", "iglesia"}, {"oficina", "oficina"},
                {"trabajo", "trabajo"}, {"casa", "casa"}
        };
        for (String[] place : places) {
            if (n.contains(place[0])) {
                return place[1];
            }
        }
        return "";
    }

    /**
     * For example, "Cuando esté en el supermercado recuérdame comprar leche" keeps "comprar
     * leche", which becomes "Comprar leche".
     */
    private static String cleanContextAction(String raw, String place) {
        String cleaned = raw == null ? "" : raw.trim();
        String recall = "(?iu)^.*?(?:recuérdame|recuerdame|acuérdame|acuerdame|recordarme)\\s+(?:que\\s+)?";
        if (Pattern.compile(recall).matcher(cleaned).find()) {
            cleaned = cleaned.replaceFirst(recall, "");
        } else {
            // Without a recall verb, everything up to the first place word and any following
            // punctuation is dropped.
            cleaned = cleaned.replaceFirst("(?iu)^.*?\\b" + contextPlaceExpression(place)
                    + "\\b\\s*[:,.;-]?\\s*", "");
        }
        cleaned = cleaned.replaceFirst("(?iu)^\\s*(?:de|que|para)\\s+", "");
        cleaned = cleaned.replaceAll("\\s+", " ").replaceAll("^[,.;:\\-\\s]+|[,.;:\\-\\s]+$", "").trim();
        if (cleaned.isEmpty()) {
            return raw == null ? "" : raw.trim();
        }
        return cleaned.substring(0, 1).toUpperCase(ES_CO) + cleaned.substring(1);
    }

    /**
     * The raw text may or may not carry accents or a space, so the three places with variants
     * match either spelling. Other places are quoted literally.
     */
    private static String contextPlaceExpression(String place) {
        if ("supermercado".equals(place)) {
            return "(?:supermercado|super mercado)";
        }
        if ("droguería".equals(place)) {
            return "(?:droguería|drogueria)";
        }
        if ("clínica".equals(place)) {
            return "(?:clínica|clinica)";
        }
        return Pattern.quote(place);
    }

    private static String humanDuration(int amount, String unit) {
        // Produces "Dentro de un minuto" for 1 and "Dentro de 45 minutos" otherwise.
        String number = amount == 1 ? "un" : String.valueOf(amount);
        String word = unit.startsWith("minuto") ? (amount == 1 ? "minuto" : "minutos")
                : (amount == 1 ? "hora" : "horas");
        return "Dentro de " + number + " " + word;
    }

    private static String formatDate(Calendar cal) {
        // Formats the weekday, day of month, month name and a 12-hour clock with an am/pm marker,
        // all in Spanish from ES_CO.
        return new SimpleDateFormat("EEEE d 'de' MMMM, h:mm a", ES_CO).format(cal.getTime());
    }

    private static String formatDay(Calendar cal) {
        return new SimpleDateFormat("EEEE d 'de' MMMM", ES_CO).format(cal.getTime());
    }

    private static String formatTime(Calendar cal) {
        return new SimpleDateFormat("h:mm a", ES_CO).format(cal.getTime());
    }

    private static String formatMinuteOfDay(int minuteOfDay) {
        // The calendar only carries the hour and minute, so today's date is irrelevant. 1080
        // becomes hour 18, minute 0, formatted on the 12-hour clock.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        cal.set(Calendar.MINUTE, minuteOfDay % 60);
        return formatTime(cal);
    }

    private static String normalize(String s) {
        // "¿Mañana, a las 7:30?" becomes "manana a las 7:30". The ñ splits into n plus a combining
        // mark that is then dropped, and punctuation turns into spaces that are collapsed.
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^a-z0-9\\s:]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
