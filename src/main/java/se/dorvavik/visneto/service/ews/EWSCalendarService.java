/*
 * Turns each calendar operation into an Intent for EWSCalendarIntentService and reports the
 * outcome through a one-shot ResultReceiver. newIntent supplies the connection extras every
 * request carries (URI, user, password, room email and the stored impersonate_user preference).
 * Each method then adds its own extras and a receiver that sends RESULT_SUCCESS to the listener's
 * success callback and any other code to its failure callback, with the EXTRA_EXCEPTION taken from
 * the result bundle. The asynchronous methods return as soon as startService is called, so callers
 * learn the outcome only through their listener.
 */
package se.dorvavik.visneto.service.ews;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import java.net.URI;

import org.joda.time.Interval;

import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.email.VisnetoEmailMessage;
import se.dorvavik.visneto.service.CalendarService;
import se.dorvavik.visneto.service.CreateAppointmentResultListener;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.EndAppointmentResultListener;
import se.dorvavik.visneto.service.ExtendAppointmentResultListener;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;
import se.dorvavik.visneto.service.SendEmailResultListener;

//Wraps EWSCalendarIntentService
public class EWSCalendarService implements CalendarService
{
  private final URI uri;
  private final String user;
  private final String password;
  /**
   * Most methods put this again as EXTRA_IMPERSONATE_USER after newIntent has run. The later
   * putExtra replaces the preference value stored under the same key, so those requests carry this
   * constructor value.
   */
  private boolean impersonateUser;
  /**
   * Fallback display name, also sent as EXTRA_ROOM_NAME by retrieve and create whatever the
   * exchange_display_name preference holds.
   */
  private final String roomName;
  private final String roomEmail;
  /**
   * Used to start the service and to read default shared preferences, including inside
   * getRoomName's result callback after that call has returned.
   */
  private final Context context;

  public EWSCalendarService(URI uri, String user, String password, String roomEmail,
                            boolean impersonateUser, String roomName, Context context)
  {
    this.uri = uri;
    this.user = user;
    this.password = password;
    this.roomEmail = roomEmail;
    this.impersonateUser = impersonateUser;
    this.roomName = roomName;
    this.context = context;
  }

  /**
   * The exchange_display_name preference wins; the constructor's roomName is returned only when
   * the preference is empty or absent (the "" default). It never reads exchange_last_room_name,
   * which the asynchronous overload writes.
   */
  @Override
  public String getRoomName()
  {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    String exchangeDisplayName = sharedPreferences.getString("exchange_display_name","");
    if(exchangeDisplayName.isEmpty())
    {
      return roomName;
    }
    else
    {
      return exchangeDisplayName;
    }
  }

