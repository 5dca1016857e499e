/*
 * Gson model of a calendar event, used in both directions. from builds a request body from an
 * Appointment, and toAppointment turns a server response back into an Appointment. Times go
 * through GraphDateTime: outgoing times are sent as UTC strings, and incoming times are read in
 * the event's own zone.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import se.dorvavik.visneto.common.Appointment;

public class GraphEvent {

    @SerializedName("subject")
    private String subject;

    @SerializedName("isAllDay")
    private boolean isAllDay;

    @SerializedName("isCancelled")
    private boolean isCancelled;

    @SerializedName("start")
    private GraphDateTime start;

    @SerializedName("end")
    private GraphDateTime end;

    @SerializedName("organizer")
    private GraphOrganizer organizer;

    @SerializedName("id")
    private String id;

    /**
     * isCancelled is always false on events built here, whatever the appointment's state.
     */
    public static GraphEvent from(Appointment appointment) {
        GraphEvent graphEvent = new GraphEvent();

        graphEvent.id = appointment.getId();
        graphEvent.subject = appointment.getTitle();
        graphEvent.isAllDay = appointment.isWholeDayAppointment();
        graphEvent.isCancelled = false;
        graphEvent.start = GraphDateTime.from(appointment.getStart());
        graphEvent.end = GraphDateTime.from(appointment.getEnd());
        graphEvent.organizer = GraphOrganizer.from(appointment.getOrganizer());

        return graphEvent;
    }

    public String getId() {
        return id;
    }

    /**
     * This parses the raw string without the timeZone field, so a string with no offset is read in
     * the default zone. toAppointment uses the stored zone instead.
     */
    public DateTime getStartDateTime() {
        return new DateTime(start.getDateTime());
    }

    public DateTime getEndDateTime() {
        return new DateTime(end.getDateTime());
    }

    /**
     * For a start of 09:00 and an end of 10:30, the duration is 90 minutes.
     */
    public Duration getDuration() {
        return new Duration(getStartDateTime(), getEndDateTime());
    }

    public String getOrganizer() {
        return organizer.getEmailAddress().getName();
    }

    public String getTitle() {
        return subject;
    }

    public boolean isAllDayEvent() {
        return isAllDay;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Start and end are read in the event's time zone and converted to the default zone. The
     * duration between them becomes the appointment's length, and the organizer's name becomes its
     * organizer.
     */
    public Appointment toAppointment() {
        final DateTime startDateTime = start.toDateTime();
        final DateTime endDateTime = end.toDateTime();

        return new Appointment(id,
                startDateTime,
                new Duration(startDateTime, endDateTime),
                organizer.getEmailAddress().getName(),
                subject,
                isAllDay);
    }

}
