/*
 * Serves a generated set of appointments for testing without any backend. The list is static: it
 * is built once when the class loads and shared by every instance, whatever room name that
 * instance was given. Appointments created or cancelled through one instance are therefore seen by
 * all of them. Retrieval ignores the requested interval and returns the whole list.
 */
package se.dorvavik.visneto.service.test;

import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Duration;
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

public class TestCalendarService implements CalendarService {

    private final String roomName;

    private static final Appointments appointments = createAppointments();

    public TestCalendarService(String roomName) {
        this.roomName = roomName;
    }

    @Override public String getRoomName() {
        return roomName;
    }

    @Override public boolean isSendMailActivated() {
        return false;
    }

    @Override public void sendEmail(VisnetoEmailMessage email, SendEmailResultListener listener) {

    }

    @Override public void retrieve(Interval interval, final RetrievedAppointmentsResultListener resultListener) {
        // Any exception thrown by the listener's success callback is caught and reported back
        // through appointmentsNotRetrieved.
        try {
            resultListener.appointmentsRetrieved(appointments);
        } catch (Exception e) {
            resultListener.appointmentsNotRetrieved(e);
        }
    }

    private static Appointments createAppointments() {
        Appointments appointments = new Appointments();
        String[] organizers = new String[] {"Anna Berg", "Johan Lind"};
        String[] titles = new String[]{"Intervju", "Julfest", "Överlämning", "Releasemöte"};

        Random r = new Random();
        // nextInt(60000) gives 0 to 59999 ms. After subtracting 120000, the first appointment
        // starts between 120 and a little over 60 seconds before now.
        DateTime start = DateTime.now().plus(r.nextInt(1000 * 60) - 1000 * 60 * 2);
        for (int i = 0; i < 10; i++) {
            DateTime newStart = start;
            // Each length is under two minutes.
            Duration newLength = new Duration(r.nextInt(1000 * 60 * 2));

            Appointment appointment = new Appointment(newStart, newLength, organizers[r.nextInt(2)],
                                                      titles[r.nextInt(4)]);
            appointments.add(appointment);

            // The next start is this appointment's end plus a gap of under two minutes, so the ten
            // appointments follow one another without overlap. For example, a start 90 s ago with
            // a 60 s length and a 30 s gap puts the next start at now.
            start = start.plus(appointment.getDuration().plus(r.nextInt(1000 * 60 * 2)));
        }

        return appointments;
    }

    @Override public void create(Appointment appointment, CreateAppointmentResultListener resultListener) {
        appointments.add(appointment);
        resultListener.appointmentCreated(appointment);
    }

    @Override public void cancel(Appointment appointment, DeleteAppointmentResultListener listener) {
        appointments.remove(appointment);
        listener.appointmentDeleted(appointment);
    }

    @Override
    public void end(Appointment appointment, EndAppointmentResultListener listener) {

    }

    @Override
    public void extend(Appointment appointment, int minutes, ExtendAppointmentResultListener resultListener) {
        resultListener.appointmentNotExtended(new Exception("TODO"));
    }

}
