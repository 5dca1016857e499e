/*
 * Callback pair for EWSCalendarService's asynchronous room name lookup.
 */
package se.dorvavik.visneto.service.ews;

public interface EWSRoomNameResultListener
{
  public void roomNameRetrieved(String roomName);
  public void roomNameNotRetrieved(Exception exception);
}
