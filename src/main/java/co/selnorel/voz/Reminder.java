/*
 * A mutable record for one reminder: its text, the display date, the trigger time, the recurrence
 * kind and its data, and state flags. The shorter constructors default awaitingAction to false and
 * the timestamps to 0.
 */
package co.selnorel.voz;

final class Reminder {
    long id;
    String text;
    String displayWhen;
    /**
     * Values of 0 or less mean the reminder has no scheduled time, which is what isScheduled()
     * tests.
     */
    long triggerAt;
    String recurrenceType;
    String recurrenceData;
    boolean active;
    boolean awaitingAction;
    long lastTriggeredAt;
    long createdAt;

    Reminder(
        long id,
        String text,
        String displayWhen,
        long triggerAt,
        String recurrenceType,
        String recurrenceData,
        boolean active
    ) {
        this(id, text, displayWhen, triggerAt, recurrenceType, recurrenceData, active, false, 0L);
    }

    Reminder(
        long id,
        String text,
        String displayWhen,
        long triggerAt,
        String recurrenceType,
        String recurrenceData,
        boolean active,
        boolean awaitingAction,
        long lastTriggeredAt
    ) {
        this(id, text, displayWhen, triggerAt, recurrenceType, recurrenceData, active,
            awaitingAction, lastTriggeredAt, 0L);
    }

    Reminder(
        long id,
        String text,
        String displayWhen,
        long triggerAt,
        String recurrenceType,
        String recurrenceData,
        boolean active,
        boolean awaitingAction,
        long lastTriggeredAt,
        long createdAt
    ) {
        this.id = id;
        this.text = text;
        this.displayWhen = displayWhen;
        this.triggerAt = triggerAt;
        // A null recurrence type becomes "none" and null data becomes "". This keeps string
        // switches and equals checks on these fields from meeting null after construction.
        this.recurrenceType = recurrenceType == null ? "none" : recurrenceType;
        this.recurrenceData = recurrenceData == null ? "" : recurrenceData;
        this.active = active;
        this.awaitingAction = awaitingAction;
        this.lastTriggeredAt = lastTriggeredAt;
        this.createdAt = createdAt;
    }

    boolean isScheduled() {
        return triggerAt > 0;
    }

    boolean isRecurring() {
        // "context" and "none" are not recurring; only these five kinds are.
        return "daily".equals(recurrenceType)
            || "weekly".equals(recurrenceType)
            || "monthly".equals(recurrenceType)
            || "yearly".equals(recurrenceType)
            || "interval_weekly".equals(recurrenceType);
    }

    boolean isContextual() {
        return "context".equals(recurrenceType);
    }
}
