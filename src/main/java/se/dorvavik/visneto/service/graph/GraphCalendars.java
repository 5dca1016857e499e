/*
 * Gson target for a response whose "value" member is a list of calendars. hasCalendars is false
 * when that list is null or empty.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class GraphCalendars {

    @SerializedName("value")
    private List<GraphCalendar> calendars;

    public GraphCalendars(List<GraphCalendar> calendars) {
        this.calendars = calendars;
    }

    public List<GraphCalendar> getCalendars() {
        return calendars;
    }

    public boolean hasCalendars() {
        return calendars != null && !calendars.isEmpty();
    }
}
