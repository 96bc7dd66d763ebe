/*
 * Stores health items in one SQLite table and supports inserting, listing, counting, deleting, and
 * full export and replacement as JSON for backups. The JSON keys match the required field list
 * DataBackupManager checks on restore. Ids are written explicitly on replace, so references to
 * them survive a round trip.
 */
package co.selnorel.voz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HealthDatabase extends SQLiteOpenHelper {
    HealthDatabase(Context context) {
        // Uses database file selnorel_health.db at schema version 1.
        super(context, "selnorel_health.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // reminder_id defaults to 0 when no value is given. created_at holds the epoch
        // milliseconds set by insert.
        db.execSQL("CREATE TABLE health_items (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "item_type TEXT NOT NULL,description TEXT NOT NULL,schedule TEXT NOT NULL,"
                + "reminder_id INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL)");
        // Covers the same columns that all() sorts by.
        db.execSQL("CREATE INDEX idx_health_type ON health_items(item_type, created_at)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    /**
     * Writes the generated id and creation time back into the passed item. insertOrThrow raises an
     * SQLException instead of returning -1.
     */
    long insert(HealthItem item) {
        ContentValues values = new ContentValues();
        values.put("item_type", item.type);
        values.put("description", item.description);
        values.put("schedule", item.schedule);
        values.put("reminder_id", item.reminderId);
        long now = System.currentTimeMillis();
        values.put("created_at", now);
        item.createdAt = now;
        item.id = getWritableDatabase().insertOrThrow("health_items", null, values);
        return item.id;
    }

    /**
     * "medication" sorts after "appointment", so DESC lists medications first, each group newest
     * first.
     */
    List<HealthItem> all() {
        List<HealthItem> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("health_items", null, null, null, null,
                null, "item_type DESC, created_at DESC")) {
            while (cursor.moveToNext()) {
                items.add(new HealthItem(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("item_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("description")),
                        cursor.getString(cursor.getColumnIndexOrThrow("schedule")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("reminder_id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
                ));
            }
        }
        return items;
    }

    int count() {
        return countItems();
    }

    /**
     * Ordered by id so the exported array is stable across exports.
     */
    JSONArray exportJson() throws JSONException {
        JSONArray items = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query("health_items", null, null, null, null,
                null, "id ASC")) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("id", cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                item.put("item_type", cursor.getString(cursor.getColumnIndexOrThrow("item_type")));
                item.put("description", cursor.getString(cursor.getColumnIndexOrThrow("description")));
                item.put("schedule", cursor.getString(cursor.getColumnIndexOrThrow("schedule")));
                item.put("reminder_id", cursor.getLong(cursor.getColumnIndexOrThrow("reminder_id")));
                item.put("created_at", cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
                items.put(item);
            }
        }
        return items;
    }

    /**
     * Runs in one transaction: it deletes every row, then inserts rows with their original ids. If
     * any row lacks a field or repeats an id, the exception skips setTransactionSuccessful and the
     * table is left unchanged. An empty array empties the table.
     */
    void replaceFromJson(JSONArray items) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("health_items", null, null);
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                ContentValues values = new ContentValues();
                values.put("id", item.getLong("id"));
                values.put("item_type", item.getString("item_type"));
                values.put("description", item.getString("description"));
                values.put("schedule", item.getString("schedule"));
                values.put("reminder_id", item.getLong("reminder_id"));
                values.put("created_at", item.getLong("created_at"));
                db.insertOrThrow("health_items", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Non-positive ids return false without touching the database. Otherwise it returns true only
     * when exactly one row was removed.
     */
    boolean delete(long id) {
        return id > 0 && getWritableDatabase().delete("health_items", "id=?",
                new String[]{String.valueOf(id)}) == 1;
    }

    private int countItems() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM health_items", null)) {
            // An empty result yields 0 instead of reading a missing row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
