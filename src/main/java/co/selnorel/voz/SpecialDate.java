/*
 * Holds one special date with a 1-based month and an optional year, and finds when it next happens
 * at 09:00 in the default time zone. Annual dates roll to the next year once before fromMillis;
 * others stay in their own year, or in the current year when year is zero.
 */
package co.selnorel.voz;

import java.util.Calendar;

final class SpecialDate {
    long id;
    String title;
    int day;
    int month;
    int year;
    boolean annual;
    int advanceDays;
    long reminderId;
    long createdAt;

    SpecialDate(long id, String title, int day, int month, int year, boolean annual,
                int advanceDays, long reminderId) {
        // Leaves createdAt at 0.
        this(id, title, day, month, year, annual, advanceDays, reminderId, 0L);
    }

    SpecialDate(long id, String title, int day, int month, int year, boolean annual,
                int advanceDays, long reminderId, long createdAt) {
        this.id = id;
        this.title = title;
        this.day = day;
        this.month = month;
        this.year = year;
        this.annual = annual;
        this.advanceDays = advanceDays;
        this.reminderId = reminderId;
        this.createdAt = createdAt;
    }

    long nextEventMillis(long fromMillis) {
        Calendar value = Calendar.getInstance();
        value.set(Calendar.HOUR_OF_DAY, 9);
        value.set(Calendar.MINUTE, 0);
        value.set(Calendar.SECOND, 0);
        value.set(Calendar.MILLISECOND, 0);
        // Day 1 is set before the month so that, on the 31st for example, moving to a 30-day month
        // does not roll into the following month.
        value.set(Calendar.DAY_OF_MONTH, 1);
        value.set(Calendar.MONTH, month - 1);
        // The day is clamped to the month length, so day 31 in April becomes the 30th.
        int dayLimit = value.getActualMaximum(Calendar.DAY_OF_MONTH);
        value.set(Calendar.DAY_OF_MONTH, Math.min(day, dayLimit));
        if (!annual && year > 0) {
            // Changing the year re-clamps the day, so the 29th of February in a non-leap year
            // becomes the 28th.
            value.set(Calendar.YEAR, year);
            dayLimit = value.getActualMaximum(Calendar.DAY_OF_MONTH);
            value.set(Calendar.DAY_OF_MONTH, Math.min(day, dayLimit));
        }
        if (annual && value.getTimeInMillis() < fromMillis) {
            value.add(Calendar.YEAR, 1);
            dayLimit = value.getActualMaximum(Calendar.DAY_OF_MONTH);
            value.set(Calendar.DAY_OF_MONTH, Math.min(day, dayLimit));
        }
        return value.getTimeInMillis();
    }
}
