/*
 * Single-method callback that receives a calendar id string.
 */
package se.dorvavik.visneto.service.google;

public interface CalendarSelectedListener
{
  void onCalendarSelected(String calendarId);
}
