/*
 * Runs Google Calendar and device-authorization requests through GoogleApiNet on AsyncTask worker
 * threads and reports each outcome to a listener from onPostExecute on the main thread. Each
 * public method pairs a blocking net call in doInBackground with a private handler. That handler
 * checks GoogleApiNetResult.isValid() and turns the JSON into appointments, calendar details or
 * tokens. Creating an event takes two requests in order: a free/busy query, then an insert only
 * when the slot is free. Authorization is also chained: verification details are fetched and
 * handed to the listener, then the token is polled for with their device code.
 */
package se.dorvavik.visneto.service.google;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.VLog;
import se.dorvavik.visneto.service.CreateAppointmentResultListener;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.EndAppointmentResultListener;
import se.dorvavik.visneto.service.ExtendAppointmentResultListener;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;

public class GoogleApi
{
  final private Context context;
  /**
   * Does the blocking HTTP work. Every method here calls it only from doInBackground, apart from
   * isValid and cancel.
   */
  final private GoogleApiNet net;

  public GoogleApi(Context context, GoogleApiNet net)
  {
    this.context = context;
    this.net = net;
  }

  public void extendEvent(final GoogleToken token,
                          final String calendarId,
                          final int extendTimeInMinutes,
                          final Appointment appointment,
                          final ExtendAppointmentResultListener extendEventListener)
  {
    new AsyncTask<Void,Void,GoogleApiNetResult>()
    {

      @Override
      protected GoogleApiNetResult doInBackground(Void... params)
      {
        return net.extendEvent(token,calendarId,extendTimeInMinutes, appointment);
      }

      @Override
      protected void onPostExecute(GoogleApiNetResult eventResult)
      {
        onEventExtended(eventResult, appointment, extendEventListener);
      }
    }.execute();
  }

  private void onEventExtended(GoogleApiNetResult eventResult, Appointment appointment, ExtendAppointmentResultListener extendEventListener)
  {
    // On success the listener gets the appointment that was passed in, not data from the response,
    // so its end time is not changed here. On failure a new exception is created and eventResult's
    // own exception is not passed on.
    if(eventResult.isValid())
    {
      extendEventListener.appointmentExtended(appointment);
    }
    else
    {
      extendEventListener.appointmentNotExtended(new Exception("Appointment is not Ended"));
    }
  }

  public void endEvent(final GoogleToken token,final String calendarId, final Appointment appointment, final EndAppointmentResultListener endEventListener)
  {
    new AsyncTask<Void,Void,GoogleApiNetResult>()
    {

      @Override
      protected GoogleApiNetResult doInBackground(Void... params)
      {
        return net.endEvent(token, calendarId, appointment);
      }

      @Override
      protected void onPostExecute(GoogleApiNetResult eventResult)
      {
        onEventEnded(eventResult, appointment, endEventListener);
      }
    }.execute();
  }

  private void onEventEnded(GoogleApiNetResult eventResult, Appointment appointment, EndAppointmentResultListener endEventListener)
  {
    // Same pattern as onEventExtended: the input appointment on success, a new exception on
    // failure.
    if(eventResult.isValid())
    {
      endEventListener.appointmentEnded(appointment);
    }
    else
    {
      endEventListener.appointmentNotEnded(new Exception("Appointment is not Ended"));
    }
  }

  public void deleteEvent(final GoogleToken googleToken, final String calendarId, final Appointment appointment,
                          final DeleteAppointmentResultListener cancelEventListener)
  {
    new AsyncTask<Void,Void,GoogleApiNetResult>()
    {
      @Override
      protected GoogleApiNetResult doInBackground(Void... params)
      {
        return net.deleteEvent(googleToken,calendarId,appointment);
      }

      @Override
      protected void onPostExecute(GoogleApiNetResult eventResult)
      {
        onEventDeleted(eventResult, appointment, cancelEventListener);
      }
    }.execute();
  }

  private void onEventDeleted(GoogleApiNetResult eventResult, Appointment appointment, DeleteAppointmentResultListener cancelEventListener)
  {
    // Same pattern as onEventExtended: the input appointment on success, a new exception on
    // failure.
    if(eventResult.isValid())
    {
      cancelEventListener.appointmentDeleted(appointment);
    }
    else
    {
      cancelEventListener.appointmentNotDeleted(new Exception("Appointment is not deleted"));
    }
  }

