/*
 * Callback pair for retrieve, delivering the interval's appointments or the failure exception.
 */
package se.dorvavik.visneto.service;

import se.dorvavik.visneto.common.Appointments;

public interface RetrievedAppointmentsResultListener {

    void appointmentsRetrieved(Appointments appointments);

    void appointmentsNotRetrieved(Exception exception);
}
