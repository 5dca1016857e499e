/*
 * Keeps the Google token, the chosen calendar and the display name in the default shared
 * preferences, with an empty string for any key not yet written. The token spans two keys, the
 * JSON from toStore and the refresh token, and getToken joins them again through
 * GoogleToken.fromStore. Every write uses commit, so the value is on storage before the method
 * returns.
 */
package se.dorvavik.visneto.service.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.dorvavik.visneto.common.Settings;

/**
 * Google settings live in the default SharedPreferences. The refresh token has a key of its own,
 * so that it can be exported and imported with the other settings.
 */
public class GoogleStore
{
  private final Context context;

  public GoogleStore(Context context)
  {
    this.context = context;
  }

  /**
   * Looked up on each call instead of kept in a field, so the context is the only state.
   */
  private SharedPreferences preferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  public GoogleToken getToken()
  {
    return GoogleToken.fromStore(preferences().getString(Settings.GOOGLE_TOKEN, ""),
        preferences().getString(Settings.GOOGLE_REFRESH_TOKEN, ""));
  }

  public void storeToken(GoogleToken token)
  {
    preferences().edit()
        .putString(Settings.GOOGLE_TOKEN, token.toStore())
        .putString(Settings.GOOGLE_REFRESH_TOKEN, token.getRefreshToken())
        .commit();
  }

  public GoogleCalendarDetails getCalendarDetails()
  {
    // Unset keys give an empty id and name, which GoogleCalendarDetails.isValid reports as not
    // valid.
    return new GoogleCalendarDetails(preferences().getString(Settings.GOOGLE_CALENDAR_ID, ""),
        preferences().getString(Settings.GOOGLE_CALENDAR_NAME, ""));
  }

  public void storeCalendarDetails(GoogleCalendarDetails details)
  {
    preferences().edit()
        .putString(Settings.GOOGLE_CALENDAR_ID, details.getId())
        .putString(Settings.GOOGLE_CALENDAR_NAME, details.getName())
        .commit();
  }

  public String getDisplayName()
  {
    return preferences().getString(Settings.GOOGLE_DISPLAY_NAME, "");
  }

  public void storeDisplayName(String displayName)
  {
    preferences().edit().putString(Settings.GOOGLE_DISPLAY_NAME, displayName).commit();
  }
}
