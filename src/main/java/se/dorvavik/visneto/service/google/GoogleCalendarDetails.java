package se.dorvavik.visneto.service.google;

import org.json.JSONObject;

/**
 * A calendar of the signed-in Google account: its id and its name, which the calendar list shows.
 */
public class GoogleCalendarDetails
{
  private final String id;
  private final String name;

  public GoogleCalendarDetails(String id, String name)
  {
    this.id = id;
    this.name = name;
  }

  public static GoogleCalendarDetails fromJsonReceived(JSONObject json)
  {
    return new GoogleCalendarDetails(json.optString("id"), json.optString("summary"));
  }

  public boolean isValid()
  {
    return !id.isEmpty() && !name.isEmpty();
  }

  public String getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
