/*
 * Gson model of an event organizer holding one email address, which from derives from a calendar
 * id.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

public class GraphOrganizer {

    @SerializedName("emailAddress")
    private GraphEmailAddress emailAddress;

    public static GraphOrganizer from(String calendarId){
        GraphOrganizer organizer = new GraphOrganizer();
        organizer.emailAddress = GraphEmailAddress.from(calendarId);
        return organizer;
    }

    public GraphEmailAddress getEmailAddress() {
        return emailAddress;
    }
}
