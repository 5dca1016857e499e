/*
 * Request body that sets only an event's new end. create converts the given time to a UTC string,
 * so 15:30 at +02:00 is sent as 13:30 UTC.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class GraphExtendEvent {

    @SerializedName("end")
    private GraphDateTime end;

    public static GraphExtendEvent create(final DateTime endTime) {
        GraphExtendEvent event = new GraphExtendEvent();
        event.end = GraphDateTime.from(endTime);
        return event;
    }
}
