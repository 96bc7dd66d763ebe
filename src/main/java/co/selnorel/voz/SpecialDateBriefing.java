/*
 * Builds the spoken weekly and daily summaries of special dates for a given moment, plus keys
 * naming that day and its week. The week runs from Monday to Sunday; weekly is empty when no date
 * falls in it, and daily lists matches for today and tomorrow. The counts record how many dates
 * fall on each of those two days.
 */
package co.selnorel.voz;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

final class SpecialDateBriefing {
    final String weekly;
    final String daily;
    final String weekKey;
    final String dayKey;
    final int todayCount;
    final int tomorrowCount;

    SpecialDateBriefing(List<SpecialDate> dates, Calendar now) {
        // Working on a clone leaves the caller's Calendar unchanged.
        Calendar today = (Calendar) now.clone();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        dayKey = key(today);

        Calendar monday = (Calendar) today.clone();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (day + 5) % 7 is the days since Monday:
        // Monday gives 0, Wednesday 2, Sunday 6.
        monday.add(Calendar.DATE, -((today.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        weekKey = key(monday);

        StringBuilder weekText = new StringBuilder();
        StringBuilder dayText = new StringBuilder();
        String[] names = new String[]{"domingo", "lunes", "martes", "miércoles",
                "jueves", "viernes", "sábado"};

        Calendar cursor = (Calendar) monday.clone();
        for (int offset = 0; offset < 7; offset++) {
            for (SpecialDate date : dates) {
                if (occurs(date, cursor)) {
                    // names is indexed by DAY_OF_WEEK minus 1, so index 0 is domingo.
                    weekText.append("El ").append(names[cursor.get(Calendar.DAY_OF_WEEK) - 1])
                            .append(" ").append(cursor.get(Calendar.DAY_OF_MONTH))
                            .append(" de ").append(SpecialDateParser.monthName(cursor.get(Calendar.MONTH) + 1))
                            .append(" ").append(event(date)).append(". ");
                }
            }
            cursor.add(Calendar.DATE, 1);
        }

        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DATE, 1);
        int todayTotal = 0;
        int tomorrowTotal = 0;
        // Entries follow list order, each date giving its today line before its tomorrow line.
        for (SpecialDate date : dates) {
            if (occurs(date, today)) {
                dayText.append("Hoy ").append(event(date)).append(". ");
                todayTotal++;
            }
            if (occurs(date, tomorrow)) {
                dayText.append("Mañana ").append(event(date)).append(". ");
                tomorrowTotal++;
            }
        }

        weekly = weekText.length() == 0 ? "" :
                "Estas son tus fechas especiales de esta semana. " + weekText;
        daily = dayText.toString();
        todayCount = todayTotal;
        tomorrowCount = tomorrowTotal;
    }

    static boolean shouldAnnounceWeekly(Calendar now) {
        // True only on Monday before noon.
        return now != null && now.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
                && now.get(Calendar.HOUR_OF_DAY) < 12;
    }

    private static String key(Calendar value) {
        // MONTH is 0-based, so day 5 of the third month in year Y gives "Y-2-5".
        return value.get(Calendar.YEAR) + "-"
                + value.get(Calendar.MONTH) + "-"
                + value.get(Calendar.DAY_OF_MONTH);
    }

    private static boolean occurs(SpecialDate date, Calendar value) {
        // A non-annual date occurs only in its own year, so one with year 0 never appears here.
        if (!date.annual && date.year != value.get(Calendar.YEAR)) {
            return false;
        }
        if (date.month != value.get(Calendar.MONTH) + 1) {
            return false;
        }
        // The day is clamped to the month, so a 31 shows on the 30th of a 30-day month.
        return Math.min(date.day, value.getActualMaximum(Calendar.DAY_OF_MONTH))
                == value.get(Calendar.DAY_OF_MONTH);
    }

    private static String event(SpecialDate date) {
        String title = date.title.trim();
        // The prefix test ignores case; "Cumpleaños de X" is spoken as "cumple años X", and other
        // titles as "es" plus the title.
        if (title.toLowerCase(new Locale("es"))
                .startsWith("cumpleaños de ")) {
            String person = title.substring("cumpleaños de ".length()).trim();
            return "cumple años " + person;
        }
        return "es " + title;
    }
}
