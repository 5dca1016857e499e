/*
 * One row of the day list: an interval plus the appointment that fills it, or null for a free
 * slot; isBooked and getSubject both follow from that null check.
 */
package se.dorvavik.visneto.slotview;

import org.joda.time.Interval;

import se.dorvavik.visneto.common.Appointment;

public class SlotItem {

    private final Interval interval;
    private final Appointment appointment;

    public SlotItem(Interval interval) {
        this(interval, null);
    }

    public SlotItem(Interval interval, Appointment appointment) {
        this.interval = interval;
        this.appointment = appointment;
    }

    public Interval getInterval() {
        return interval;
    }

    public boolean isBooked() {
        return appointment != null;
    }

    public String getSubject() {
        return appointment != null ? appointment.getTitle() : null;
    }

    public Appointment getAppointment() {
        return appointment;
    }

}