  /**
   * Second step of createEvent, reached only after the free/busy check found no busy period.
   * Calling it on its own would insert without that check.
   */
  private void createEventWhenFree(final GoogleToken googleToken, final String calendarId
      , final Appointment appointment, final CreateAppointmentResultListener createEventListener)
  {
    new AsyncTask<Void,Void,GoogleApiNetResult>()
    {
      @Override
      protected GoogleApiNetResult doInBackground(Void... params)
      {
        return net.insertEvent(googleToken, calendarId, appointment);
      }

      @Override
      protected void onPostExecute(GoogleApiNetResult eventResult)
      {
        onEventCreated(eventResult, createEventListener);
      }
    }.execute();
  }



  /**
   * The follow-up insert task is started from onPostExecute, which runs on the main thread as
   * AsyncTask.execute requires.
   */
  public void createEvent(final GoogleToken googleToken, final String calendarId
      , final Appointment appointment, final CreateAppointmentResultListener createEventListener)
  {
    new AsyncTask<Void, Void, GoogleApiNetResult>()
    {
      @Override
      protected GoogleApiNetResult doInBackground(Void... params)
      {
        return net.freeBusy(googleToken, calendarId, appointment);
      }

      @Override
      protected void onPostExecute(GoogleApiNetResult netResult)
      {
        try
        {
          // An invalid free/busy result takes the same branch as a busy slot and is reported with
          // the same "Double booked" message.
          if (!netResult.isValid() || isBusy(netResult, calendarId))
          {
            Exception exception = new Exception("Double booked");
            createEventListener.appointmentNotCreated(exception);
          }
          else
          {
            createEventWhenFree(googleToken, calendarId, appointment, createEventListener);
          }
        }
        catch (JSONException e)
        {
          createEventListener.appointmentNotCreated(e);
        }
      }
    }.execute();
  }

  /**
   * Follows calendars, then the given id, then busy in the free/busy response; one busy period
   * gives length 1 > 0, so true. A missing calendar key throws JSONException, which createEvent
   * reports as not created.
   */
  private boolean isBusy(GoogleApiNetResult netResult, String calendarEmail) throws JSONException
  {
    return netResult.getJSON().getJSONObject("calendars").
        getJSONObject(calendarEmail).getJSONArray("busy").length() > 0;
  }

  private void onEventCreated(GoogleApiNetResult eventResult
      , CreateAppointmentResultListener createEventListener)
  {
    if (!eventResult.isValid())
    {
      Exception exception = eventResult.getException();
      createEventListener.appointmentNotCreated(exception);
    }
    else
    {
      try
      {
        // The created event's JSON is parsed back, so the listener gets the id from the response
        // rather than the submitted appointment.
        Appointment result =  createAppointmentFromJson(eventResult.getJSON());
        createEventListener.appointmentCreated(result);
      }
      catch (Exception ex)
      {
        createEventListener.appointmentNotCreated(ex);
      }
    }
  }

  /**
   * id, start, end and organizer are required, and getJSONObject/getString throw JSONException
   * when they are missing. The organizer's displayName and the summary default to empty strings.
   */
  private Appointment createAppointmentFromJson(JSONObject json) throws Exception
  {
    JSONObject startObject = json.getJSONObject("start");
    JSONObject endObject =  json.getJSONObject("end");

    // Whole-day only when both ends carry date and neither carries dateTime. If start has only
    // date but end has only dateTime, wholeDay is false, dateKey becomes dateTime, and reading it
    // from start throws JSONException.
    boolean wholeDay = startObject.has("date")
        && !startObject.has("dateTime")
        && endObject.has("date")
        && !endObject.has("dateTime");

    String dateKey = wholeDay ? "date" : "dateTime";

    // A date-only string becomes midnight at the start of that day in the default time zone.
    DateTime startDateTime = new DateTime(startObject.getString(dateKey));
    DateTime endDateTime = new DateTime(endObject.getString(dateKey));

    String eventId = json.getString("id");
    String organizerName = json.getJSONObject("organizer").optString("displayName", "");

    String summary = json.optString("summary", "");

    return new Appointment(eventId,
        startDateTime,
        endDateTime,
        organizerName,
        summary,
        wholeDay);
  }

