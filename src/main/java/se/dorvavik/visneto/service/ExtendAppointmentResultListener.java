/*
 * Callback pair for extend, reporting the updated appointment or the failure.
 */
package se.dorvavik.visneto.service;

import se.dorvavik.visneto.common.Appointment;

public interface ExtendAppointmentResultListener {

	void appointmentExtended(Appointment appointment);

	void appointmentNotExtended(Exception exception);

}
