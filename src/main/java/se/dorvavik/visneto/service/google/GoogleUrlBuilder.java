/*
 * Builds the OAuth device-flow and Calendar API URLs as strings, reading the base URLs and client
 * credentials from Configuration's properties each time a URL is built. The OAuth URLs share
 * oauth, which adds client_id, and both token URLs add client_secret and a grant_type. The
 * Calendar URLs share calendar and add ids with appendPath, which percent-encodes each id so that
 * it stays a single path segment.
 */
package se.dorvavik.visneto.service.google;

import android.net.Uri;

import org.joda.time.Interval;

import se.dorvavik.visneto.common.Configuration;

/**
 * URLs of the OAuth device flow and the Calendar API. The base URLs, client id and client secret
 * come from config.properties.
 */
public class GoogleUrlBuilder
{
  private static final String DEVICE_GRANT_TYPE = "http://oauth.net/grant_type/device/1.0";
  private static final String SCOPE = "https://www.googleapis.com/auth/calendar";

  private static String value(String key)
  {
    return Configuration.getProps().getProperty(key);
  }

  private static Uri.Builder oauth(String path)
  {
    // Base and path are joined as plain text: a base ending in /o with the path /token gives
    // .../o/token, and client_id follows as the first query parameter.
    return Uri.parse(value("google.oauth.url") + path).buildUpon()
        .appendQueryParameter("client_id", value("google.client.id"));
  }

  private static Uri.Builder calendar(String path)
  {
    return Uri.parse(value("google.calendar.url") + path).buildUpon();
  }

  public static String getVerificationUrl()
  {
    return oauth("/device/code").appendQueryParameter("scope", SCOPE).toString();
  }

  public static String getCreateTokenUrl(String deviceCode)
  {
    // Only the code parameter and the grant type set this apart from getRefreshTokenUrl below.
    return oauth("/token")
        .appendQueryParameter("client_secret", value("google.client.secret"))
        .appendQueryParameter("code", deviceCode)
        .appendQueryParameter("grant_type", DEVICE_GRANT_TYPE).toString();
  }

  public static String getRefreshTokenUrl(String refreshToken)
  {
    return oauth("/token")
        .appendQueryParameter("client_secret", value("google.client.secret"))
        .appendQueryParameter("refresh_token", refreshToken)
        .appendQueryParameter("grant_type", "refresh_token").toString();
  }

  public static String getCalendarListUrl()
  {
    return calendar("/users/me/calendarList").toString();
  }

  public static String getAppointmentsUrl(String calendarId, Interval interval)
  {
    // The interval's ends are written as Joda ISO-8601 strings with their offset.
    // singleEvents=true expands recurring events into single ones, which ordering by startTime
    // needs.
    return calendar("/calendars").appendPath(calendarId).appendPath("events")
        .appendQueryParameter("timeMin", interval.getStart().toString())
        .appendQueryParameter("timeMax", interval.getEnd().toString())
        .appendQueryParameter("singleEvents", "true")
        .appendQueryParameter("orderBy", "startTime").toString();
  }

  public static String getInsertEventUrl(String calendarId)
  {
    return calendar("/calendars").appendPath(calendarId).appendPath("events").toString();
  }

  public static String getEventUrl(String calendarId, String eventId)
  {
    return calendar("/calendars").appendPath(calendarId).appendPath("events").appendPath(eventId).toString();
  }

  public static String getDeleteEventUrl(String calendarId, String eventId)
  {
    // Same URL as getEventUrl, with no parameter added.
    return getEventUrl(calendarId, eventId);
  }

  public static String getFreeBusyUrl()
  {
    return calendar("/freeBusy").toString();
  }
}
