/*
 * Backs up, restores and erases the app's local data: the four record stores plus three
 * SharedPreferences files. snapshot gathers everything into one JSON payload. exportTo encrypts
 * that payload with BackupCrypto and writes it to a content Uri. restoreFrom reads and decrypts a
 * file, validates it, takes a snapshot of the current data for rollback, and then applies the
 * payload. Every write path goes through apply, including eraseAll, which applies an empty
 * payload. apply first cancels alarms for the existing reminders, then replaces each store and the
 * preferences, and only reschedules once all of that has succeeded.
 */
package co.selnorel.voz;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DataBackupManager {
    /**
     * validate rejects any payload whose version differs from this value, so older and newer
     * backups are both refused.
     */
    private static final int VERSION = 1;
    private static final String FORMAT = "selnorel-encrypted-backup";
    /**
     * The limit is 20 × 1024 × 1024 = 20,971,520 bytes, checked by readLimited on the encrypted
     * bytes before any decryption.
     */
    private static final int MAX_BACKUP_BYTES = 20 * 1024 * 1024;
    /**
     * Only these files are exported and restored; restorePreferences clears each of them even when
     * the payload has no entry for it.
     */
    private static final String[] PREFERENCE_FILES = new String[]{
            "selnorel", "selnorel_contacts", "selnorel_trusted_services"
    };

    private DataBackupManager() {}

    /**
     * Encryption runs before the output Uri is opened, so a crypto failure leaves the destination
     * untouched. The returned text counts rows in the in-memory payload, not in what was written.
     */
    static String exportTo(Context context, Uri uri, char[] password)
            throws IOException, JSONException, GeneralSecurityException {
        JSONObject payload = snapshot(context);
        byte[] encrypted = BackupCrypto.encrypt(payload.toString().getBytes(StandardCharsets.UTF_8), password);
        // "wt" truncates, so a shorter backup written over a longer file leaves no old bytes behind.
        try (OutputStream output = context.getContentResolver().openOutputStream(uri, "wt")) {
            // A null stream from the resolver is reported as an I/O failure rather than
            // dereferenced.
            if (output == null) throw new IOException("No se pudo abrir el archivo de destino.");
            output.write(encrypted);
            output.flush();
        }
        return summary(payload);
    }

    static String restoreFrom(Context context, Uri uri, char[] password)
            throws IOException, JSONException, GeneralSecurityException {
        byte[] encrypted = readLimited(context.getContentResolver(), uri);
        byte[] decrypted = BackupCrypto.decrypt(encrypted, password);
        JSONObject payload = new JSONObject(new String(decrypted, StandardCharsets.UTF_8));
        // Validation runs before the rollback snapshot and before anything is written, so a
        // malformed or incompatible backup leaves all current data as it was.
        validate(payload);

        // The rollback is a full payload of the current data, so the same apply path can restore
        // it if the restore fails partway, for example after some stores were already replaced.
        JSONObject rollback = snapshot(context);
        try {
            apply(context, payload);
        } catch (RuntimeException | JSONException issue) {
            try {
                apply(context, rollback);
            } catch (RuntimeException | JSONException rollbackIssue) {
                // A failed rollback is ignored; the restore error is rethrown below.
            }
            // The caller always sees the original restore error, whether or not the rollback
            // worked.
            throw issue;
        }
        return summary(payload);
    }

    /**
     * Builds the smallest payload that passes validate: matching format, version and package,
     * empty row arrays and an empty preferences object. Applying it empties every store, clears
     * the three preference files and cancels every reminder alarm.
     */
    static void eraseAll(Context context) throws JSONException {
        JSONObject empty = new JSONObject();
        empty.put("format", FORMAT);
        empty.put("version", VERSION);
        empty.put("created_at", System.currentTimeMillis());
        empty.put("package", context.getPackageName());
        empty.put("reminders", new JSONArray());
        empty.put("health", new JSONArray());
        empty.put("loans", new JSONArray());
        empty.put("special_dates", new JSONArray());
        empty.put("preferences", new JSONObject());
        apply(context, empty);
    }

    /**
     * Opens one helper per store and closes all four in finally, even if an export throws. Also
     * serves as the rollback copy in restoreFrom.
     */
    static JSONObject snapshot(Context context) throws JSONException {
        ReminderDatabase reminders = new ReminderDatabase(context);
        HealthDatabase health = new HealthDatabase(context);
        LoanDatabase loans = new LoanDatabase(context);
        SpecialDateDatabase specialDates = new SpecialDateDatabase(context);
        try {
            JSONObject payload = new JSONObject();
            payload.put("format", FORMAT);
            payload.put("version", VERSION);
            payload.put("created_at", System.currentTimeMillis());
            payload.put("package", context.getPackageName());
            payload.put("reminders", reminders.exportJson());
            payload.put("health", health.exportJson());
            payload.put("loans", loans.exportJson());
            payload.put("special_dates", specialDates.exportJson());
            payload.put("preferences", exportPreferences(context));
            return payload;
        } finally {
            reminders.close();
            health.close();
            loans.close();
            specialDates.close();
        }
    }

    /**
     * Validates again because eraseAll and the rollback call this directly. Stores are replaced
     * one after another, so a failure in a later store leaves the earlier ones already replaced.
     */
    private static void apply(Context context, JSONObject payload) throws JSONException {
        validate(payload);
        ReminderDatabase reminders = new ReminderDatabase(context);
        HealthDatabase health = new HealthDatabase(context);
        LoanDatabase loans = new LoanDatabase(context);
        SpecialDateDatabase specialDates = new SpecialDateDatabase(context);
        try {
            // Alarms are cancelled using the ids of the reminders still stored; once
            // replaceFromJson runs, those old ids can no longer be read.
            JSONArray existing = reminders.exportJson();
            for (int i = 0; i < existing.length(); i++) {
                ReminderScheduler.cancel(context, existing.getJSONObject(i).getLong("id"));
            }
            reminders.replaceFromJson(payload.getJSONArray("reminders"));
            health.replaceFromJson(payload.getJSONArray("health"));
            loans.replaceFromJson(payload.getJSONArray("loans"));
            specialDates.replaceFromJson(payload.getJSONArray("special_dates"));
            restorePreferences(context, payload.getJSONObject("preferences"));
        } finally {
            reminders.close();
            health.close();
            loans.close();
            specialDates.close();
        }
        // Runs only after every replacement and the preference commit succeed, and after the
        // helpers are closed; any exception skips rescheduling.
        ReminderScheduler.restoreAll(context);
    }

    /**
     * Only checks shape: format and version must match exactly, package must be a string, each row
     * must have the required non-null fields, and preferences must be an object. For example,
     * version 2 or a health row without schedule throws. Field value types are not checked here.
     */
    private static void validate(JSONObject payload) throws JSONException {
        if (!FORMAT.equals(payload.getString("format")) || payload.getInt("version") != VERSION) {
            throw new JSONException("El formato o la versión del respaldo no es compatible.");
        }
        // The value is discarded; getString throws if package is missing.
        payload.getString("package");
        validateRows(payload.getJSONArray("reminders"), new String[]{
                "id", "text", "display_when", "trigger_at", "recurrence_type", "recurrence_data",
                "active", "awaiting_action", "last_triggered_at", "created_at"
        });
        validateRows(payload.getJSONArray("health"), new String[]{
                "id", "item_type", "description", "schedule", "reminder_id", "created_at"
        });
        validateRows(payload.getJSONArray("loans"), new String[]{
                "id", "direction", "description", "status", "reminder_id", "created_at"
        });
        validateRows(payload.getJSONArray("special_dates"), new String[]{
                "id", "title", "day", "month", "event_year", "annual", "advance_days",
                "reminder_id", "created_at"
        });
        payload.getJSONObject("preferences");
    }

    /**
     * Every element must be a JSON object. An empty array passes. A field that is present but
     * holds JSON null counts as missing.
     */
    private static void validateRows(JSONArray rows, String[] requiredFields) throws JSONException {
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            for (String field : requiredFields) {
                if (!row.has(field) || row.isNull(field)) {
                    throw new JSONException("El respaldo no contiene el campo requerido: " + field);
                }
            }
        }
    }

    /**
     * Produces { fileName: { key: { type, value } } } for each listed file, for example selnorel →
     * hands_free_enabled → {"type":"boolean","value":true}.
     */
    private static JSONObject exportPreferences(Context context) throws JSONException {
        JSONObject files = new JSONObject();
        for (String name : PREFERENCE_FILES) {
            JSONObject values = new JSONObject();
            for (Map.Entry<String, ?> entry : context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    .getAll().entrySet()) {
                values.put(entry.getKey(), encodedPreference(entry.getValue()));
            }
            files.put(name, values);
        }
        return files;
    }

    /**
     * The type tag lets restorePreferences choose the matching editor call, because JSON alone
     * can't tell int from long or float from double.
     */
    private static JSONObject encodedPreference(Object value) throws JSONException {
        JSONObject encoded = new JSONObject();
        if (value instanceof String) {
            encoded.put("type", "string").put("value", value);
        } else if (value instanceof Boolean) {
            encoded.put("type", "boolean").put("value", value);
        } else if (value instanceof Integer) {
            encoded.put("type", "int").put("value", value);
        } else if (value instanceof Long) {
            encoded.put("type", "long").put("value", value);
        } else if (value instanceof Float) {
            // Floats are widened to double for JSON; restore narrows them back, so 0.1f
            // round-trips to the same float.
            encoded.put("type", "float").put("value", ((Float) value).doubleValue());
        } else if (value instanceof Set) {
            encoded.put("type", "strings");
            JSONArray array = new JSONArray();
            for (Object item : (Set<?>) value) {
                // Items that aren't strings are silently dropped from the set.
                if (item instanceof String) array.put(item);
            }
            encoded.put("value", array);
        } else {
            throw new JSONException("Tipo de preferencia no compatible.");
        }
        return encoded;
    }

    /**
     * Each file is cleared and refilled in one editor and committed on its own. An unknown type
     * throws before that file's commit, but earlier files stay committed.
     */
    private static void restorePreferences(Context context, JSONObject files) throws JSONException {
        for (String name : PREFERENCE_FILES) {
            SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit().clear();
            JSONObject values = files.optJSONObject(name);
            if (values != null) {
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject encoded = values.getJSONObject(key);
                    String type = encoded.getString("type");
                    if ("string".equals(type)) editor.putString(key, encoded.getString("value"));
                    else if ("boolean".equals(type)) editor.putBoolean(key, encoded.getBoolean("value"));
                    else if ("int".equals(type)) editor.putInt(key, encoded.getInt("value"));
                    else if ("long".equals(type)) editor.putLong(key, encoded.getLong("value"));
                    else if ("float".equals(type)) editor.putFloat(key, (float) encoded.getDouble("value"));
                    else if ("strings".equals(type)) {
                        JSONArray array = encoded.getJSONArray("value");
                        Set<String> strings = new HashSet<>();
                        for (int index = 0; index < array.length(); index++) strings.add(array.getString(index));
                        editor.putStringSet(key, strings);
                    } else {
                        throw new JSONException("Tipo de preferencia desconocido: " + type);
                    }
                }
            }
            // Hands-free mode always comes back off after a restore or erase, whatever the backup
            // held.
            if ("selnorel".equals(name)) editor.putBoolean(WakeWordService.PREF_ENABLED, false);
            // commit is synchronous; a false result becomes a JSONException so that restoreFrom
            // rolls back.
            if (!editor.commit()) throw new JSONException("No se pudieron restaurar las preferencias.");
        }
    }

    /**
     * Reads in 8192-byte chunks and checks the running total before buffering, so at most
     * 20,971,520 bytes are ever held. One more byte, for example 20,971,521, throws.
     */
    private static byte[] readLimited(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream input = resolver.openInputStream(uri);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("No se pudo abrir el respaldo.");
            byte[] chunk = new byte[8192];
            int total = 0;
            int read;
            while ((read = input.read(chunk)) != -1) {
                total += read;
                if (total > MAX_BACKUP_BYTES) {
                    throw new IOException("El respaldo supera el tamaño permitido.");
                }
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Builds text such as "3 avisos, 1 registros de salud, 0 préstamos y 2 fechas especiales" from
     * the array lengths.
     */
    private static String summary(JSONObject payload) throws JSONException {
        return payload.getJSONArray("reminders").length() + " avisos, "
                + payload.getJSONArray("health").length() + " registros de salud, "
                + payload.getJSONArray("loans").length() + " préstamos y "
                + payload.getJSONArray("special_dates").length() + " fechas especiales";
    }
}
