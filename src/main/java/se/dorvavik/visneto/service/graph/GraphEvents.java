/*
 * Gson target for an event list under "value". It converts the events into Appointments and can
 * merge another result into this one.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import se.dorvavik.visneto.common.Appointments;

class GraphEvents {

    @SerializedName("value")
    private List<GraphEvent> events;

    public GraphEvents(List<GraphEvent> events) {
        this.events = events;
    }

    public Appointments toAppointments() {
        Appointments appointments = new Appointments();
        // Each event becomes one Appointment, in list order.
        for (GraphEvent e : events) {
            appointments.add(e.toAppointment());
        }
        return appointments;
    }

    /**
     * Appends other's events to this list, creating the list if it is missing.
     */
    public void add(GraphEvents other) {
        if(events == null) {
            events = new ArrayList<>();
        }
        // Events from other are appended after the existing ones; duplicates are not removed.
        events.addAll(other.events);
    }

    /**
     * Returns true for a null list as well as an empty one; create relies on this for its
     * double-booking check.
     */
    public boolean isEmpty() { return events == null || events.isEmpty(); }
}
