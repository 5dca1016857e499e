/*
 * Callback for a calendar list request: the calendars, or a failure message.
 */
package se.dorvavik.visneto.service.google;

import java.util.List;

public interface GoogleCalendarListListener
{
  void success(List<GoogleCalendarDetails> details);
  void failed(String message);
}
