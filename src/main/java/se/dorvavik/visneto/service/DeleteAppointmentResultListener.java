/*
 * Callback pair for cancel, reporting the deleted appointment or the failure.
 */
package se.dorvavik.visneto.service;

import se.dorvavik.visneto.common.Appointment;

public interface DeleteAppointmentResultListener {

    void appointmentDeleted(Appointment appointment);

    void appointmentNotDeleted(Exception exception);

}
