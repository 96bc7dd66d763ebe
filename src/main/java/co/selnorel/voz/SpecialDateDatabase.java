/*
 * Stores special dates in one SQLite table and converts rows to and from SpecialDate objects and
 * JSON. insert stamps the creation time and writes the generated id back into the passed object,
 * and setReminderId later attaches a reminder to that row by id. allUpcoming loads every row and
 * orders it by next occurrence, while exportJson and replaceFromJson form a full backup and
 * restore pair that use the same column keys.
 */
package co.selnorel.voz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SpecialDateDatabase extends SQLiteOpenHelper {
    SpecialDateDatabase(Context context) {
        super(context, "selnorel_special_dates.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // event_year 0 stands for no year given, annual holds 1 or 0 for the boolean, and
        // created_at is epoch milliseconds set by insert or restored from JSON.
        db.execSQL("CREATE TABLE special_dates ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT NOT NULL,"
                + "day INTEGER NOT NULL,"
                + "month INTEGER NOT NULL,"
                + "event_year INTEGER NOT NULL DEFAULT 0,"
                + "annual INTEGER NOT NULL DEFAULT 1,"
                + "advance_days INTEGER NOT NULL DEFAULT 0,"
                + "reminder_id INTEGER NOT NULL DEFAULT 0,"
                + "created_at INTEGER NOT NULL"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    long insert(SpecialDate date) {
        ContentValues values = new ContentValues();
        values.put("title", date.title);
        values.put("day", date.day);
        values.put("month", date.month);
        values.put("event_year", date.year);
        values.put("annual", date.annual ? 1 : 0);
        values.put("advance_days", date.advanceDays);
        values.put("reminder_id", date.reminderId);
        long now = System.currentTimeMillis();
        values.put("created_at", now);
        // The same timestamp goes to the row and to the object, so the caller's SpecialDate
        // matches what was stored without reading it back; insertOrThrow throws SQLException
        // instead of returning -1, so id is only assigned on success.
        date.createdAt = now;
        date.id = getWritableDatabase().insertOrThrow("special_dates", null, values);
        return date.id;
    }

    /**
     * Updates only the row with this id; an unknown id changes nothing and reports no error.
     */
    void setReminderId(long id, long reminderId) {
        ContentValues values = new ContentValues();
        values.put("reminder_id", reminderId);
        getWritableDatabase().update("special_dates", values, "id=?",
                new String[]{String.valueOf(id)});
    }

    List<SpecialDate> allUpcoming() {
        List<SpecialDate> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("special_dates", null, null, null, null,
                null, null)) {
            while (cursor.moveToNext()) result.add(fromCursor(cursor));
        }
        // A single now is taken for all rows so every comparison uses the same reference time and
        // the order stays consistent while sorting; the earliest next occurrence comes first.
        long now = System.currentTimeMillis();
        result.sort(Comparator.comparingLong(date -> date.nextEventMillis(now)));
        return result;
    }

    int count() {
        return countItems();
    }

    JSONArray exportJson() throws JSONException {
        JSONArray array = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query("special_dates", null, null, null, null,
                null, "id ASC")) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("id", cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                item.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
                item.put("day", cursor.getInt(cursor.getColumnIndexOrThrow("day")));
                item.put("month", cursor.getInt(cursor.getColumnIndexOrThrow("month")));
                item.put("event_year", cursor.getInt(cursor.getColumnIndexOrThrow("event_year")));
                item.put("annual", cursor.getInt(cursor.getColumnIndexOrThrow("annual")) == 1);
                item.put("advance_days", cursor.getInt(cursor.getColumnIndexOrThrow("advance_days")));
                item.put("reminder_id", cursor.getLong(cursor.getColumnIndexOrThrow("reminder_id")));
                item.put("created_at", cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
                array.put(item);
            }
        }
        return array;
    }

    /**
     * Replaces the whole table with the array's items, keeping their ids. An item missing a key or
     * holding a wrong type throws JSONException, and a duplicate id makes insertOrThrow throw;
     * either way setTransactionSuccessful is skipped, endTransaction rolls back, the delete is
     * undone and the earlier rows remain. An empty array leaves the table empty.
     */
    void replaceFromJson(JSONArray array) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("special_dates", null, null);
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                ContentValues values = new ContentValues();
                values.put("id", item.getLong("id"));
                values.put("title", item.getString("title"));
                values.put("day", item.getInt("day"));
                values.put("month", item.getInt("month"));
                values.put("event_year", item.getInt("event_year"));
                values.put("annual", item.getBoolean("annual") ? 1 : 0);
                values.put("advance_days", item.getInt("advance_days"));
                values.put("reminder_id", item.getLong("reminder_id"));
                values.put("created_at", item.getLong("created_at"));
                db.insertOrThrow("special_dates", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Ids below 1 return false without opening the database; otherwise the result is true only
     * when exactly one row was removed.
     */
    boolean delete(long id) {
        return id > 0 && getWritableDatabase().delete("special_dates", "id=?",
                new String[]{String.valueOf(id)}) == 1;
    }

    private int countItems() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM special_dates", null)) {
            // Falls back to 0 if the cursor holds no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Columns are read by name, so their order in the query does not matter; annual maps to true
     * only for the value 1.
     */
    private SpecialDate fromCursor(Cursor cursor) {
        return new SpecialDate(
                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("title")),
                cursor.getInt(cursor.getColumnIndexOrThrow("day")),
                cursor.getInt(cursor.getColumnIndexOrThrow("month")),
                cursor.getInt(cursor.getColumnIndexOrThrow("event_year")),
                cursor.getInt(cursor.getColumnIndexOrThrow("annual")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("advance_days")),
                cursor.getLong(cursor.getColumnIndexOrThrow("reminder_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
    }
}
