/*
 * Request body that sets only an event's end. create stamps it with the current time, converted to
 * a UTC string.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class GraphEndEvent {

    @SerializedName("end")
    private GraphDateTime end;

    public static GraphEndEvent create() {
        GraphEndEvent event = new GraphEndEvent();
        event.end = GraphDateTime.from(DateTime.now());
        return event;
    }
}
