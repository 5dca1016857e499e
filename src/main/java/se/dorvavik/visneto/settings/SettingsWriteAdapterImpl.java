/*
 * Stores one setting in SharedPreferences, choosing the putter from the value's runtime type and
 * committing synchronously on each call.
 */
package se.dorvavik.visneto.settings;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsWriteAdapterImpl implements SettingsWriteAdapter {

    private SharedPreferences prefs;
    public SettingsWriteAdapterImpl(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void write(String key, Object value) {
        // Any other type, including null, Long and Double, is silently ignored; JSON objects and
        // arrays are stored as their string text. Each branch opens and commits its own editor.
        if (value instanceof String) {
            prefs.edit().putString(key, (String) value).commit();
        }
        if (value instanceof Boolean) {
            prefs.edit().putBoolean(key, (Boolean) value).commit();
        }
        if (value instanceof Integer) {
            prefs.edit().putInt(key, (Integer) value).commit();
        }
        if (value instanceof JSONObject) {
            prefs.edit().putString(key, value.toString()).commit();
        }
        if (value instanceof JSONArray) {
            prefs.edit().putString(key, value.toString()).commit();
        }
    }
}