  public void retrieveEvents(final GoogleToken googleToken, final String calendarId, final Interval interval,
                             final RetrievedAppointmentsResultListener appointmentsListener)
  {
    new AsyncTask<Void,Void,GoogleApiNetResult>()
    {
      @Override
      protected GoogleApiNetResult doInBackground(Void... params)
      {
        return net.getAppointments(googleToken, calendarId, interval);
      }

      @Override
      protected void onPostExecute(GoogleApiNetResult appointmentsNetResult)
      {
        onAppointmentsRetrieved(appointmentsNetResult,appointmentsListener);
      }
    }.execute();
  }

  private void onAppointmentsRetrieved(GoogleApiNetResult appointmentsNetResult
      , RetrievedAppointmentsResultListener appointmentsListener)
  {
    if(appointmentsNetResult.isValid())
    {
      JSONObject json = appointmentsNetResult.getJSON();
      Appointments appointments = new Appointments();
      try
      {
        // A valid result can still carry null JSON, as the OK results from
        // GoogleApiNetResult.onEndEvent and onDeleteEvent do, and that case yields an empty list.
        // One unparseable item fails the whole call and no partial list is delivered.
        JSONArray itemsArray = json == null ? new JSONArray() : json.getJSONArray("items");
        for (int i = 0; i < itemsArray.length(); i++)
        {
          JSONObject result = itemsArray.getJSONObject(i);
          appointments.add(createAppointmentFromJson(result));
        }
        appointmentsListener.appointmentsRetrieved(appointments);
      }
      catch (Exception ex)
      {
        appointmentsListener.appointmentsNotRetrieved(ex);
      }
    }
    else
    {
      Exception exception = appointmentsNetResult.getException();
      appointmentsListener.appointmentsNotRetrieved(exception);
    }
  }

  /**
   * Only delegates to GoogleApiNet.cancel(). Tasks already started are not cancelled here, so
   * their onPostExecute can still call listeners.
   */
  public void cancelAllRequests()
  {
    net.cancel();
  }

  /**
   * Starts the device authorization flow. If net.isValid(context) rejects the setup, the listener
   * fails synchronously before any request is made.
   */
  public void createToken(GoogleAuthenticationListener googleAuthListener)
  {
    if (net.isValid(context))
    {
      createTokenAsync(googleAuthListener);
    }
    else
    {
      googleAuthListener.failed(context.getString(R.string.google_authentication_failed));
    }
  }

  public void retrieveCalendarList(GoogleToken googleToken, GoogleCalendarListListener googleCalendarListListener)
  {
    // An invalid token fails at once on the calling thread with the authentication-failed message,
    // and no request is sent.
    if (googleToken.isValid())
    {
      retrieveCalendarListAsync(googleToken, googleCalendarListListener);
    }
    else
    {
      googleCalendarListListener.failed(context.getString(R.string.google_authentication_failed));
    }
  }

  public void refreshToken(final GoogleToken googleToken, final GoogleRefreshTokenListener googleRefreshTokenListener)
  {
    // A token that has not expired is handed straight back synchronously. Only an expired one
    // triggers a refresh request built from its refresh token.
    if(googleToken.isExpired())
    {
      final String refreshToken = googleToken.getRefreshToken();
      new AsyncTask<Void,Void,GoogleApiNetResult>()
      {
        @Override
        protected GoogleApiNetResult doInBackground(Void... params)
        {
          return net.getRefreshedToken(refreshToken);
        }

        @Override
        protected void onPostExecute(GoogleApiNetResult refreshTokenResult)
        {
          onRefreshedTokenReceived(refreshTokenResult, refreshToken, googleRefreshTokenListener);
        }
      }.execute();
    }
    else
    {
      googleRefreshTokenListener.success(googleToken);
    }
  }

  private void onRefreshedTokenReceived(GoogleApiNetResult refreshTokenResult, String refreshToken, GoogleRefreshTokenListener googleRefreshTokenListener)
  {
    if (refreshTokenResult.isValid())
    {
      GoogleToken googleToken = GoogleToken.fromJsonOnRefresh(refreshTokenResult.getJSON(), refreshToken);
      if (googleToken.isValid())
      {
        googleRefreshTokenListener.success(googleToken);
      }
      else
      {
        googleRefreshTokenListener.failed(context.getString(R.string.google_authentication_failed));
      }
    }
    else
    {
      googleRefreshTokenListener.failed(context.getString(R.string.google_authentication_failed));
    }
  }

