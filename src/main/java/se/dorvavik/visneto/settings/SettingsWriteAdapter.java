/*
 * Single-method sink through which both managers store one setting by key.
 */
package se.dorvavik.visneto.settings;

public interface SettingsWriteAdapter {

    void write(String key, Object value);
}
