/*
 * Keeps the Graph sign-in state in the app's default shared preferences: tokens, calendar id and
 * name, display name, and the optional advanced app settings. Each setter opens its own editor and
 * commits synchronously, so the value is saved when the call returns. GraphMenuFragment also reads
 * several of these keys directly, so the key names in both places must match.
 */
package se.dorvavik.visneto.service.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GraphStore {

    private Context context;

    /**
     * Static, so the read in getToken is serialized across every GraphStore instance, not just
     * this one.
     */
    private static Object lockObject = new Object();

    public GraphStore(Context context) {
        this.context = context;
    }

    /**
     * Missing keys read as empty strings, so a token that was never saved gives a GraphToken whose
     * isValid is false and whose isExpired is true.
     */
    public GraphToken getToken() {
        synchronized (lockObject) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String accessToken = preferences.getString("graph_access_token", "");
            String refreshToken = preferences.getString("graph_refresh_token", "");
            return new GraphToken(accessToken, refreshToken);
        }
    }

    /**
     * False when the flag is absent, including right after removeAdvancedIdentification.
     */
    public boolean isAdvancedIdentification() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean advancedAuthentication = preferences.getBoolean("graph_advanced_identification_app", false);
        return advancedAuthentication;
    }

    /**
     * Both tokens go into one editor and one commit, so they are applied together.
     */
    public void storeToken(GraphToken token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("graph_access_token", token.getAccessToken()).
                putString("graph_refresh_token", token.getRefreshToken());
        editor.commit();
    }

    /**
     * Fields that were never saved come back as empty strings, not null.
     */
    public GraphCalendar getCalendarDetails() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = preferences.getString("graph_calendar_name", "");
        String id = preferences.getString("graph_calendar_id", "");
        return new GraphCalendar(id, name);
    }

    /**
     * Name and id are written together; the id key is the one GraphMenuFragment shows as the
     * calendar address.
     */
    public void storeCalendarDetails(GraphCalendar calendar) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("graph_calendar_name", calendar.getName()).
                putString("graph_calendar_id", calendar.getId());
        editor.commit();
    }

    public String getDisplayName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("graph_display_name", "");
    }

    public void storeDisplayName(String displayName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("graph_display_name", displayName);
        editor.commit();
    }

    /**
     * Takes a boxed Boolean, so a null argument fails when putBoolean unboxes it.
     */
    public void storeAdvancedIdentificationAppCheckbox(Boolean advancedIdentificationAppCheckbox) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("graph_advanced_identification_app", advancedIdentificationAppCheckbox);
        editor.commit();
    }

    public void storeAdvancedIdentificationAppId(String advancedIdentificationAppId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("graph_advanced_identification_app_id", advancedIdentificationAppId);
        editor.commit();
    }

    public void storeAdvancedIdentificationAppSecret(String advancedIdentificationAppSecret) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("graph_advanced_identification_app_secret", advancedIdentificationAppSecret);
        editor.commit();
    }

    public void storeAdvancedIdentificationAppScope(String advancedIdentificationAppScope) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("graph_advanced_identification_app_scope", advancedIdentificationAppScope);
        editor.commit();
    }

    /**
     * Clears all four advanced keys in one commit; the next time the fragment opens, its fields
     * show the Configuration defaults.
     */
    public void removeAdvancedIdentification() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("graph_advanced_identification_app");
        editor.remove("graph_advanced_identification_app_id");
        editor.remove("graph_advanced_identification_app_secret");
        editor.remove("graph_advanced_identification_app_scope");
        editor.commit();
    }

    /**
     * The same stored name that getCalendarDetails returns, without the id.
     */
    public String getCalendarName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("graph_calendar_name", "");
    }

}