  private void createTokenAsync(final GoogleAuthenticationListener googleAuthListener)
  {
    new AsyncTask<Void,Void,GoogleApiNetResult>()
    {
      @Override
      protected GoogleApiNetResult doInBackground(Void... params)
      {
        return net.getVerificationDetails();
      }

      @Override
      protected void onPostExecute(GoogleApiNetResult verificationDetailsResult)
      {
        onVerificationDetailsReceived(verificationDetailsResult,googleAuthListener);
      }
    }.execute();
  }

  private void onVerificationDetailsReceived(GoogleApiNetResult verificationDetailsResult, final GoogleAuthenticationListener googleAuthenticationListener)
  {
    if (verificationDetailsResult.isValid())
    {
      final GoogleVerificationDetails verificationDetails =
              GoogleVerificationDetails.fromJson(verificationDetailsResult.getJSON());
      if (verificationDetails.isValid())
      {
        // The listener receives the verification details before polling starts; polling then runs
        // in a new AsyncTask using their device code.
        googleAuthenticationListener.verificationDetails(verificationDetails);
        new AsyncTask<Void,Void,GoogleApiNetResult>()
        {
          @Override
          protected GoogleApiNetResult doInBackground(Void... params)
          {
            // At most 60 polls, spaced by the interval value passed to pollToken, and the whole
            // wait happens inside this background task.
            int pollInterval = 1000;
            int maxPolls = 60;
            return net.pollToken(verificationDetails.getDeviceCode(), pollInterval,maxPolls);
          }

          @Override
          protected void onPostExecute(GoogleApiNetResult tokenResult)
          {
            onTokenReceived(tokenResult, googleAuthenticationListener);
          }
        }.execute();
      }
      else
      {
        googleAuthenticationListener.failed(context.getString(R.string.google_authentication_failed));
      }
    }
    else
    {
      googleAuthenticationListener.failed(context.getString(R.string.google_authentication_failed));
    }
  }

  private void onTokenReceived(GoogleApiNetResult tokenResult, GoogleAuthenticationListener googleAuthenticationListener)
  {
    // Unlike the other handlers, tokenResult.isValid() is not checked. Success depends only on
    // GoogleToken.isValid() after parsing getJSON(), which is null for any error result.
    GoogleToken googleToken = GoogleToken.fromJsonOnCreate(tokenResult.getJSON());
    if (googleToken.isValid())
    {
      googleAuthenticationListener.success(googleToken);
    }
    else
    {
      googleAuthenticationListener.failed(context.getString(R.string.google_authentication_failed));
    }
  }

  private void retrieveCalendarListAsync(final GoogleToken googleToken, final GoogleCalendarListListener googleCalendarListListener)
  {
    new AsyncTask<Void,Void,GoogleApiNetResult>()
    {
      @Override
      protected GoogleApiNetResult doInBackground(Void... params)
      {
        return net.getCalendarList(googleToken);
      }

      @Override
      protected void onPostExecute(GoogleApiNetResult getCalendarListResult)
      {
        onCalendarListReceived(getCalendarListResult,googleCalendarListListener);
      }
    }.execute();
  }

  private void onCalendarListReceived(GoogleApiNetResult getCalendarListResult, GoogleCalendarListListener googleCalendarListListener)
  {
    if (getCalendarListResult.isValid())
    {
      List<GoogleCalendarDetails> details = new ArrayList<>();
      try
      {

        // A JSONException is logged and reported as a failure.
        JSONArray items = (JSONArray) getCalendarListResult.getJSON().get("items");
        for (int i=0; i < items.length(); i++)
        {
          details.add(GoogleCalendarDetails.fromJsonReceived(items.getJSONObject(i)));
        }
      }
      catch (JSONException e)
      {
        VLog.printStackTrace(e);
        googleCalendarListListener.failed(context.getString(R.string.google_calendar_does_not_exist));
        // Returning here keeps success from also being called after failed.
        return;
      }
      // Success carries one GoogleCalendarDetails per item, in response order; an empty items
      // array gives an empty list.
      googleCalendarListListener.success(details);
    }
    else
    {
      googleCalendarListListener.failed(context.getString(R.string.google_calendar_does_not_exist));
    }
  }
}
