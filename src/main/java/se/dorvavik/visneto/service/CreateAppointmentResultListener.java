/*
 * Callback pair through which create reports the new appointment or its failure.
 */
package se.dorvavik.visneto.service;

import se.dorvavik.visneto.common.Appointment;

public interface CreateAppointmentResultListener {

    void appointmentNotCreated(Exception exception);

    void appointmentCreated(Appointment createdAppointment);
}
