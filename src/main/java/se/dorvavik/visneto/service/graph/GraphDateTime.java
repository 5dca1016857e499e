package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GraphDateTime {

    @SerializedName("dateTime")
    private String dateTime;

    @SerializedName("timeZone")
    private String timeZone;

    /**
     * The value is always written in UTC. For example, 12:00 at +02:00 is sent as 10:00 with zone
     * "UTC".
     */
    public static GraphDateTime from(DateTime dateTime) {
        GraphDateTime graphDateTime = new GraphDateTime();
        graphDateTime.dateTime = dateTime.toDateTime(DateTimeZone.UTC).toString(); // string in UTC
        graphDateTime.timeZone = "UTC"; // time zone of "dateTime"
        return graphDateTime;
    }

    public String getDateTime() {
        return dateTime;
    }

    public DateTime toDateTime() {
        // Parse in the event's time zone, then convert to the device's default zone.
        final DateTimeZone eventTimeZone = DateTimeZone.forID(timeZone);
        return new DateTime(dateTime, eventTimeZone).toDateTime(DateTimeZone.getDefault());
    }
}
