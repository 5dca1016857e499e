/*
 * Adapts the five appointment operations to GoogleApi through withToken. It passes the stored
 * token to api.refreshToken and, once a token comes back, saves it and runs the operation on the
 * calendar id read from the store. Each operation is an anonymous TokenAction: its run forwards
 * the caller's listener to the matching GoogleApi call, and its failed reports a refresh error on
 * that same listener. The service keeps no state besides its two collaborators, so it reads the
 * room name, token and calendar from GoogleStore on every call.
 */
package se.dorvavik.visneto.service.google;

import org.joda.time.Interval;

import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.email.VisnetoEmailMessage;
import se.dorvavik.visneto.service.CalendarService;
import se.dorvavik.visneto.service.CreateAppointmentResultListener;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.EndAppointmentResultListener;
import se.dorvavik.visneto.service.ExtendAppointmentResultListener;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;
import se.dorvavik.visneto.service.SendEmailResultListener;

/**
 * Calendar service backed by GoogleApi. Every operation first refreshes the stored token when it
 * has expired and saves it, then calls the API on the stored calendar. Google sends no mail.
 */
public class GoogleCalendarService implements CalendarService
{
  private final GoogleApi api;
  private final GoogleStore store;

  private GoogleCalendarService(GoogleApi api, GoogleStore store)
  {
    this.api = api;
    this.store = store;
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * The constructor is private, so this is the way to get an instance; build passes both values on
   * as they were set.
   */
  public static class Builder
  {
    private GoogleApi api;
    private GoogleStore store;

    public Builder withGoogleApi(GoogleApi api)
    {
      this.api = api;
      return this;
    }

    public Builder withStore(GoogleStore store)
    {
      this.store = store;
      return this;
    }

    public GoogleCalendarService build()
    {
      return new GoogleCalendarService(api, store);
    }
  }

  /**
   * Lets withToken run any operation after the refresh without knowing its listener type. Each
   * subclass maps both outcomes onto one listener.
   */
  private abstract static class TokenAction
  {
    abstract void run(GoogleToken token, String calendarId);

    abstract void failed(Exception e);
  }

  private void withToken(final TokenAction action)
  {
    // The token is read before the refresh, and the calendar id only inside the success callback.
    api.refreshToken(store.getToken(), new GoogleRefreshTokenListener()
    {
      @Override
      public void success(GoogleToken token)
      {
        // Saving before run keeps the refreshed token for the next call even if the operation then
        // fails.
        store.storeToken(token);
        action.run(token, store.getCalendarDetails().getId());
      }

      @Override
      public void failed(String message)
      {
        // Only a message crosses GoogleRefreshTokenListener, so the wrapped Exception has that
        // text and no cause.
        action.failed(new Exception(message));
      }
    });
  }

  @Override
  public boolean isSendMailActivated()
  {
    return false;
  }

  @Override
  public String getRoomName()
  {
    String displayName = store.getDisplayName();
    // An empty display name falls back to the stored calendar's name: a display name of '' with
    // the calendar name 'Room 2' gives 'Room 2'. getDisplayName returns '' rather than null when
    // nothing is set.
    return displayName.isEmpty() ? store.getCalendarDetails().getName() : displayName;
  }

  @Override
  public void retrieve(final Interval interval, final RetrievedAppointmentsResultListener listener)
  {
    withToken(new TokenAction()
    {
      void run(GoogleToken token, String calendarId)
      {
        // GoogleApi reports success and API errors on the listener; failed below covers only a
        // refresh that did not succeed.
        api.retrieveEvents(token, calendarId, interval, listener);
      }

      void failed(Exception e)
      {
        listener.appointmentsNotRetrieved(e);
      }
    });
  }

  @Override
  public void create(final Appointment appointment, final CreateAppointmentResultListener listener)
  {
    withToken(new TokenAction()
    {
      void run(GoogleToken token, String calendarId)
      {
        api.createEvent(token, calendarId, appointment, listener);
      }

      void failed(Exception e)
      {
        listener.appointmentNotCreated(e);
      }
    });
  }

  @Override
  public void cancel(final Appointment appointment, final DeleteAppointmentResultListener listener)
  {
    withToken(new TokenAction()
    {
      void run(GoogleToken token, String calendarId)
      {
        api.deleteEvent(token, calendarId, appointment, listener);
      }

      void failed(Exception e)
      {
        listener.appointmentNotDeleted(e);
      }
    });
  }

  @Override
  public void end(final Appointment appointment, final EndAppointmentResultListener listener)
  {
    withToken(new TokenAction()
    {
      void run(GoogleToken token, String calendarId)
      {
        api.endEvent(token, calendarId, appointment, listener);
      }

      void failed(Exception e)
      {
        listener.appointmentNotEnded(e);
      }
    });
  }

  @Override
  public void extend(final Appointment appointment, final int minutes, final ExtendAppointmentResultListener listener)
  {
    withToken(new TokenAction()
    {
      void run(GoogleToken token, String calendarId)
      {
        // Here minutes comes before the appointment, the reverse of extend's own parameter order.
        api.extendEvent(token, calendarId, minutes, appointment, listener);
      }

      void failed(Exception e)
      {
        listener.appointmentNotExtended(e);
      }
    });
  }

  @Override
  public void sendEmail(VisnetoEmailMessage msg, SendEmailResultListener listener)
  {
    // Fails at once on the listener, with no token refresh and no network call.
    listener.emailNotSent(new UnsupportedOperationException("The Google calendar sends no mail"));
  }
}
