/*
 * Keeps loans in one SQLite table. It turns rows into Loan objects for listing, and it dumps or
 * replaces the whole table as JSON. Creation and update times come from the system clock, except
 * on restore, where the JSON values are kept. The status literals in its queries must stay equal
 * to the Loan constants.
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

final class LoanDatabase extends SQLiteOpenHelper {
    LoanDatabase(Context context) {
        super(context, "selnorel_loans.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE loans ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "direction TEXT NOT NULL,"
                + "description TEXT NOT NULL,"
                + "status TEXT NOT NULL,"
                + "reminder_id INTEGER NOT NULL DEFAULT 0,"
                + "created_at INTEGER NOT NULL,"
                + "updated_at INTEGER NOT NULL)");
        // This index on status and creation time serves the status filters in the pending queries.
        db.execSQL("CREATE INDEX idx_loans_status ON loans(status, created_at)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    long insert(Loan loan) {
        long time = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("direction", loan.direction);
        values.put("description", loan.description);
        values.put("status", loan.status);
        values.put("reminder_id", loan.reminderId);
        values.put("created_at", time);
        values.put("updated_at", time);

        loan.createdAt = time;
        // insertOrThrow throws on failure instead of returning -1. The caller's Loan is updated in
        // place with its new id and creation time, and updated_at starts out equal to created_at.
        loan.id = getWritableDatabase().insertOrThrow("loans", null, values);
        return loan.id;
    }

    void setReminderId(long loanId, long reminderId) {
        ContentValues values = new ContentValues();
        values.put("reminder_id", reminderId);
        values.put("updated_at", System.currentTimeMillis());
        // The count of updated rows is ignored, so an unknown loanId changes nothing and raises no
        // error. updateStatus behaves the same way.
        getWritableDatabase().update("loans", values, "id=?", new String[]{String.valueOf(loanId)});
    }

    void updateStatus(long loanId, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("loans", values, "id=?", new String[]{String.valueOf(loanId)});
    }

    List<Loan> all() {
        List<Loan> loans = new ArrayList<>();
        // direction DESC puts "lent" before "borrowed" because it sorts later. Within each
        // direction, pending statuses (rank 0) come before finished ones, then the newest come
        // first. For example, a pending borrowed loan comes after every lent loan, finished ones
        // included.
        String order = "direction DESC, CASE WHEN status='RECLAMAR' OR status='RECLAMADO' OR status='ENTREGAR' THEN 0 ELSE 1 END, created_at DESC";
        try (Cursor cursor = getReadableDatabase().query(
                "loans", null, null, null, null, null, order)) {
            while (cursor.moveToNext()) {
                loans.add(fromCursor(cursor));
            }
        }
        return loans;
    }

    int pendingCount() {
        return countPending();
    }

    JSONArray exportJson() throws JSONException {
        JSONArray array = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query(
                "loans", null, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("id", cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                item.put("direction", cursor.getString(cursor.getColumnIndexOrThrow("direction")));
                item.put("description", cursor.getString(cursor.getColumnIndexOrThrow("description")));
                item.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
                item.put("reminder_id", cursor.getLong(cursor.getColumnIndexOrThrow("reminder_id")));
                item.put("created_at", cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
                item.put("updated_at", cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")));
                array.put(item);
            }
        }
        return array;
    }

    void replaceFromJson(JSONArray loans) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and all inserts share one transaction. If an item lacks a required key or an
        // insert fails, the exception skips setTransactionSuccessful, and endTransaction rolls
        // everything back, leaving the old rows in place.
        db.beginTransaction();
        try {
            db.delete("loans", null, null);
            for (int index = 0; index < loans.length(); index++) {
                JSONObject item = loans.getJSONObject(index);
                ContentValues values = new ContentValues();
                // Ids are taken from the JSON rather than assigned anew. A duplicate id makes
                // insertOrThrow fail, and the whole restore rolls back.
                values.put("id", item.getLong("id"));
                values.put("direction", item.getString("direction"));
                values.put("description", item.getString("description"));
                values.put("status", item.getString("status"));
                values.put("reminder_id", item.getLong("reminder_id"));
                values.put("created_at", item.getLong("created_at"));
                // An item without updated_at takes its created_at value.
                values.put("updated_at", item.optLong("updated_at", item.getLong("created_at")));
                db.insertOrThrow("loans", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    boolean delete(long loanId) {
        // Returns true only when the id is positive and exactly one row was removed. An id of 0 or
        // less never reaches the database.
        return loanId > 0
                && getWritableDatabase().delete("loans", "id=?", new String[]{String.valueOf(loanId)}) == 1;
    }

    private int countPending() {
        // Counts rows in RECLAMAR, RECLAMADO or ENTREGAR. On an empty table, COUNT(*) gives 0.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM loans WHERE status='RECLAMAR' OR status='RECLAMADO' OR status='ENTREGAR'",
                null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private Loan fromCursor(Cursor cursor) {
        // updated_at is not read here; only the export uses it.
        return new Loan(
                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("direction")),
                cursor.getString(cursor.getColumnIndexOrThrow("description")),
                cursor.getString(cursor.getColumnIndexOrThrow("status")),
                cursor.getLong(cursor.getColumnIndexOrThrow("reminder_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
        );
    }
}
