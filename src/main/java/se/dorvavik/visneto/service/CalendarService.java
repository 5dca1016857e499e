/*
 * Asynchronous calendar operations for one room; retrieve, create, cancel, end, extend and
 * sendEmail report through listeners, while the room name and mail flag return directly.
 */
package se.dorvavik.visneto.service;

import org.joda.time.Interval;

import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.email.VisnetoEmailMessage;

public interface CalendarService {

    void retrieve(Interval interval, RetrievedAppointmentsResultListener listener);

    String getRoomName();

    void create(Appointment appointment, CreateAppointmentResultListener listener);

    void cancel(Appointment appointment, DeleteAppointmentResultListener listener);

    void end(Appointment appointment, EndAppointmentResultListener listener);

    void sendEmail(VisnetoEmailMessage msg, SendEmailResultListener listener);

    boolean isSendMailActivated();

	/**
	 * minutes is the amount to lengthen the appointment by, counted from its current end.
	 */
	void extend(Appointment appointment, int minutes, ExtendAppointmentResultListener listener);
}
