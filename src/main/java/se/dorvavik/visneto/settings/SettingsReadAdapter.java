/*
 * Read side that supplies stored values, the version name, calendar selection, labels and string
 * arrays.
 */
package se.dorvavik.visneto.settings;

public interface SettingsReadAdapter {

    String read(String key);

    String getVersionName();

    boolean isCalendarSelected(int id);

    String getLabel(int id);

    String[] getStringArray(int id);
}
