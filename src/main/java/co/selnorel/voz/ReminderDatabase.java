/*
 * Stores reminders in one SQLite table and moves each row through its alert states. markTriggered
 * opens a repeat cycle: it sets awaiting_action, resets repeat_count and stamps last_triggered_at,
 * and that stamp serves as the cycle's epoch. claimRepeat then advances repeat_count one step per
 * delivered repeat alarm. snooze, acknowledge and markCompleted end the cycle and cancel any
 * pending repeat alarm through ReminderRepeats. The read methods differ only in their filters and
 * orderings for schedulers and screens, and the JSON methods export the rows and replace them
 * wholesale.
 */
package co.selnorel.voz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReminderDatabase extends SQLiteOpenHelper {
    /**
     * Application context, kept so the state-changing methods can cancel repeat alarms through
     * ReminderRepeats.
     */
    private final Context appContext;

    ReminderDatabase(Context context) {
        // Schema version 3; an older file on disk runs onUpgrade with its own version number.
        super(context, "selnorel.db", null, 3);
        appContext = context.getApplicationContext();
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // The new table already has the version 2 columns; the index matches the active filter
        // with trigger_at ordering used by activeScheduled.
        db.execSQL("CREATE TABLE reminders (id INTEGER PRIMARY KEY AUTOINCREMENT,text TEXT NOT NULL,display_when TEXT NOT NULL,trigger_at INTEGER NOT NULL DEFAULT 0,recurrence_type TEXT NOT NULL DEFAULT 'none',recurrence_data TEXT NOT NULL DEFAULT '',active INTEGER NOT NULL DEFAULT 1,awaiting_action INTEGER NOT NULL DEFAULT 0,last_triggered_at INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX idx_reminders_trigger ON reminders(active, trigger_at)");
        // repeat_count is added the same way the upgrade adds it, so new and upgraded databases
        // end with the same columns.
        db.execSQL("ALTER TABLE reminders ADD COLUMN repeat_count INTEGER NOT NULL DEFAULT 0");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are cumulative: a version 1 database runs both in order, so the version 3
        // block can rely on awaiting_action existing.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE reminders ADD COLUMN awaiting_action INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE reminders ADD COLUMN last_triggered_at INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE reminders ADD COLUMN repeat_count INTEGER NOT NULL DEFAULT 0");
            // Rows already awaiting action get repeat_count 3, equal to
            // ReminderRepeatPolicy.LIMIT, so claimRepeat rejects every repeat for alerts fired
            // before the upgrade.
            db.execSQL("UPDATE reminders SET repeat_count=3 WHERE awaiting_action=1");
        }
    }

    /**
     * repeat_count is left at its default 0; the passed object receives its creation time and new
     * row id, and insertOrThrow throws rather than returning -1.
     */
    long insert(Reminder r) {
        ContentValues v = new ContentValues();
        v.put("text", r.text); v.put("display_when", r.displayWhen);
        v.put("trigger_at", r.triggerAt); v.put("recurrence_type", r.recurrenceType);
        v.put("recurrence_data", r.recurrenceData); v.put("active", r.active ? 1 : 0);
        v.put("awaiting_action", r.awaitingAction ? 1 : 0);
        v.put("last_triggered_at", r.lastTriggeredAt);
        long now = System.currentTimeMillis(); v.put("created_at", now); r.createdAt = now;
        r.id = getWritableDatabase().insertOrThrow("reminders", null, v); return r.id;
    }

    /**
     * Returns null when no row has this id.
     */
    Reminder find(long id) {
        try (Cursor c = getReadableDatabase().query("reminders", null, "id=?", new String[]{String.valueOf(id)}, null, null, null)) { return c.moveToFirst() ? fromCursor(c) : null; }
    }

    /**
     * Ids of 0 or less return false without touching the table; true only when exactly one row was
     * removed.
     */
    boolean delete(long id) { return id > 0 && getWritableDatabase().delete("reminders", "id=?", new String[]{String.valueOf(id)}) == 1; }

    List<Reminder> activeScheduled() {
        List<Reminder> out = new ArrayList<>();
        // trigger_at 0 marks a reminder without a time, so untimed rows are left out and the
        // earliest trigger comes first.
        try (Cursor c = getReadableDatabase().query("reminders", null, "active=1 AND trigger_at>0", null, null, null, "trigger_at ASC")) {
            while (c.moveToNext()) out.add(fromCursor(c));
        }
        return out;
    }

    List<Reminder> allActive() {
        List<Reminder> out = new ArrayList<>();
        // One-time reminders sort before recurring ones; within each group timed rows come before
        // untimed, then by trigger time.
        try (Cursor c = getReadableDatabase().query("reminders", null, "active=1", null, null, null, "CASE WHEN recurrence_type='none' THEN 0 ELSE 1 END, CASE WHEN trigger_at=0 THEN 1 ELSE 0 END, trigger_at ASC")) {
            while (c.moveToNext()) out.add(fromCursor(c));
        }
        return out;
    }

    JSONArray exportJson() throws JSONException {
        JSONArray out = new JSONArray();
        // Every row is exported, inactive ones included, with the same column names
        // replaceFromJson reads back.
        try (Cursor c = getReadableDatabase().query("reminders", null, null, null, null, null, "id ASC")) {
            while (c.moveToNext()) out.put(new JSONObject()
                .put("id", c.getLong(c.getColumnIndexOrThrow("id")))
                .put("text", c.getString(c.getColumnIndexOrThrow("text")))
                .put("display_when", c.getString(c.getColumnIndexOrThrow("display_when")))
                .put("trigger_at", c.getLong(c.getColumnIndexOrThrow("trigger_at")))
                .put("recurrence_type", c.getString(c.getColumnIndexOrThrow("recurrence_type")))
                .put("recurrence_data", c.getString(c.getColumnIndexOrThrow("recurrence_data")))
                .put("active", c.getInt(c.getColumnIndexOrThrow("active")) == 1)
                .put("awaiting_action", c.getInt(c.getColumnIndexOrThrow("awaiting_action")) == 1)
                .put("last_triggered_at", c.getLong(c.getColumnIndexOrThrow("last_triggered_at")))
                .put("repeat_count", c.getInt(c.getColumnIndexOrThrow("repeat_count")))
                .put("created_at", c.getLong(c.getColumnIndexOrThrow("created_at"))));
        }
        return out;
    }

    void replaceFromJson(JSONArray values) throws JSONException {
        // All-or-nothing: the table is emptied and refilled inside one transaction, and a missing
        // key, a bad value or a failed insert throws before setTransactionSuccessful, so
        // endTransaction rolls back and the old rows remain.
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            db.delete("reminders", null, null);
            for (int i = 0; i < values.length(); i++) {
                JSONObject j = values.getJSONObject(i); ContentValues v = new ContentValues();
                // Exported ids are written back explicitly; a duplicate id makes insertOrThrow
                // throw, which also rolls back. repeat_count is optional and defaults to 0.
                v.put("id", j.getLong("id")); v.put("text", j.getString("text")); v.put("display_when", j.getString("display_when")); v.put("trigger_at", j.getLong("trigger_at")); v.put("recurrence_type", j.getString("recurrence_type")); v.put("recurrence_data", j.getString("recurrence_data")); v.put("active", j.getBoolean("active") ? 1 : 0); v.put("awaiting_action", j.getBoolean("awaiting_action") ? 1 : 0); v.put("last_triggered_at", j.getLong("last_triggered_at")); v.put("repeat_count", j.optInt("repeat_count", 0)); v.put("created_at", j.getLong("created_at"));
                db.insertOrThrow("reminders", null, v);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    List<Reminder> contextualActive() {
        List<Reminder> out = new ArrayList<>();
        // Context reminders come back in creation order.
        try (Cursor c = getReadableDatabase().query("reminders", null, "active=1 AND recurrence_type='context'", null, null, null, "created_at ASC")) {
            while (c.moveToNext()) out.add(fromCursor(c));
        }
        return out;
    }

    void updateNext(long id, long triggerAt, String label) {
        // Only the time and its label change; active and awaiting state are left as they are.
        ContentValues v = new ContentValues(); v.put("trigger_at", triggerAt); v.put("display_when", label);
        getWritableDatabase().update("reminders", v, "id=?", new String[]{String.valueOf(id)});
    }

    void markTriggered(long id) {
        // Any pending repeat alarm is cancelled first, then a new cycle starts at count 0 with
        // epoch now, so repeat alarms carrying an earlier epoch no longer pass claimRepeat.
        ReminderRepeats.cancel(appContext, id);
        ContentValues v = new ContentValues();
        v.put("repeat_count", 0);
        v.put("awaiting_action", 1);
        v.put("last_triggered_at", System.currentTimeMillis());
        getWritableDatabase().update("reminders", v, "id=?", new String[]{String.valueOf(id)});
    }

    void snooze(long id, long triggerAt, String label) {
        ReminderRepeats.cancel(appContext, id);
        ContentValues v = new ContentValues(); v.put("trigger_at", triggerAt); v.put("display_when", label);
        // last_triggered_at 0 ends the cycle: ReminderRepeatPolicy.eligible refuses epoch 0, and a
        // stale repeat alarm's positive epoch cannot match it in claimRepeat.
        v.put("active", 1); v.put("awaiting_action", 0); v.put("last_triggered_at", 0);
        getWritableDatabase().update("reminders", v, "id=?", new String[]{String.valueOf(id)});
    }

    void acknowledge(Reminder reminder) {
        ReminderRepeats.cancel(appContext, reminder.id);
        ContentValues v = new ContentValues();
        v.put("awaiting_action", 0);
        // Only one-time reminders are deactivated; recurring ones stay active for their next
        // occurrence.
        if (!reminder.isRecurring()) v.put("active", 0);
        getWritableDatabase().update("reminders", v, "id=?", new String[]{String.valueOf(reminder.id)});
    }

    List<Reminder> awaitingAction() {
        List<Reminder> out = new ArrayList<>();
        // Most recently triggered first.
        try (Cursor c = getReadableDatabase().query("reminders", null, "active=1 AND awaiting_action=1", null, null, null, "last_triggered_at DESC")) {
            while (c.moveToNext()) out.add(fromCursor(c));
        }
        return out;
    }

    void markCompleted(long id) {
        ReminderRepeats.cancel(appContext, id);
        ContentValues v = new ContentValues();
        // Deactivates even recurring reminders, unlike acknowledge.
        v.put("active", 0); v.put("awaiting_action", 0);
        getWritableDatabase().update("reminders", v, "id=?", new String[]{String.valueOf(id)});
    }

    int repeatCount(long id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT repeat_count FROM reminders WHERE id=?", new String[]{String.valueOf(id)})) {
            // A missing row reports LIMIT, so a caller treats the repeats as used up.
            return c.moveToFirst() ? c.getInt(0) : ReminderRepeatPolicy.LIMIT;
        }
    }

    boolean claimRepeat(long id, long epoch, int count) {
        // Counts outside 0 to LIMIT-1 are refused before any write.
        if (count < 0 || count >= ReminderRepeatPolicy.LIMIT) return false;
        ContentValues v = new ContentValues(); v.put("repeat_count", count + 1);
        // Compare-and-set: the row changes only if it is still active, awaiting action, in the
        // same epoch and at the same count. Example: two deliveries with count 0; the first sets
        // repeat_count to 1 and returns true, the second finds 1 instead of 0 and returns false.
        return getWritableDatabase().update("reminders", v,
            "id=? AND active=1 AND awaiting_action=1 AND last_triggered_at=? AND repeat_count=?",
            new String[]{String.valueOf(id), String.valueOf(epoch), String.valueOf(count)}) == 1;
    }

    int countForToday() {
        Calendar c = Calendar.getInstance();
        // Today's window runs from local midnight to the next midnight, half-open; Calendar.add
        // moves by a calendar day, so a day of 23 or 25 hours still ends at midnight.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) c.clone(); end.add(Calendar.DATE, 1);
        // Same filter as forToday, so the count equals that list's size for the same moment: every
        // awaiting row, rows timed today and every untimed row.
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT COUNT(*) FROM reminders WHERE active=1 AND (awaiting_action=1 OR (trigger_at>=? AND trigger_at<?) OR trigger_at=0)",
            new String[]{String.valueOf(c.getTimeInMillis()), String.valueOf(end.getTimeInMillis())})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    List<Reminder> forToday() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone(); end.add(Calendar.DATE, 1);
        List<Reminder> out = new ArrayList<>();
        // Awaiting rows first, then timed before untimed, then by time.
        try (Cursor c = getReadableDatabase().query("reminders", null,
                "active=1 AND (awaiting_action=1 OR (trigger_at>=? AND trigger_at<?) OR trigger_at=0)",
                new String[]{String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis())},
                null, null, "awaiting_action DESC, CASE WHEN trigger_at=0 THEN 1 ELSE 0 END, trigger_at ASC")) {
            while (c.moveToNext()) out.add(fromCursor(c));
        }
        return out;
    }

    /**
     * Reminders scheduled for today or triggered today, whether still active or not,
     * plus active reminders without a time.
     */
    List<Reminder> forTodayOverview() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone(); end.add(Calendar.DATE, 1);
        List<Reminder> out = new ArrayList<>();
        // Four placeholders, two per range, so start and end are each passed twice.
        String[] args = {String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis()),
            String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis())};
        // Inactive rows are included here, unlike forToday; a row awaiting action from an earlier
        // day shows only if its trigger or last trigger falls today.
        try (Cursor c = getReadableDatabase().query("reminders", null,
            "(trigger_at>=? AND trigger_at<?) OR (last_triggered_at>=? AND last_triggered_at<?) OR (trigger_at=0 AND active=1)",
            args, null, null,
            "awaiting_action DESC, active DESC, CASE WHEN trigger_at=0 THEN 1 ELSE 0 END, trigger_at ASC")) {
            while (c.moveToNext()) out.add(fromCursor(c));
        }
        return out;
    }

    /**
     * Columns are looked up by name, so their order after ALTER TABLE does not matter;
     * repeat_count is not read and comes from repeatCount instead.
     */
    private Reminder fromCursor(Cursor c) {
        return new Reminder(c.getLong(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("text")),
            c.getString(c.getColumnIndexOrThrow("display_when")), c.getLong(c.getColumnIndexOrThrow("trigger_at")),
            c.getString(c.getColumnIndexOrThrow("recurrence_type")), c.getString(c.getColumnIndexOrThrow("recurrence_data")),
            c.getInt(c.getColumnIndexOrThrow("active")) == 1, c.getInt(c.getColumnIndexOrThrow("awaiting_action")) == 1,
            c.getLong(c.getColumnIndexOrThrow("last_triggered_at")),
            c.getLong(c.getColumnIndexOrThrow("created_at")));
    }
}
