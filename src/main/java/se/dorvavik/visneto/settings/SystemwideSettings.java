/*
 * Lists the system-wide setting names and maps key strings to them.
 */
package se.dorvavik.visneto.settings;

public enum SystemwideSettings {

    SYSTEMWIDE_ADMIN_POLL_INTERVAL_SECONDS,
    UNKNOWN;

    /**
     * Matching ignores case; a null or unmatched key gives UNKNOWN, never null.
     */
    public static SystemwideSettings of(String key) {
        for (SystemwideSettings setting : SystemwideSettings.values()) {
            if (setting.name().equalsIgnoreCase(key)) {
                return setting;
            }
        }

        return SystemwideSettings.UNKNOWN;
    }

    /**
     * Gives the lower-case name, for example "systemwide_admin_poll_interval_seconds".
     */
    public String key() {
        return name().toLowerCase();
    }
}
