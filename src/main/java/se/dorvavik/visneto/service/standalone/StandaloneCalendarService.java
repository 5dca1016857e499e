/*
 * Runs the calendar service entirely on the device, keeping all appointments as one JSON string in
 * the default shared preferences. Each operation reads the whole list, changes it in memory, and
 * writes it back with a synchronous commit before calling its listener, so a later call reads what
 * an earlier one wrote. Retrieval also prunes appointments that have already ended. Extension
 * refuses to grow a booking into another one. The room name comes from the same preference key
 * that the standalone settings screen writes.
 */
package se.dorvavik.visneto.service.standalone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

import org.joda.time.DateTime;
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

public class StandaloneCalendarService implements CalendarService {

    private final SharedPreferences preferences;

    private String roomName;

    public StandaloneCalendarService(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        roomName = preferences.getString("standalone_room_name", "Visneto");
    }

    /**
     * Reads the preference on every call, so a renamed room shows up without recreating the
     * service. Falls back to Visneto when nothing is stored.
     */
    @Override public String getRoomName() {
        return preferences.getString("standalone_room_name", "Visneto");
    }

    @Override public boolean isSendMailActivated() {
        return false;
    }

    @Override public void sendEmail(VisnetoEmailMessage email, SendEmailResultListener listener) {

    }

    /**
     * The interval selection is taken before pruning. An appointment that has ended but still
     * falls within the interval is returned this time, then dropped from storage by the write that
     * follows.
     */
    @Override public void retrieve(Interval interval, final RetrievedAppointmentsResultListener resultListener) {
        Appointments appointments = readAppointments();
        Appointments appointmentsWithinInterval = appointments.getAppointmentsWithinInterval(interval);
        Appointments endedRemoved = appointments.removeEnded(DateTime.now());
        writeAppointments(endedRemoved);
        resultListener.appointmentsRetrieved(appointmentsWithinInterval);
    }

    @Override public void create(Appointment appointment, final CreateAppointmentResultListener resultListener) {
        // Copies the request under a fresh random UUID so each stored appointment gets its own id,
        // whatever id the caller set.
        Appointment added = new Appointment(UUID.randomUUID().toString(), appointment.getStart(),
                                            appointment.getDuration(), appointment.getOrganizer(), appointment.getTitle(),
                                            appointment.isWholeDayAppointment());
        Appointments appointments = readAppointments();
        appointments.add(added);
        writeAppointments(appointments);
        resultListener.appointmentCreated(added);
    }

    @Override public void cancel(Appointment appointment, final DeleteAppointmentResultListener resultListener) {
        Appointments appointments = readAppointments();
        appointments.remove(appointment);
        writeAppointments(appointments);

        resultListener.appointmentDeleted(appointment);
    }

    @Override public void end(final Appointment appointment, final EndAppointmentResultListener resultListener) {
        // Ending an appointment is the same as removing it from the list, so the delete result is
        // translated into the end listener's callbacks.
        cancel(appointment, new DeleteAppointmentResultListener() {
            @Override public void appointmentDeleted(Appointment appointment) {
                resultListener.appointmentEnded(appointment);
            }

            @Override public void appointmentNotDeleted(Exception exception) {
                resultListener.appointmentNotEnded(new Exception("Appointment not ended"));
            }
        });

    }

    @Override
    public void extend(Appointment appointment, int minutes, ExtendAppointmentResultListener resultListener) {
        Appointments appointments = readAppointments();
        // The original is removed first so that it does not count as a clash with its own extended
        // span.
        appointments.remove(appointment);

        // Keeps the id and start and moves the end later. For example, 10:00 to 10:30 extended by
        // 15 minutes becomes 10:00 to 10:45.
        Appointment extended = new Appointment(appointment.getId(), appointment.getStart(),
                                               appointment.getEnd().plusMinutes(minutes), appointment.getOrganizer(),
                                               appointment.getTitle(), appointment.isWholeDayAppointment());

        Appointments appointmentsWithinInterval = appointments.getAppointmentsWithinInterval(new Interval(extended.getStart(), extended.getEnd()));

        // On a clash nothing is written, so storage keeps the appointment unextended.
        if (appointmentsWithinInterval.isEmpty()) {
            appointments.add(extended);
            writeAppointments(appointments);
            resultListener.appointmentExtended(extended);
        } else {
            resultListener.appointmentNotExtended(new Exception("Appointment not extended"));
        }
    }

    public Appointments readAppointments() {
        // An unset preference parses as an empty list.
        return Appointments.fromJsonString(preferences.getString("standalone_calendar_items", "[]"));
    }

    private void writeAppointments(Appointments appointments) {
        preferences.edit().putString("standalone_calendar_items", appointments.toJsonString()).commit();
    }
}