  /**
   * The name is not returned here; on success it is cached under exchange_last_room_name and then
   * handed to the listener.
   */
  public void getRoomName(final EWSRoomNameResultListener listener)
  {
    Intent intent = newIntent(context, "ACTION_GET_ROOM_NAME");
    intent.putExtra("EXTRA_IMPERSONATE_USER",impersonateUser);
    // With a null Handler, onReceiveResult is not posted to any particular thread, so listener
    // callbacks can arrive off the main thread.
    intent.putExtra("EXTRA_RESULT_RECEIVER",new ResultReceiver(null)
    {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        if(resultCode == EWSCalendarIntentService.RESULT_SUCCESS)
        {
          String roomName = resultData.getString("EXTRA_STRING");
          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
          // commit() writes synchronously, so the cached name is stored before the listener is
          // told.
          sharedPreferences.edit().putString("exchange_last_room_name",roomName).commit();
          listener.roomNameRetrieved(roomName);
        }
        else
        {
          // Any code other than RESULT_SUCCESS lands here, and the bundle's EXTRA_EXCEPTION is
          // cast to Exception.
          Exception exception = (Exception) resultData.getSerializable("EXTRA_EXCEPTION");
          listener.roomNameNotRetrieved(exception);
        }
      }
    });
    context.startService(intent);
  }

  @Override
  public void retrieve(Interval interval, final RetrievedAppointmentsResultListener listener)
  {
    Intent intent = newIntent(context, "ACTION_RETRIEVE_APPOINTMENTS");
    intent.putExtra("EXTRA_INTERVAL",interval);
    intent.putExtra("EXTRA_ROOM_NAME",roomName);
    intent.putExtra("EXTRA_IMPERSONATE_USER",impersonateUser);
    intent.putExtra("EXTRA_RESULT_RECEIVER",new ResultReceiver(null)
    {
      @Override
     protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        if(resultCode == EWSCalendarIntentService.RESULT_SUCCESS)
        {
          Appointments appointments = (Appointments) resultData.getSerializable("EXTRA_APPOINTMENTS");
          listener.appointmentsRetrieved(appointments);
        }
        else
        {
          Exception exception = (Exception) resultData.getSerializable("EXTRA_EXCEPTION");
          listener.appointmentsNotRetrieved(exception);
        }
      }
    });
    context.startService(intent);
  }

  @Override
  public void create(Appointment appointment, final CreateAppointmentResultListener listener)
  {
    Intent intent = newIntent(context, "ACTION_CREATE_APPOINTMENT");
    intent.putExtra("EXTRA_IMPERSONATE_USER",impersonateUser);
    intent.putExtra("EXTRA_APPOINTMENT", appointment);
    intent.putExtra("EXTRA_ROOM_NAME",roomName);
    intent.putExtra("EXTRA_RESULT_RECEIVER",new ResultReceiver(null)
    {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        if(resultCode == EWSCalendarIntentService.RESULT_SUCCESS)
        {
          // The listener gets the appointment the service put in the result bundle, not the
          // argument that was sent.
          Appointment appointmentResult = (Appointment) resultData.getSerializable("EXTRA_APPOINTMENT");
          listener.appointmentCreated(appointmentResult);
        }
        else
        {
          Exception exception = (Exception) resultData.getSerializable("EXTRA_EXCEPTION");
          listener.appointmentNotCreated(exception);
        }
      }
    });
    context.startService(intent);
  }

  @Override
  public void cancel(Appointment appointment, final DeleteAppointmentResultListener listener)
  {
    Intent intent = newIntent(context, "ACTION_CANCEL_APPOINTMENT");
    intent.putExtra("EXTRA_APPOINTMENT",appointment);
    intent.putExtra("EXTRA_IMPERSONATE_USER",impersonateUser);
    intent.putExtra("EXTRA_RESULT_RECEIVER",new ResultReceiver(null)
    {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        if(resultCode == EWSCalendarIntentService.RESULT_SUCCESS)
        {
          Appointment appointmentResult = (Appointment) resultData.getSerializable("EXTRA_APPOINTMENT");
          listener.appointmentDeleted(appointmentResult);
        }
        else
        {
          Exception exception = (Exception) resultData.getSerializable("EXTRA_EXCEPTION");
          listener.appointmentNotDeleted(exception);
        }
      }
    });
    context.startService(intent);
  }

  private Intent newIntent(Context context, String action)
  {
    // Reads the impersonate_user preference (false when unset) on every call, so a changed setting
    // applies to the next request. This local shadows the field of the same name.
    final boolean impersonateUser = PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("impersonate_user",false);
    Intent intent = new Intent(context, EWSCalendarIntentService.class);
    intent.setAction(action);
    intent.putExtra("EXTRA_URI",uri);
    intent.putExtra("EXTRA_USER",user);
    intent.putExtra("EXTRA_PASSWORD",password);
    intent.putExtra("EXTRA_ROOM_EMAIL",roomEmail);
    // Methods that put EXTRA_IMPERSONATE_USER again afterwards replace this with the field value.
    // sendEmail does not, so it alone carries the preference value.
    intent.putExtra("EXTRA_IMPERSONATE_USER",impersonateUser);
    return intent;
  }

  @Override
  public void end(Appointment appointment, final EndAppointmentResultListener listener)
  {
    Intent intent = newIntent(context, "ACTION_END_APPOINTMENT");
    intent.putExtra("EXTRA_IMPERSONATE_USER",impersonateUser);
    intent.putExtra("EXTRA_APPOINTMENT", appointment);
    intent.putExtra("EXTRA_RESULT_RECEIVER",new ResultReceiver(null)
    {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        if(resultCode == EWSCalendarIntentService.RESULT_SUCCESS)
        {
          Appointment appointmentResult = (Appointment) resultData.getSerializable("EXTRA_APPOINTMENT");
          listener.appointmentEnded(appointmentResult);
        }
        else
        {
          Exception exception = (Exception) resultData.getSerializable("EXTRA_EXCEPTION");
          listener.appointmentNotEnded(exception);
        }
      }
    });
    context.startService(intent);
  }

  @Override
  public void sendEmail(VisnetoEmailMessage message, final SendEmailResultListener listener)
  {
    Intent intent = newIntent(context, "ACTION_SEND_EMAIL");
    intent.putExtra("EXTRA_EMAIL_MESSAGE", message);
    intent.putExtra("EXTRA_RESULT_RECEIVER",new ResultReceiver(null)
    {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        if(resultCode == EWSCalendarIntentService.RESULT_SUCCESS)
        {
          // On success the listener receives the message read back from the result bundle, not the
          // instance passed in.
          VisnetoEmailMessage emailResult = (VisnetoEmailMessage) resultData.getSerializable("EXTRA_EMAIL_MESSAGE");
          listener.emailSent(emailResult);
        }
        else
        {
          Exception exception = (Exception) resultData.getSerializable("EXTRA_EXCEPTION");
          listener.emailNotSent(exception);
        }
      }
    });
    context.startService(intent);
  }

  /**
   * Always true, since sending mail is one of the actions this class can request.
   */
  @Override
  public boolean isSendMailActivated()
  {
    return true;
  }

  @Override
  public void extend(Appointment appointment, int numberOfMinutes, final ExtendAppointmentResultListener listener)
  {
    Intent intent = newIntent(context, "ACTION_EXTEND_APPOINTMENT");
    intent.putExtra("EXTRA_IMPERSONATE_USER",impersonateUser);
    // No range check is done here, so zero or negative minutes reach the service unchanged.
    intent.putExtra("EXTRA_EXTEND_MINUTES",numberOfMinutes);
    intent.putExtra("EXTRA_APPOINTMENT", appointment);
    intent.putExtra("EXTRA_RESULT_RECEIVER",new ResultReceiver(null)
    {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        if(resultCode == EWSCalendarIntentService.RESULT_SUCCESS)
        {
          Appointment appointmentResult = (Appointment) resultData.getSerializable("EXTRA_APPOINTMENT");
          listener.appointmentExtended(appointmentResult);
        }
        else
        {
          Exception exception = (Exception) resultData.getSerializable("EXTRA_EXCEPTION");
          listener.appointmentNotExtended(exception);
        }
      }
    });
    context.startService(intent);
  }
}
