/*
 * Callback pair for end; CachedCalendarService also routes future-appointment cancellations here.
 */
package se.dorvavik.visneto.service;

import se.dorvavik.visneto.common.Appointment;

public interface EndAppointmentResultListener {

    void appointmentEnded(Appointment appointment);

    void appointmentNotEnded(Exception exception);

}
