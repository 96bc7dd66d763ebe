/*
 * Keeps trusted service contacts as one JSON array string under the key items in a private
 * SharedPreferences file. Every save or delete reads the whole list through all, changes it in
 * memory and rewrites the full array with a synchronous commit. all also orders contacts favorites
 * first, then by category, then by name, ignoring case.
 */
package co.selnorel.voz;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServiceContactStore {
    private final SharedPreferences preferences;

    ServiceContactStore(Context context) {
        preferences = context.getSharedPreferences("selnorel_trusted_services", Context.MODE_PRIVATE);
    }

    List<ServiceContact> all() {
        List<ServiceContact> items = new ArrayList<>();
        try {
            // A missing key reads as an empty array, so a first run returns an empty list.
            JSONArray values = new JSONArray(preferences.getString("items", "[]"));
            for (int index = 0; index < values.length(); index++) {
                JSONObject value = values.getJSONObject(index);
                // id, category, name and phone are required, and a missing one aborts the whole
                // read with IllegalStateException; note defaults to empty and favorite to false.
                items.add(new ServiceContact(
                        value.getString("id"),
                        value.getString("category"),
                        value.getString("name"),
                        value.getString("phone"),
                        value.optString("note", ""),
                        value.optBoolean("favorite", false)));
            }
        } catch (JSONException error) {
            throw new IllegalStateException("No se pudieron leer los servicios guardados.", error);
        }
        items.sort((first, second) -> {
            if (first.favorite != second.favorite) {
                return first.favorite ? -1 : 1;
            }
            int category = first.category.compareToIgnoreCase(second.category);
            if (category != 0) {
                return category;
            }
            return first.name.compareToIgnoreCase(second.name);
        });
        return items;
    }

    boolean save(String identifier, String category, String name,
            String phone, String note, boolean favorite) {
        List<ServiceContact> items = all();
        if (identifier != null) {
            // A null identifier makes a new contact with a random UUID; a known identifier
            // replaces that entry, and an unknown one is added under it.
            items.removeIf(item -> item.id.equals(identifier));
        }
        items.add(new ServiceContact(identifier == null ? UUID.randomUUID().toString() : identifier,
                category, name, phone, note, favorite));
        return write(items);
    }

    boolean delete(String identifier) {
        List<ServiceContact> items = all();
        // An unknown identifier changes nothing, but the list is still rewritten.
        items.removeIf(item -> item.id.equals(identifier));
        return write(items);
    }

    private boolean write(List<ServiceContact> items) {
        JSONArray values = new JSONArray();
        try {
            for (ServiceContact item : items) {
                JSONObject value = new JSONObject();
                value.put("id", item.id);
                value.put("category", item.category);
                value.put("name", item.name);
                value.put("phone", item.phone);
                // org.json drops a key whose value is null, so a null note is not stored and reads
                // back as empty.
                value.put("note", item.note);
                value.put("favorite", item.favorite);
                values.put(value);
            }
        } catch (JSONException error) {
            // Storage is left untouched when building the JSON fails.
            return false;
        }
        // commit writes synchronously and returns whether the write succeeded, which save and
        // delete pass on.
        return preferences.edit().putString("items", values.toString()).commit();
    }

    static final class ServiceContact {
        final String id;
        final String category;
        final String name;
        final String phone;
        final String note;
        final boolean favorite;

        ServiceContact(String id, String category, String name, String phone, String note, boolean favorite) {
            this.id = id;
            this.category = category;
            this.name = name;
            this.phone = phone;
            this.note = note;
            this.favorite = favorite;
        }
    }
}
